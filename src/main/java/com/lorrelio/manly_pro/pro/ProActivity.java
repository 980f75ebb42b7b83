/*
 * Subscription screen whose layout and wiring depend on BillingHelper.isReady() at creation. When
 * that is false it offers two selectable options, try-now and subscribe-now, and the buy button
 * launches a purchase or an upgrade depending on which is selected. When it is true it shows a
 * manage button and a subscribe-now button that launches an upgrade. Otto events for inventory
 * load and purchase completion adjust button visibility or close the screen. A Runnable on
 * mainHandler scrolls a horizontal feature strip 3 px every 10 ms from onResume until onStop.
 */
package com.lorrelio.manly_pro.pro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.PackageUtils;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.lorrelio.manly_pro.utils.showme.InventoryLoadedEvent;
import com.lorrelio.manly_pro.utils.showme.PurchaseCompletedEvent;
import com.squareup.otto.Subscribe;

public class ProActivity extends AnalyticActivity {

    /**
     * The empty bundle still gives the intent an extras bundle, so the getExtras() reads in
     * onCreate and in the purchase handler find one, just without a "type" key.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ProActivity.class);
        Bundle bundle = new Bundle();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * A "type" of "muscle" changes which analytics events are logged on creation and after a
     * purchase.
     */
    public static void startWithType(Context context, String type) {
        Intent intent = new Intent(context, ProActivity.class);
        Bundle bundle = new Bundle();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        bundle.putString("type", type);
        intent.putExtras(bundle);
        context.startActivity(intent);

    }

    private View closeButton;
    private View subscribeNow;
    /**
     * Decides what the buy button launches: true starts a subscription purchase, false an upgrade.
     * Set by the two option clicks.
     */
    private boolean tryNowSelected;
    /**
     * Bound only when isPro is false; the isPro paths never touch it.
     */
    private View tryNow;
    /**
     * Snapshot of BillingHelper.isReady() taken in onCreate. It picks the layout and every later
     * branch, and it is not refreshed afterwards.
     */
    private boolean isPro = false;
    private View manageButton;
    private TextView expireDate;
    private View proNewBuy;
    private RecyclerView proScrollLayout;
    /**
     * Latest positive first-visible index seen by autoScrollRunnable.
     */
    private int lastFirstVisiblePosition;

