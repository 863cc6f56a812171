// Stand-in for the recyclerrefreshlayout library (no registry serves it): the states that
// RecyclerRefreshLayout reports to its indicator view.
package com.dinuscxj.refresh;

public interface IRefreshStatus {
    void reset();

    void refreshing();

    void refreshComplete();

    void pullToRefresh();

    void releaseToRefresh();

    void pullProgress(float pullDistance, float pullProgress);
}
