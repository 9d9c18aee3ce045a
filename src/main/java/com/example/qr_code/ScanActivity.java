package com.example.qr_code;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evvilor.flutter_ahj_app.R;

import io.flutter.embedding.android.FlutterActivity;

public class ScanActivity extends FlutterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
    }

    /**
     * Returns a fixed text under "scanResult", the key QrCodePlugin reads, then closes this
     * screen.
     */
    public void doClick(View view) {
        Intent it = new Intent();
        it.putExtra("scanResult","Hello,Alice!I'm Cathy.");
        setResult(Activity.RESULT_OK,it);
        finish();
    }
}
