// Stand-in for the recyclerrefreshlayout library (no registry serves it). The support library's
// SwipeRefreshLayout detects the pull at the top of the list and calls the listener; this class
// adds the indicator view given to setRefreshView and reports the pull and refreshing to it.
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

    public enum RefreshStyle { NORMAL, PINNED, FLOAT }

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    private View refreshView;
    private float downY;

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
        super.setOnRefreshListener(listener);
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

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return super.onTouchEvent(ev);
    }

    private void track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && refreshView instanceof IRefreshStatus
                && isEnabled() && !isRefreshing() && !canChildScrollUp()) {
            float distance = Math.max(0f, ev.getY() - downY) * DRAG_RATE;
            float trigger = TRIGGER_DISTANCE_DP * getResources().getDisplayMetrics().density;
            ((IRefreshStatus) refreshView).pullProgress(distance, distance / trigger);
        }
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
