/*
 * Draws a row of dots for a ViewPager's pages and fills the one for the selected page.
 * setViewPager registers this view as the pager's page-change listener and takes the current item.
 * Each later selection updates currentPage and redraws, and all three callbacks are passed on to
 * whatever listener was given to this view.
 */
package com.sydarex.emoji.keyboard.theme.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of a ViewPager, the current page's filled. It takes over the pager's
 * page-change listener and forwards every call to the listener set on it.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Index of the filled circle. Only setViewPager and onPageSelected change it. If the adapter's
     * count shrinks below it, no circle is filled.
     */
    private int currentPage;

    /**
     * Only the XML-inflation constructor exists; the paint colours are fixed here.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(Color.GRAY);
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Replaces any listener the pager already had. Other code must register through this
        // view's setOnPageChangeListener to keep receiving callbacks.
        viewPager.setOnPageChangeListener(this);
        // Read here so that the first draw matches a pager that was already moved off page 0.
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        // Without a pager or an adapter nothing is drawn. A change in the adapter's count shows
        // only on the next redraw.
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        // E.g. height 20 and width 200 with 3 pages: radius 5, gap 20, left = (200 - 40) / 2 = 80,
        // so the centres are at 80, 100 and 120. With many pages, left turns negative and the
        // outer circles fall outside the view.
        float radius = getHeight() / 4f;
        float gap = radius * 4;
        float left = (getWidth() - gap * (count - 1)) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * gap, centerY, radius, i == currentPage ? currentPaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only selection triggers a redraw; scroll offsets are ignored, so the fill jumps to the
        // new page instead of sliding.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
