/*
 * Pager that turns the platform ViewPager vertical. It feeds the base class touch events with
 * their X and Y axes swapped, each scaled to the view's size, so an up or down swipe is read as a
 * sideways one. DefaultTransformer then undoes the built-in sideways slide and moves pages along Y
 * instead, fading each page by its distance from the centre.
 */
package evsaVan.wxzhibo.viewpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {
    public MyViewPager(Context context) {
        this(context, null);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing true asks ViewPager to draw the pages from last to first.
        setPageTransformer(true, new DefaultTransformer());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The swap changes the event in place, so it is swapped back afterwards; child views then
        // get their original coordinates. On a 1080x1920 view, a touch at (0, 960) becomes (540,
        // 0), and the second swap restores (0, 960).
        boolean result = super.onInterceptTouchEvent(swapEvent(ev));
        swapEvent(ev);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapEvent(ev));
    }

    private MotionEvent swapEvent(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        float swappedX = (event.getY() / height) * width;
        float swappedY = (event.getX() / width) * height;
        event.setLocation(swappedX, swappedY);
        return event;
    }

    /** 添加动画效果*/
    public class DefaultTransformer implements ViewPager.PageTransformer {
        public static final String TAG = "simple";

        @Override
        public void transformPage(View view, float position) {
            // A position of 0.25 gives alpha 0.75, translationX -0.25 width and translationY 0.25
            // height. A position of exactly -1 or 1 ends with alpha 0.
            if (0. <= position && position <= 1.) {
                view.setAlpha(1 - position);
            } else if (-1 < position && position < 0) {
                view.setAlpha(position + 1);
            } else {
                view.setAlpha(0f);
            }
            // 设置X方向的位移
            view.setTranslationX(view.getWidth() * -position);
            // 设置Y方向的位移
            view.setTranslationY(view.getHeight() * position);
        }
    }
}
