// Stand-in for what the retired kotlin-android-extensions compiler plugin generated for the layout
// photo_canvas_main: the views by their ids, as properties of the activity that shows the layout.
package kotlinx.android.synthetic.main.photo_canvas_main

import android.app.Activity
import android.widget.ImageView
import com.evvilor.flutter_ahj_app.R
import view.TitleWidget

val Activity.iv_cabg: ImageView
    get() = findViewById<ImageView>(R.id.iv_cabg)!!

val Activity.titit_wd: TitleWidget
    get() = findViewById<TitleWidget>(R.id.titit_wd)!!
