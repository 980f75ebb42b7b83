/*
 * Restores purchases by loading the billing inventory and showing the result. setupButtons loads
 * the inventory at once when BillingHelper is connected, otherwise it connects first. Otto events
 * then drive the flow: a connection starts the load, and an unavailable service or an empty
 * inventory shows failure and closes after two seconds. A loaded inventory either shows success
 * and closes, or, when BillingHelper is not ready, shows a dialog whose confirm button opens
 * ProActivity.
 */
package com.lorrelio.manly_pro.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.lorrelio.manly_pro.utils.showme.IabHelper;
import com.lorrelio.manly_pro.utils.showme.InventoryLoadedEvent;
import com.lorrelio.manly_pro.utils.showme.ServiceConnectedEvent;
import com.lorrelio.manly_pro.utils.showme.ServiceUnavailableEvent;
import com.squareup.otto.Subscribe;

public class RestoreActivity extends AnalyticActivity{

    private View  confirmButton;

    private View progressView;

    private TextView titleText;

    private ImageView iconView;

    private View updateDialog;

    private View cancelButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLayout must run before bindViews, since findView needs the content view, and
        // bindViews before setupButtons, whose listeners and showFailed use the bound views.
        initLayout();
        bindViews();

        setupButtons();
        
    }

    protected void initLayout() {
        setContentView(R.layout.activity_restore);
    }

    private void showSucceed(){
        titleText.setText(AppContext.getString2(R.string.restore_succeed));
        iconView.setImageResource(R.drawable.icon_ad_complete);
        iconView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    private void showFailed(){
        titleText.setText(AppContext.getString2(R.string.restore_fail));
        iconView.setImageResource(R.drawable.ic_restore_failed);
        iconView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }

    protected void bindViews() {
        titleText = findView(R.id.restore_text);
        progressView = findView(R.id.restore_progress);
        iconView = findView(R.id.restore_icon);

        updateDialog = findView(R.id.updatedialog);
        cancelButton = findView(R.id.dialog_cancel);
        confirmButton = findView(R.id.dialog_confirm);

    }

    /**
     * Otto calls these handlers only while this instance is registered on the bus. This one runs
     * once the connection started by connectFromActivity is up; a load already in progress is only
     * printed.
     */
    @Subscribe
    public void forHonor (ServiceConnectedEvent event){
        try {
            BillingHelper.getInstance().loadInventoryAsync();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void failed (ServiceUnavailableEvent event){
        showFailed();
        // The 2000 ms delay keeps the failure message on screen before the activity closes without
        // animation.
        postOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                RestoreActivity.this.finish();
                RestoreActivity.this.overridePendingTransition(0,0);
            }
        },2000);
    }

    @Subscribe
    public void che(InventoryLoadedEvent event){
        // Three outcomes: inventory and ready gives success and a delayed finish; inventory but
        // not ready shows updateDialog and waits for a button; no inventory gives failure and a
        // delayed finish.
        if(BillingHelper.getInstance().hasInventory()){

            if(BillingHelper.getInstance().isReady()) {
                showSucceed();

                postOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RestoreActivity.this.finish();
                    }
                },2000);

            }else{
                updateDialog.setVisibility(View.VISIBLE);
            }
        }else{
            showFailed();
            postOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    RestoreActivity.this.finish();
                }
            },2000);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void finish() {
        // Every close, the delayed ones included, goes through here, so none of them plays an exit
        // animation.
        super.finish();
        overridePendingTransition(0, 0);

    }

    protected void setupButtons() {
        // If an async load is already running, failure is shown at once but the screen stays open;
        // the user leaves with the buttons or back.
        if (BillingHelper.getInstance().isConnected()) {
            try {
                BillingHelper.getInstance().loadInventoryAsync();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                showFailed();
            }
        } else {
            BillingHelper.getInstance().connectFromActivity(this);
        }

        // Cancel only closes this screen; confirm opens ProActivity first and then closes it.
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                ProActivity.start(RestoreActivity.this);
                finish();

            }
        });
    }
}
