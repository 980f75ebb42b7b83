/*
 * Shows the banners in a ViewPager that appears endless. With two or more banners the adapter
 * reports LOOPS pages per banner and maps each page to a banner by remainder, and setData starts
 * the pager in the middle so both directions have room. A Handler on the main looper posts the
 * wheel runnable after delay ms to step one page forward. Page selection, setData, setDelay,
 * resume and attach repost it, while pause and detach remove it. The indicator, if set, gets the
 * count and the selected index.
 */
package com.lorrelio.manly_pro.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrelio.manly_pro.entity.HomeBannerEntity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The home banner carousel: one picture per banner, endless in both directions, turning to the
 * next banner every `delay` ms while the wheel runs. An optional HomeIndicatorView follows the
 * current banner.
 */
public class CycleViewPager extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(HomeBannerEntity homeBannerEntity, int position, View subview);
    }

    /** Pages per banner in the endless adapter; the pager starts in the middle. */
    private static final int LOOPS = 1000;

    private final ViewPager viewPager;
    /**
     * Bound to the main looper, so the wheel runs on the UI thread whichever thread schedules it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * getData returns this list itself, not a copy.
     */
    private final List<HomeBannerEntity> data = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private HomeIndicatorView indicatorView;
    private int delay;
    private boolean paused;

    /**
     * Steps one page forward with animation. The resulting onPageSelected schedules the next step,
     * so the wheel keeps turning without reposting itself. With fewer than two banners it does
     * nothing.
     */
    private final Runnable wheel = new Runnable() {
        @Override
        public void run() {
            if (data.size() > 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        }
    };

    public CycleViewPager(Context context) {
        this(context, null);
    }

    public CycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.setAdapter(new BannerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position is an adapter page, so the remainder gives the banner index: page 1501
                // with 3 banners is banner 1. The size check avoids a division by zero.
                if (indicatorView != null && data.size() > 0) {
                    indicatorView.setSelectedNum(position % data.size());
                }
                // Every change of banner, by the wheel or by hand, restarts the wait.
                scheduleWheel();
            }
        });
    }

    public void setIndicatorView(HomeIndicatorView indicatorView) {
        this.indicatorView = indicatorView;
        updateIndicator();
    }

    /** Sets the time each banner stays and starts the wheel. */
    public void setDelay(int delay) {
        this.delay = delay;
        scheduleWheel();
    }

    public void setData(List<HomeBannerEntity> banners, OnItemClickListener listener) {
        this.itemClickListener = listener;
        data.clear();
        if (banners != null) {
            data.addAll(banners);
        }
        // Must come before setCurrentItem so the pager knows the new page count. Since
        // getItemPosition returns POSITION_NONE, every existing page is rebuilt.
        viewPager.getAdapter().notifyDataSetChanged();
        // With two or more banners it jumps without animation to the middle of the endless range.
        // 3 banners give page 3 * 1000 / 2 = 1500, which is banner 0, leaving 1500 pages each way.
        // One banner or none uses page 0.
        viewPager.setCurrentItem(data.size() > 1 ? data.size() * LOOPS / 2 : 0, false);
        updateIndicator();
        scheduleWheel();
    }

    public List<HomeBannerEntity> getData() {
        return data;
    }

    /** The index of the banner on screen. */
    public int getCurrentPosition() {
        // An empty list also gives 0, the same as the first banner.
        return data.isEmpty() ? 0 : viewPager.getCurrentItem() % data.size();
    }

    public void pauseWheel() {
        paused = true;
        handler.removeCallbacks(wheel);
    }

    public void resumeWheel() {
        paused = false;
        scheduleWheel();
    }

    /**
     * Always removes a pending step first, so at most one is queued. It reposts only when not
     * paused, delay is positive and there are at least two banners.
     */
    private void scheduleWheel() {
        handler.removeCallbacks(wheel);
        if (!paused && delay > 0 && data.size() > 1) {
            handler.postDelayed(wheel, delay);
        }
    }

    private void updateIndicator() {
        if (indicatorView != null) {
            indicatorView.setIndicatorCount(data.size());
            indicatorView.setSelectedNum(getCurrentPosition());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleWheel();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending step stops the Handler from turning a pager that is off screen.
        // onAttachedToWindow schedules it again.
        handler.removeCallbacks(wheel);
        super.onDetachedFromWindow();
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One banner or none gives a plain count with no looping.
            return data.size() > 1 ? data.size() * LOOPS : data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, because
            // which banner a page shows depends on the current list.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int page) {
            // Not reached with an empty list, since getCount is then 0.
            final int position = page % data.size();
            final HomeBannerEntity banner = data.get(position);
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ColorDrawable placeholder = new ColorDrawable(Color.LTGRAY);
            if (TextUtils.isEmpty(banner.getImageUrl())) {
                imageView.setImageDrawable(placeholder);
            } else {
                Picasso.with(container.getContext()).load(banner.getImageUrl()).placeholder(placeholder).into(imageView);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // position is the banner index, not the adapter page.
                        itemClickListener.onItemClick(banner, position, v);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int page, Object object) {
            container.removeView((View) object);
        }
    }
}
