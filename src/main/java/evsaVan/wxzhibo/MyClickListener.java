package evsaVan.wxzhibo;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 单击/双击: a tap followed by another within the double-tap timeout is a double tap; a tap with
 * none after it is a single tap, told once the timeout has passed.
 */
public class MyClickListener implements View.OnTouchListener {
    private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
    private final MyClickCallBack callBack;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int clickCount = 0;

    public MyClickListener(MyClickCallBack callBack) {
        this.callBack = callBack;
    }

    public interface MyClickCallBack {
        void oneClick();

        void doubleClick();
    }

    private final Runnable tellClicks = new Runnable() {
        @Override
        public void run() {
            if (clickCount == 1) {
                callBack.oneClick();
            } else if (clickCount >= 2) {
                callBack.doubleClick();
            }
            clickCount = 0;
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            clickCount++;
            handler.removeCallbacks(tellClicks);
            if (clickCount >= 2) {
                tellClicks.run();
            } else {
                handler.postDelayed(tellClicks, TIMEOUT);
            }
        }
        return true;
    }
}
