/*
 * A pull-to-refresh indicator that draws nothing itself: each draw posts its tag and current swipe
 * angle (0 to 360) on the default EventBus as a Refresh event. pullProgress turns pull progress
 * into degrees through setSwipeDegrees, which schedules that draw; a full pull calls refreshing,
 * which holds the angle until reset.
 */
package ru.syvitro.vkplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.dinuscxj.refresh.IRefreshStatus;

import org.greenrobot.eventbus.EventBus;

import ru.syvitro.vkplayer.model.Refresh;

public class RefreshView extends View implements IRefreshStatus {
    public static final int MAX_PROGRESS = 360;
    /**
     * Set by refreshing and cleared by reset; while set, pullProgress ignores further pulls.
     */
    private boolean mHasTriggeredRefresh;
    /**
     * Identifies this view in posted Refresh events.
     */
    private final String tag;


    private float mSwipeDegrees = 0f; //扫过的角度

    public RefreshView(Context context, String tag) {
        this(context, null,tag);
    }

    public RefreshView(Context context, AttributeSet attrs, final String tag) {
        this(context, attrs, 0, tag);
    }

    public RefreshView(Context context, AttributeSet attrs, int defStyleAttr,final String tag) {
        super(context, attrs, defStyleAttr);
        this.tag = tag;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The angle is truncated, e.g. 179.9 degrees posts 179.
        EventBus.getDefault().post(new Refresh(tag, (int) mSwipeDegrees));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setSwipeDegrees(float degrees) {
        mSwipeDegrees = degrees;
        // The scheduled onDraw is what publishes the new angle.
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void reset() {
        mHasTriggeredRefresh = false;
        // No invalidate here, so the zero angle is posted only on the next draw.
        mSwipeDegrees = 0F;
    }

    @Override
    public void pullToRefresh() {
    }

    @Override
    public void releaseToRefresh() {
    }

    @Override
    public void refreshing() {
        mHasTriggeredRefresh = true;
        // No invalidate here, so this call alone posts no event.
        mSwipeDegrees = (MAX_PROGRESS);
    }

    @Override
    public void refreshComplete() {
    }

    @Override
    public void pullProgress(float pullDistance, float pullProgress) {
        // Stays 0 once a refresh has triggered, so the check below cannot call refreshing again.
        float swipeProgress = 0f;
        if (!mHasTriggeredRefresh) {
            // Clamped so overshooting pulls cap at 360; e.g. progress 0.5 gives 180 and 1.3 gives
            // 360.
            swipeProgress = Math.min(1f, pullProgress);
            setSwipeDegrees(swipeProgress * MAX_PROGRESS);
        }
        // True only when the clamped progress is 1, i.e. a full pull.
        if ((MAX_PROGRESS * swipeProgress) == MAX_PROGRESS) refreshing();
    }
}
