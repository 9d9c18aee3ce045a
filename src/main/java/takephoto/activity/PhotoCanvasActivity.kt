/*
 * Lets the user draw red freehand lines over a picture named by the "path" extra, then saves the
 * marked-up picture as a JPEG and uploads it. Glide loads the picture into iv_cabg, and once it is
 * ready, onResourceReady builds a mutable bitmap that canvas wraps. The touch listener draws onto
 * that canvas and sets the same bitmap again so the view shows each line. Submit saves baseBitmap
 * to external storage and hands the file to upLoadFileData. On success, that method sends the
 * server's first file record to the top H5 page and finishes the activity.
 */
package takephoto.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.MotionEvent
import android.widget.Toast
import base.BaseActivity
import base.httputils.JSONUtils
import base.httputils.ProgressDialogHttp
import com.evvilor.flutter_ahj_app.R
import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.service.H5Service
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.mpaas.framework.adapter.api.MPFramework
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.photo_canvas_main.*
import record.FileUpLoad
import utils.BitmapUtils
import utils.StatusBarUtil
import view.TitleWidget

class PhotoCanvasActivity : BaseActivity() {
    /**
     * The bitmap that the view shows, the canvas draws into and submit saves; it stays null until
     * Glide delivers a BitmapDrawable.
     */
    var baseBitmap: Bitmap? = null
    /**
     * Wraps baseBitmap, so every line drawn lands in the saved pixels; while null, touches draw
     * nothing.
     */
    var canvas: Canvas? = null
    var paint: Paint? = null
    /**
     * The last touch point, taken straight from the MotionEvent and used as bitmap coordinates
     * without conversion.
     */
    var startX = 0f
    var startY = 0f
    /**
     * Empty when the intent has no "path" extra; it is kept so the reset action can relaunch with
     * the same picture.
     */
    var path:String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.photo_canvas_main)
        StatusBarUtil.setTranslucentForImageView(this,0,null)
        path = getIntent().getStringExtra("path") ?: ""
        Glide.with(this).load(path).listener(object : RequestListener<Drawable?> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable?>,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable?>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                // Only a BitmapDrawable gives a bitmap to copy, so any other drawable type leaves
                // canvas null.
                if (resource is BitmapDrawable) {
                    // Canvas draws into a mutable copy, so the bitmap Glide delivered (immutable,
                    // hardware or shared through its cache) stays as it was.
                    baseBitmap = resource.getBitmap().copy(Bitmap.Config.ARGB_8888, true)
                    canvas = Canvas(baseBitmap!!)  //初始化画布绘制的图像到imageView上
                    iv_cabg.setImageBitmap(baseBitmap)
                }
                // Returning false lets Glide go on to set its own drawable on iv_cabg, so the copy
                // shows again once the first line drawn calls setImageBitmap.
                return false
            }
        }).into(iv_cabg)
        titit_wd.setSubmitListener { _ ->
            ProgressDialogHttp.showProgressDialog(this)
            // The name is the current time to the second with a leading slash, so it can be
            // appended straight to the storage root.
            val fileName = "/"+SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())+ ".jpg"
//            描画完了后Bitmap就是描画完成的图片，要上传就把它转成File就OK啦
            BitmapUtils.saveBitmap(baseBitmap,Environment.getExternalStorageDirectory().getAbsolutePath()+fileName)
            // The path is built the same way as for saving, so it names the file just written.
            upLoadFileData(Environment.getExternalStorageDirectory().getAbsolutePath()+fileName)

        }
        // Reset finishes this screen and starts a fresh one with the same path, so the picture
        // reloads without the drawn lines.
        titit_wd.setRigth2TextListener { _ ->
            finish()
            var intent = Intent(this,PhotoCanvasActivity::class.java)
            intent.putExtra("path",path)
            startActivity(intent)

        }
        iv_cabg.setOnTouchListener { view, motionEvent -> //设置picture触摸事件监听
            paint = Paint()//定义画笔
            paint!!.strokeWidth = 5f//设置画笔宽度
            paint!!.color = Color.RED//设置画笔颜色
            // DOWN only records the start point. Each MOVE draws from the last point to the
            // current one and then moves the start there, so a stroke is a chain of short lines.
            // Before the picture's canvas exists a MOVE draws nothing.
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                startX = motionEvent.x
                startY = motionEvent.y
            } else if (motionEvent.action == MotionEvent.ACTION_MOVE && canvas != null) {
                val stopX = motionEvent.x
                val stopY = motionEvent.y
                canvas!!.drawLine(startX, startY, stopX, stopY, paint!!) //根据触摸到坐标，绘制直线
                startX = motionEvent.x
                startY = motionEvent.y
                // Setting the same bitmap again makes the view show the new line.
                iv_cabg.setImageBitmap(baseBitmap)
            }
            // Consuming every event, DOWN included, keeps the view receiving the MOVE events of
            // the gesture.
            true
        }

    }

    /**
     * Posts the file as the multipart field "file", tagged with this activity; both outcomes close
     * the progress dialog that submit opened.
     */
    fun upLoadFileData(filePath:String){
        OkGo.post<String>("https://api.service.example/basics/v1/file")
            .tag(this)
            .params("file",File(filePath))
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>?) {
                    ProgressDialogHttp.disMissDialog()
                    // Only the first entry of the parsed data list is sent on.
                    val load = JSONUtils.parserObject(response!!.body(), FileUpLoad::class.java)
                    try {
                        // Any exception from here on, including an empty data list, shows a
                        // failure toast and closes the screen.
                        val h5Service = MPFramework.getExternalService(H5Service::class.java.name) as H5Service
                        val h5Page = h5Service.topH5Page
                        Log.e("sss::",h5Page.toString())
                        // With no top H5 page, nothing is sent and the activity stays open.
                        if (null != h5Page) {
                            val param = JSONObject()
                            val data = load.data.get(0)
                            param.put("fileName", data.fileName)
                            param.put("fileUrl", data.fileUrl)
                            param.put("realFileName",data.realFileName)
                            param.put("fileType",data.fileType)
                            // The web page receives the four file fields under the event name
                            // drawPicData.
                            h5Page.bridge.sendDataWarpToWeb("drawPicData",param,null)
                            finish()
                        }
                    }catch (e:java.lang.Exception){
                        Toast.makeText(this@PhotoCanvasActivity,"文件选取失败",Toast.LENGTH_SHORT).show()
                        finish()
                    }

                }

                // On failure the dialog is closed, a failure toast is shown and the screen
                // finishes before the default handler runs.
                override fun onError(response: Response<String>?) {
                    ProgressDialogHttp.disMissDialog()
                    Toast.makeText(this@PhotoCanvasActivity,"文件选取失败",Toast.LENGTH_SHORT).show()
                    finish()
                    super.onError(response)
                }
            })

    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