    /**
     * When isPro is true, a yearly subscription hides subscribe-now and a monthly one shows it;
     * with neither, it calls start and then finishes this instance. Otherwise any subscription
     * hides both options, and none shows both.
     */
    @Subscribe
    public void checkState(InventoryLoadedEvent event) {
        if (isPro) {
            if (BillingHelper.getInstance().hasYearlySubscription()) {
                subscribeNow.setVisibility(View.GONE);
                return;
            }
            if (BillingHelper.getInstance().hasMonthlySubscription()) {
                subscribeNow.setVisibility(View.VISIBLE);
                return;
            }
            ProActivity.start(this);
            ProActivity.this.finish();
            return;
        } else {
            if (BillingHelper.getInstance().hasYearlySubscription()) {
                subscribeNow.setVisibility(View.GONE);
                tryNow.setVisibility(View.GONE);
                return;
            }
            if (BillingHelper.getInstance().hasMonthlySubscription()) {
                tryNow.setVisibility(View.GONE);
                subscribeNow.setVisibility(View.GONE);
                return;
            }
            tryNow.setVisibility(View.VISIBLE);
            subscribeNow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * finish() only schedules closing, so the analytics check below still runs after a completed
     * purchase.
     */
    @Subscribe
    public void event(PurchaseCompletedEvent event) {
        if (event.getPurchase() != null) finish();
        if ("muscle".equals(getIntent().getExtras().getString("type")) && BillingHelper.getInstance().isReady()) {
            getAnalytics().logEvent("try_muscles_free");
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This value, not any subscription check, chooses between the two layouts.
        isPro = BillingHelper.getInstance().isReady();
        if (isPro) {
            setContentView(R.layout.activity_pro_p);
        } else {
            setContentView(R.layout.activity_pro_new);
        }
        if ("muscle".equals(getIntent().getExtras().getString("type"))) {
            getAnalytics().logEvent("try_pro_muscles");
        }else {
            getAnalytics().logEvent("try_pro");

        }
        // These ids are read from whichever layout was inflated; setupScrollLayout copes with a
        // missing list.
        this.closeButton = findView(R.id.close_btn);
        this.subscribeNow = findView(R.id.subscribe_now);
        this.proNewBuy = findView(R.id.pro_new_buy);
        this.proScrollLayout = findView(R.id.pro_scroll_layout);
        setupScrollLayout();



        if (!isPro) {
            // The casts rely on the layout's shape: subscribe-now is a LinearLayout whose second
            // child is a LinearLayout holding a TextView first, which gets the strike-through, and
            // another view second.
            final LinearLayout subscribeNowLayout = (LinearLayout) subscribeNow;
            ((TextView) ((LinearLayout) subscribeNowLayout.getChildAt(1)).getChildAt(0)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            this.tryNow = findView(R.id.btn_try_now);
            // The initial state matches a tap on try-now: try-now and its children are selected,
            // and subscribe-now with its children is cleared.
            tryNowSelected = true;

            subscribeNowLayout.setSelected(false);
            subscribeNowLayout.getChildAt(0).setSelected(false);
            ((LinearLayout) subscribeNowLayout.getChildAt(1)).getChildAt(1).setSelected(false);
            tryNow.setSelected(true);
            ((LinearLayout) tryNow).getChildAt(0).setSelected(true);
            ((LinearLayout) tryNow).getChildAt(1).setSelected(true);
            tryNow.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSafeClick(View v) {
                    tryNowSelected = true;
                    subscribeNowLayout.setSelected(false);
                    subscribeNowLayout.getChildAt(0).setSelected(false);
                    ((LinearLayout) subscribeNowLayout.getChildAt(1)).getChildAt(1).setSelected(false);
                    tryNow.setSelected(true);
                    ((LinearLayout) tryNow).getChildAt(0).setSelected(true);
                    ((LinearLayout) tryNow).getChildAt(1).setSelected(true);
                }
            });
            // Request code 2353 must match the case in onActivityResult, or the result never
            // reaches BillingHelper.
            proNewBuy.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if(tryNowSelected){
                        BillingHelper.getInstance().launchSubscriptionPurchase(ProActivity.this.activity, 2353, "");
                    }else
                    BillingHelper.getInstance().launchSubscriptionUpgrade(ProActivity.this.activity, 2353, "");
                }
            });
        } else{
            // Opens the store page for this app's package through the inherited openUrl.
            this.manageButton = this.findView(R.id.manage);
            this.manageButton.setOnClickListener(new SingleClickListener()
            {
                @Override
                public void onSafeClick(View v)
                {
                    ProActivity.this.openUrl("market://details?id=" + PackageUtils.getPackageName(AppContext.getAppContext()));
                }
            });
            this.expireDate = ((TextView)this.findView(R.id.expire_date));

        }
        this.closeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                ProActivity.this.finish();
            }
        });

        // In the non-pro layout this only moves the selection; the struck-through first text child
        // stays unselected while its sibling is selected. In the pro layout it launches an upgrade
        // at once with the same request code 2353.
        this.subscribeNow.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!isPro) {
                    tryNowSelected = false;
                    subscribeNow.setSelected(true);
                    ((LinearLayout) subscribeNow).getChildAt(0).setSelected(true);
                    ((LinearLayout) ((LinearLayout) subscribeNow).getChildAt(1)).getChildAt(0).setSelected(false);
                    ((LinearLayout) ((LinearLayout) subscribeNow).getChildAt(1)).getChildAt(1).setSelected(true);
                    tryNow.setSelected(false);
                    ((LinearLayout) tryNow).getChildAt(0).setSelected(false);
                    ((LinearLayout) tryNow).getChildAt(1).setSelected(false);
                } else {
                    BillingHelper.getInstance().launchSubscriptionUpgrade(ProActivity.this.activity, 2353, "");
                }
            }
        });
    }

    /**
     * Builds a horizontal manager whose smooth scrolls use a LinearSmoothScroller timed at 0.03 /
     * density ms per pixel. At density 2 that is 0.015 ms, so a 1000 px scroll takes about 15 ms.
     */
    private void setupScrollLayout() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false){
            private float MILLISECONDS_PER_INCH = 0.03f;

            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return super.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    //返回：滑过1px时经历的时间(ms)。
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return MILLISECONDS_PER_INCH / displayMetrics.density;
                    }
                };
                linearSmoothScroller.setTargetPosition(position);
                startSmoothScroll(linearSmoothScroller);
            }
        };
        // Wired only when the inflated layout contains the list; without it the auto-scroll
        // runnable also stops at its null check.
        if (proScrollLayout != null) {
            proScrollLayout.setLayoutManager(layoutManager);
            ProScrollAdapter adapter = new ProScrollAdapter(this);
            proScrollLayout.setAdapter(adapter);
            proScrollLayout.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // On every scroll state change, if index 12 is the last visible item, the list
                    // jumps back to item 0, offset by 50 px.
                    int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    Log.e("msc", "lastVisibleItemPosition = " + lastVisibleItemPosition);
                    if (lastVisibleItemPosition == 12) {
                        recyclerView.scrollToPosition(0);
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 50);
                        recyclerView.invalidate();
                    }
                }
            });
            setupExtras();
        }
    }

    private void setupExtras() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the pro layout is refreshed here, and only against the yearly subscription; the
        // non-pro layout waits for InventoryLoadedEvent.
        if (isPro) {
            if (BillingHelper.getInstance().hasYearlySubscription()) {
                subscribeNow.setVisibility(View.GONE);
            } else {
                subscribeNow.setVisibility(View.VISIBLE);
            }
        }
        // avoid stacking a second auto-scroll loop when resumed without a stop in between
        mainHandler.removeCallbacks(autoScrollRunnable);
        // The first tick runs after 10 ms, and the runnable then reposts itself.
        mainHandler.postDelayed(autoScrollRunnable, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 2353 goes to BillingHelper, and super is skipped when BillingHelper reports
        // the result as handled. Every other code, and an unhandled 2353, reaches super.
        switch (requestCode) {
            case 2353:
                boolean result = BillingHelper.getInstance().handleActivityResult(resultCode, data, this);
                if (result) return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each tick scrolls 3 px right and reposts after 10 ms, at most about 300 px per second. When
     * index 13, the last of the adapter's 14 items, becomes visible, it jumps back to item 0 with
     * no offset; the adapter's last four items repeat its first four. A null list returns without
     * reposting, which ends the loop.
     */
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (proScrollLayout == null) return;
            proScrollLayout.invalidate();
            proScrollLayout.scrollBy(3, 0);
            int firstVisibleItemPosition = ((LinearLayoutManager) proScrollLayout.getLayoutManager()).findFirstVisibleItemPosition();
            if (firstVisibleItemPosition != ProActivity.this.lastFirstVisiblePosition) {
                if (firstVisibleItemPosition > 0) {
                    ProActivity.this.lastFirstVisiblePosition = firstVisibleItemPosition;

                }
            }
            int lastVisibleItemPosition = ((LinearLayoutManager) proScrollLayout.getLayoutManager()).findLastVisibleItemPosition();
            if (lastVisibleItemPosition == 13) {
                proScrollLayout.scrollToPosition(0);
                ((LinearLayoutManager) proScrollLayout.getLayoutManager()).scrollToPositionWithOffset(0, 0);
            }
            proScrollLayout.invalidate();
            mainHandler.postDelayed(autoScrollRunnable, 10);
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the loop while the screen is not visible; onResume starts it again.
        mainHandler.removeCallbacks(autoScrollRunnable);
    }

}
