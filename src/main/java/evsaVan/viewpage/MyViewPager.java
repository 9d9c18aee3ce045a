/*
 * ViewPager made vertical: each touch event's x and y are swapped and scaled to the view's size
 * before the base pager sees them, and the page transformer cancels the horizontal slide and moves
 * pages vertically while fading them.
 */
package evsaVan.viewpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {


   public class DefaultTransformer implements PageTransformer {
       public static final String TAG = "simple";

       @Override
       public void transformPage(View view, float position) {
           float alpha = 0;
           // Position 0 is the centred page and 1 or -1 a full page away, so at 0.25 or -0.25
           // alpha is 0.75; pages at or beyond -1 or past 1 keep alpha 0.
           if (0 <= position && position <= 1) {
               alpha = 1 - position;
           } else if (-1 < position && position < 0) {
               alpha = position + 1;
           }
           view.setAlpha(alpha);
           // Shifting by width times -position undoes the pager's own horizontal offset, and the Y
           // shift moves the page position heights down, so pages stack vertically.
           view.setTranslationX(view.getWidth() * -position);
           view.setTranslationY(position * view.getHeight());
       }
   }

    public MyViewPager(Context context) {
        this(context, null);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer( true, new DefaultTransformer());
    }

    /**
     * Swap x and y axis of event. Event swapping makes the pager vertical
     */
    private MotionEvent swapEvent(MotionEvent event) {
        float width  = getWidth();
        float height = getHeight();
        // Each coordinate is mapped proportionally, e.g. on a 1080x1920 view a touch at y 960
        // becomes x 540.
        float swappedX = (event.getY() / height) * width;
        float swappedY = (event.getX() / width) * height;
        event.setLocation(swappedX, swappedY);
        return event;
    }
    /**
     * Swap eventX and eventY axis before processing Event
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(swapEvent(event));
        // Swap back so the event keeps its original coordinates
        swapEvent(event);
        return intercepted;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(swapEvent(event));
    }

}
