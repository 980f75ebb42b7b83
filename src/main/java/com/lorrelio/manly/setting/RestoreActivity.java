/*
 * Restores previous purchases as soon as it opens, shows the outcome, and usually closes itself
 * after two seconds. onCreate runs initLayout, bindViews and restorePurchases in that order, and
 * restorePurchases relies on it because it sets listeners on views bound just before. Subclasses
 * can override those protected steps. Outcomes arrive as bus events: a restore failure, or a
 * billing state in which the restore did or did not succeed. A restore request event triggers
 * another restore. A successful restore that still leaves the user without pro shows a dialog
 * offering the pro screen.
 */
package com.lorrelio.manly.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.base.utils.ViewInflater;
import com.lorrelio.manly.R;
import com.lorrelio.manly.pro.ProActivity;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.lorrelio.manly.utils.click.ViewClickListener;
import com.lorrelio.manly.utils.showme.BillingStateEvent;
import com.lorrelio.manly.utils.showme.IabHelper;
import com.lorrelio.manly.utils.showme.RestoreFailedEvent;
import com.lorrelio.manly.utils.showme.RestoreRequestEvent;
import com.lorrelio.manly.utils.showme.ShowMeManager;
import com.squareup.otto.Subscribe;

public class RestoreActivity extends AnalyticActivity {
    private TextView restoreText;
    private View progressView;
    private ImageView iconView;
    private View updateDialog;
    private View cancelButton;
    private View confirmButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        bindViews();
        restorePurchases();
    }

    /**
     * Protected so a subclass can supply another layout, which must still contain every id that
     * bindViews looks up.
     */
    protected  void initLayout(){
        setContentView(R.layout.activity_restore);
    }
    private void showRestoreSucceeded() {
        restoreText.setText(ViewInflater.getString(R.string.restore_succeed));
        iconView.setImageResource(R.drawable.icon_ad_complete);
        iconView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Hides both the progress view and the icon, leaving only the failure text on screen.
     */
    private void showRestoreFailed() {
        restoreText.setText(ViewInflater.getString(R.string.restore_fail));
        iconView.setImageResource(R.drawable.ic_restore_failed);
        iconView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }

    protected void bindViews(){
        restoreText = (TextView) findView(R.id.restore_text);
        progressView = findView(R.id.restore_progress);
        iconView = (ImageView) findView(R.id.restore_icon);
        updateDialog = findView(R.id.updatedialog);
        cancelButton = findView(R.id.dialog_cancel);
        confirmButton = findView(R.id.dialog_confirm);
    }

    /**
     * A restore already in progress makes restore() throw; here the exception is only logged and
     * nothing on screen changes.
     */
    @Subscribe
    public void forHonor(RestoreRequestEvent event){
        try {
            ShowMeManager.getInstance().restore();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits 2000 ms before closing so the failure text stays readable, and closes without a
     * transition animation.
     */
    @Subscribe
    public void failed(RestoreFailedEvent event){
        showRestoreFailed();
        runDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(0, 0);
            }
        }, 2000);
    }

    /**
     * Restore succeeded and pro: success message, then finish after 2 s. Restore succeeded but not
     * pro: the update dialog stays open until one of its buttons is pressed. Restore not
     * succeeded: failure message, then finish after 2 s.
     */
    @Subscribe
    public void che(BillingStateEvent e) {
        if (ShowMeManager.getInstance().isRestoreSuccessful()) {
            if (ShowMeManager.getInstance().isPro()) {
                showRestoreSucceeded();
                runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            } else {
                updateDialog.setVisibility(View.VISIBLE);
            }
        } else {
            showRestoreFailed();
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Disabling the exit animation here covers every finish() call in this class, including the
     * delayed ones.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * When canRestore is false, the manager's queryRestore is used instead of restore. The dialog
     * listeners are set on both paths, so the update dialog works whichever one ran.
     */
    protected void restorePurchases() {
        if (ShowMeManager.getInstance().canRestore()) {
            try {
                ShowMeManager.getInstance().restore();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
                showRestoreFailed();
            }
        } else {
            ShowMeManager.getInstance().queryRestore(RestoreActivity.this);
        }
        cancelButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm sends the user to the pro screen and closes this one.
                ProActivity.launch(RestoreActivity.this);
                finish();
            }
        });
    }

}
