/*
 * Shows the subscription screen and reacts to billing events from the ShowMeManager singleton.
 * onCreate picks one of two layouts by whether the user is pro at creation time and stores that in
 * mProFlag. It then wires buttons whose set differs per layout. checkState and onResume later
 * toggle button visibility from the current subscription or trial state. Purchase and subscribe
 * flows start with request code 2353, and onActivityResult sends only that code to the manager's
 * handleResult before falling back to default handling.
 */
package com.lorrelio.manly.pro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.base.utils.AppInfoUtils;
import com.lorrelio.base.utils.ViewInflater;
import com.lorrelio.manly.R;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.click.ViewClickListener;
import com.lorrelio.manly.utils.showme.BillingStateEvent;
import com.lorrelio.manly.utils.showme.PurchaseResultEvent;
import com.lorrelio.manly.utils.showme.ShowMeManager;
import com.lorrelio.manly.widget.ClickListener;
import com.squareup.otto.Subscribe;

public class ProActivity extends AnalyticActivity{
    /**
     * Puts an empty extras bundle on the intent so getIntent().getExtras() in onCreate and event()
     * is non-null. The "type" lookup then yields null, so the generic "try_pro" analytics event is
     * logged.
     */
    public static void launch(Context context){
        Intent i = new Intent(context, ProActivity.class);
        Bundle bundle = new Bundle();
        // SINGLE_TOP reuses an instance already at the top of the task instead of stacking a
        // second one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtras(bundle);
        context.startActivity(i);
    }

    public static void launchWithType(Context context, String type) {
        Intent i = new Intent(context, ProActivity.class);
        Bundle bundle = new Bundle();
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        bundle.putString("type", type);
        i.putExtras(bundle);
        context.startActivity(i);
    }
    private View closeButton;
    private View questionButton;
    private View subscribeButton;
    private View tryNowButton;
    private View manageButton;
    private TextView expireDateText;

    /**
     * In the pro layout tryNowButton is never looked up, so the pro branch only touches
     * subscribeButton. When the manager reports neither subscribed nor trial, it calls launch and
     * finishes this instance.
     */
    @Subscribe
    public void checkState(BillingStateEvent event){
        if(mProFlag) {
            if (ShowMeManager.getInstance().isSubscribed()) {
                subscribeButton.setVisibility(View.GONE);
            } else if (ShowMeManager.getInstance().isTrial()) {
                subscribeButton.setVisibility(View.VISIBLE);
            }  else {
                launch(this);
                finish();
            }
        } else {
            // Non-pro layout: both buttons are hidden when subscribed or on trial, and both are
            // shown otherwise.
            if (ShowMeManager.getInstance().isSubscribed()) {
                subscribeButton.setVisibility(View.GONE);
                tryNowButton.setVisibility(View.GONE);
            } else if (ShowMeManager.getInstance().isTrial()) {
                tryNowButton.setVisibility(View.GONE);
                subscribeButton.setVisibility(View.GONE);
            }  else {
                tryNowButton.setVisibility(View.VISIBLE);
                subscribeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A non-null purchase closes the screen. The muscle analytics check below still runs
     * afterwards, because finish() does not return from this method.
     */
    @Subscribe
    public void event(PurchaseResultEvent event) {
        if(event.getPurchase() != null) {
            finish();
        }
        String type = getIntent().getExtras().getString("type");
        if("muscle".equals(type)&&ShowMeManager.getInstance().isPro()){
            getAnalytics().logEvent("try_muscles_free");
        }
    }
    /**
     * Snapshot of isPro taken in onCreate; it fixes which layout and button set exist for the life
     * of this instance.
     */
    private boolean mProFlag = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProFlag = ShowMeManager.getInstance().isPro();
        if(mProFlag){
            setContentView(R.layout.activity_pro_p);
        }else{
            setContentView(R.layout.activity_pro);
        }
        String type = getIntent().getExtras().getString("type");
        if("muscle".equals(type)){
            getAnalytics().logEvent("try_pro_muscles");
        }else{
            getAnalytics().logEvent("try_pro");
        }
        closeButton = findView(R.id.close_btn);
        questionButton = findView(R.id.question_btn);
        subscribeButton = findView(R.id.subscribe_now);
        // Only the non-pro layout has the try-now button, and only the pro layout has the manage
        // and expire-date views. That is why each view is looked up inside its matching branch.
        if(!mProFlag) {
            tryNowButton = findView(R.id.btn_try_now);
            tryNowButton.setOnClickListener(new ClickListener() {
                @Override
                public void onClick(View v) {
                    // 2353 is the request code that onActivityResult later matches to hand the
                    // result to the manager.
                    ShowMeManager.getInstance().purchase(activity, 2353, "");
                }
            });
        }else {
            manageButton = findView(R.id.manage);
            manageButton.setOnClickListener(new ViewClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens this app's store listing through a market: URI built from the package
                    // name.
                    openUrl("market://details?id=" + AppInfoUtils.getPackageName(ViewInflater.getContext()));
                }
            });
            expireDateText = (TextView) findView(R.id.expire_date);
        }
        closeButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        questionButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // The question button opens WebActivity, which shows a fixed description page.
                Intent intent = new Intent(activity, WebActivity.class);
                startActivity(intent);
            }
        });
        subscribeButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                ShowMeManager.getInstance().subscribe(activity, 2353, "");
            }
        });
    }

    /**
     * Refreshes subscribe visibility on return to the screen, only for the pro layout; the non-pro
     * layout changes only through checkState.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mProFlag){
            if (ShowMeManager.getInstance().isSubscribed()) {
                subscribeButton.setVisibility(View.GONE);
            } else {
                subscribeButton.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When handleResult returns false, the result goes on to the default handling.
        if (requestCode == 2353) {
            if(!ShowMeManager.getInstance().handleResult(resultCode, data, this)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
