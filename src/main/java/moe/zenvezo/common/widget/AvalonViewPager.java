/*
 * A ViewPager whose swiping can be turned off at run time. When the flag is false, the pager never
 * intercepts touches from its children and consumes the touches that reach it without paging, so
 * child views still get taps while the pages stay put. setEnableScroll and setScroll set the same
 * flag.
 */
package moe.zenvezo.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class AvalonViewPager extends ViewPager {

    private boolean isEnableScroll = true;

    public AvalonViewPager(@NonNull Context context) {
        super(context);
    }

    public AvalonViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableScroll(boolean enableScroll){
        isEnableScroll = enableScroll;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Returning false leaves the gesture with the child view instead of the pager taking it as
        // a swipe.
        if(isEnableScroll)
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Returning true claims the event so it doesn't bubble to the parent, while the pager's
        // own paging logic never sees it.
        if(isEnableScroll)
            return super.onTouchEvent(ev);
        else
            return true;
    }

    public void setScroll(boolean isScroll) {
        this.isEnableScroll = isScroll;
    }
}
