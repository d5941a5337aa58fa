package com.lwj.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the page indicator library (not served): a dot for each page of the pager, the
 * current one filled.
 */
public class ViewPagerIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = (int) (12 * getResources().getDisplayMetrics().density);
        int pages = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        setMeasuredDimension(resolveSize(dot * 2 * Math.max(pages, 1), widthMeasureSpec), resolveSize(dot, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        float radius = getHeight() / 3f;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            paint.setColor(i == pager.getCurrentItem() ? 0xFF2CBFD2 : 0xFFB0B0B0);
            canvas.drawCircle(getHeight() * (2 * i + 1) / 2f + i * getHeight() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
