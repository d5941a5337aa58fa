package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh list library (not served), under the names that the device
 * list calls: a list whose pull down from its top asks its listener to refresh, with a header
 * that tells the state; a() shows the refreshing state, c() ends it.
 */
public class PullToRefreshListView extends ListView {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float PULL_DP = 64;

    private final TextView header;
    private OnRefreshListener listener;
    private float pullStart = -1;
    private boolean refreshing;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setPadding(0, 16, 0, 16);
        header.setText("\u2193");
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * The list is refreshing (the header says so) until c().
     */
    public void a() {
        refreshing = true;
        header.setText("\u21bb");
    }

    public void c() {
        refreshing = false;
        header.setText("\u2193");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStart = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                float pulled = (event.getY() - pullStart) / getResources().getDisplayMetrics().density;
                if (pullStart >= 0 && pulled > PULL_DP && !refreshing && listener != null) {
                    a();
                    listener.onRefresh();
                }
                pullStart = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
