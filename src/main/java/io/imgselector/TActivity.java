/*
 * Hosts the photo flow the plugin starts: intent extras choose between capture and multi-pick, and
 * when the base class delivers file paths they go back to Flutter through the plugin's static
 * result before the activity closes.
 */
package io.imgselector;

import android.os.Bundle;

import java.util.ArrayList;

import takephoto.activity.TakePicActivity;

public class TActivity extends TakePicActivity {
    private String isEdit = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        String adress = getIntent().getStringExtra("adress");
        String realName = getIntent().getStringExtra("realName");
        isEdit = getIntent().getStringExtra("isEdit");
        if ("0".equals(type)) {
            takePhoto(false,adress,realName);
        } else {
            // The pick limit defaults to 0 when no count extra is present.
            pickPhoto(getIntent().getIntExtra("count", 0), false);
        }

    }
    @Override
    public void upLoadFile(ArrayList<String> filePath) {
        super.upLoadFile(filePath);
        // Null when no plugin call has arrived yet, in which case nothing is reported.
        if (FlutterNativeImgPlugin.result != null)
            FlutterNativeImgPlugin.result.success(filePath);
        finish();
    }
}
