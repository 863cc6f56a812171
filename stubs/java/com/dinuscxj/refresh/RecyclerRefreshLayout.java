// Stand-in for the recyclerrefreshlayout library (no registry serves it). The support library's
// SwipeRefreshLayout tells whether the list is at its top and shows the spinner; this class adds
// the indicator view given to setRefreshView, reports the pull and refreshing to it, and calls the
// listener when a pull is released past the trigger distance.
package com.dinuscxj.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerRefreshLayout extends SwipeRefreshLayout {
    private static final float DRAG_RATE = 0.5f;
    private static final int TRIGGER_DISTANCE_DP = 64;

    public enum RefreshStyle { FLOAT }

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    private View refreshView;
    private OnRefreshListener listener;
    private float downY;
    private float progress;

    public RecyclerRefreshLayout(Context context) {
        this(context, null);
    }

    public RecyclerRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshStyle(RefreshStyle style) {
    }

    public void setRefreshView(View view, ViewGroup.LayoutParams params) {
        if (refreshView != null) {
            removeView(refreshView);
        }
        refreshView = view;
        addView(view, params);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);
        if (refreshView instanceof IRefreshStatus) {
            if (refreshing) {
                ((IRefreshStatus) refreshView).refreshing();
            } else {
                ((IRefreshStatus) refreshView).reset();
            }
        }
    }

    /**
     * Sees every event of the gesture, whether the list or this layout handles it: a downward pull
     * while the list is at its top is reported to the indicator, and a release past the trigger
     * distance calls the listener.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            progress = 0f;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isEnabled() && !isRefreshing() && !canChildScrollUp()) {
            float distance = Math.max(0f, ev.getY() - downY) * DRAG_RATE;
            progress = distance / (TRIGGER_DISTANCE_DP * getResources().getDisplayMetrics().density);
            if (refreshView instanceof IRefreshStatus) {
                ((IRefreshStatus) refreshView).pullProgress(distance, progress);
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && progress >= 1f && listener != null) {
            listener.onRefresh();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (refreshView != null) {
            measureChild(refreshView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (refreshView != null) {
            int x = (getMeasuredWidth() - refreshView.getMeasuredWidth()) / 2;
            refreshView.layout(x, 0, x + refreshView.getMeasuredWidth(), refreshView.getMeasuredHeight());
        }
    }
}
