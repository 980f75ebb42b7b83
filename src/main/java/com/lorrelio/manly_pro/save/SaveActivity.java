/*
 * Shows the result screen after an image has been saved, built as a full-screen preview overlay
 * stacked with a one-row RecyclerView whose single row holds the thumbnail, share buttons, a
 * native ad and a horizontal strip of suggested materials. onCreate counts the save and fires
 * one-time Adjust milestones, may open a rating prompt, wires the overlay and the row, starts the
 * materials request and loads the saved file into the preview. Tapping the thumbnail runs
 * animatePreviewIn, which grows a copy from the thumbnail's rectangle to a fitted rectangle;
 * closePreview reverses it. Suggested materials arrive through RxJava, are mirrored into Realm as
 * CachedMaterial rows and handed to MaterialsAdapter, whose taps open, download or lock each item.
 */
package com.lorrelio.manly_pro.save;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.activity.RateDialogActivity;
import com.lorrelio.manly_pro.home.HomeActivity;
import com.lorrelio.manly_pro.home.HomeExtraActivity;
import com.lorrelio.manly_pro.main.fragment.double_list.adapter.DownloadCallback;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.store.PhotoSelectActivity;
import com.lorrelio.manly_pro.store.StoreActivity;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.CachedMaterial;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.FeedbackPrompter;
import com.lorrelio.manly_pro.utils.FileDownloader;
import com.lorrelio.manly_pro.utils.NativeAdUtils;
import com.lorrelio.manly_pro.utils.PrefsUtils;
import com.lorrelio.manly_pro.utils.RealmManager;
import com.lorrelio.manly_pro.utils.ScreenUtils;
import com.lorrelio.manly_pro.utils.ViewPositionUtils;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;
import com.lorrelio.manly_pro.utils.apimanager.HttpResponse;
import com.lorrelio.manly_pro.utils.apimanager.RESTfulFactory;
import com.lorrelio.manly_pro.utils.data_service.DataService;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;
import com.lorrelio.manly_pro.utils.data_service.MaterialsListInfoEntity;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;
import com.lorrelio.manly_pro.weight.RatioLayout;
import com.lorrelio.manly_pro.widget.TouchHideView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SaveActivity extends AnalyticActivity {

    /**
     * Assigned from the "savefile" extra near the end of onCreate. Every share handler checks it
     * for null and existence first, because the file on disk can be gone by the time a button is
     * tapped.
     */
    private File saveFile;
    private View makeAnotherButton;
    private View instagramButton, facebookButton, whatsappButton, messengerButton;
    private View otherShareButton;
    private View storeButton;
    private View noWatermarkButton;
    private TextView resTitle;
    private TextView resDescription;
    private RecyclerView materialsList;

    /**
     * Created with the activity rather than in the row, so loadSuggestedMaterials can call
     * setItems before materialsList exists; the items show once the row attaches this adapter to
     * materialsList.
     */
    private MaterialsAdapter materialsAdapter = new MaterialsAdapter();

    private RatioLayout ratioLayout;
    private ImageView imageView;
    private RelativeLayout imageLayout;
    private RecyclerView mainList;

    private RelativeLayout previewPage;
    private View previewClose;
    private TouchHideView previewImage;
    private ImageView previewOrigin;
    private View previewBackground;

    protected Toolbar toolbar;
    /**
     * Set when the no-watermark button opens ProActivity. onResume reads it and then clears it, so
     * the congratulation toast can appear at most once per tap, and only if BillingHelper reports
     * ready on that first resume.
     */
    private boolean removeWatermarkPending = false;
    /**
     * Becomes true inside onResponse, once a suggested-materials response has arrived.
     */
    private boolean materialsLoaded = false;

    /**
     * 启动 {@link SaveActivity}
     *
     * @param activity    源Activity
     * @param extraBundle 额外的参数
     * @param saveWay     保存类型
     * @param origin      原始图片的地址
     */
    public static void start(Activity activity, Bundle extraBundle, String saveWay, String origin) {
        // The caller's bundle is filled in place rather than copied, so these two keys overwrite
        // any values already stored under the same names. Any "ratio" entry the caller put in the
        // bundle is read later by the row; without it the layout falls back to 1.0.
        Intent intent = new Intent(activity, SaveActivity.class);
        if (extraBundle == null) {
            extraBundle = new Bundle();
        }
        extraBundle.putString("save_types", saveWay);
        extraBundle.putString("origin", origin);
        intent.putExtras(extraBundle);
        activity.startActivity(intent);
    }

    /**
     * A null view means the toolbar is looked up in the activity's own layout; otherwise it is
     * searched inside the given view. If no toolbar is found the action bar is left untouched.
     * Below Lollipop the elevation is zeroed and a separate shadow view is shown instead; that
     * shadow view is always looked up on the activity, even when a view was passed in.
     */
    protected void setupToolbar(View view) {
        if (view == null) {
            toolbar = findView(R.id.title_toolbar);
        } else {
            toolbar = findViewIn(view, R.id.title_toolbar);
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.actionbar_back);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                getSupportActionBar().setElevation(0);
                findViewById(R.id.view_shadow).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Caches the overlay views and the main list. onCreate calls this before it loads images into
     * previewOrigin and previewImage and before it attaches listeners to them.
     */
    private void bindPreviewViews() {
        previewPage = findView(R.id.preview_page);
        previewClose = findView(R.id.preview_close);
        previewImage = findView(R.id.preview_img);
        previewOrigin = findView(R.id.preview_origin);
        previewBackground = findView(R.id.preview_bg);
        mainList = findView(R.id.myscrollview);
    }

    private void openPreview() {
        animatePreviewIn();
    }

    /**
     * Fades the close button in from 0 to 1 over 100 ms. setListener(null) is needed because a
     * ViewPropertyAnimator keeps its listener for later animations. Without it, the listener left
     * by hidePreviewClose would set the button to GONE as soon as this fade-in ended.
     */
    private void showPreviewClose() {
        previewClose.setAlpha(0f);
        previewClose.setVisibility(View.VISIBLE);
        previewClose.animate().setDuration(100L).setListener(null)
                .alpha(1f).start();
    }

    /**
     * Forces the start state (opaque and visible) so the fade is consistent whatever state the
     * button was in. On end or cancel the button becomes GONE, so it no longer takes clicks.
     */
    private void hidePreviewClose() {
        previewClose.setAlpha(1f);
        previewClose.setVisibility(View.VISIBLE);
        previewClose.animate().setDuration(100L)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        previewClose.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        previewClose.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .alpha(0f).start();
    }

    /**
     * Reverses animatePreviewIn. The full-size preview shrinks back onto the thumbnail while the
     * background fades out, and both finish after 500 ms. This depends on the pivot of 0,0 set in
     * animatePreviewIn: scaling then happens about the top-left corner, so moving x and y to the
     * thumbnail's origin lines the scaled copy up with the thumbnail exactly.
     */
    private void closePreview() {
        hidePreviewClose();

        Point pageOrigin = ViewPositionUtils.getScreenLocation(previewPage);
        Point thumbOrigin = ViewPositionUtils.getScreenLocation(imageView);
        // Converts the thumbnail's screen position into coordinates relative to previewPage. For
        // example, a thumbnail at screen (40, 200) with the page at (0, 80) gives (40, 120).
        thumbOrigin.offset(-pageOrigin.x, -pageOrigin.y);

        float imageWidth = imageView.getWidth();
        float imageHeight = imageView.getHeight();

        float[] rect = ViewPositionUtils.getFitRect(previewPage, imageWidth / imageHeight);
        // Uses the same scale that animatePreviewIn starts from. For a 270 px wide thumbnail and a
        // fitted width of 1080, the preview shrinks to 0.25.
        float scale = imageWidth / rect[2];

        previewBackground.animate()
                .setDuration(500L)
                .alpha(0f)
                .start();

        previewImage.setVisibility(View.VISIBLE);
        previewImage.animate().setDuration(500L)
                .x(thumbOrigin.x).y(thumbOrigin.y)
                .scaleX(scale).scaleY(scale)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    // The real thumbnail is shown again only once the copy has landed on top of
                    // it, so there is no visible jump. The cancel branch does the same, so the
                    // thumbnail is not left invisible if the animation is interrupted.
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        imageView.setVisibility(View.VISIBLE);

                        previewPage.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        imageView.setVisibility(View.VISIBLE);

                        previewPage.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .start();
    }

    /**
     * Sizes previewImage to the rectangle that getFitRect computes for the thumbnail's aspect
     * ratio inside previewPage. As used here, indexes 0 and 1 are the position and indexes 2 and 3
     * are the size. The copy is then placed exactly over the thumbnail, scaled down, and animated
     * to that rectangle at scale 1 over 500 ms. The sizes come from the laid-out thumbnail, which
     * is already on screen because only its click listener calls openPreview.
     */
    private void animatePreviewIn() {
        Point pageOrigin = ViewPositionUtils.getScreenLocation(previewPage);
        Point thumbOrigin = ViewPositionUtils.getScreenLocation(imageView);
        thumbOrigin.offset(-pageOrigin.x, -pageOrigin.y);

        float imageWidth = imageView.getWidth();
        float imageHeight = imageView.getHeight();

        float[] rect = ViewPositionUtils.getFitRect(previewPage, imageWidth / imageHeight);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
        // The view may not carry layout params yet. In that case new RelativeLayout params are
        // created at the fitted size; otherwise the existing params are resized in place.
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(Math.round(rect[2]), Math.round(rect[3]));
        } else {
            lp.width = Math.round(rect[2]);
            lp.height = Math.round(rect[3]);
        }
        previewImage.setLayoutParams(lp);


        // Starting scale so the full-size copy covers the thumbnail. For example, with a 360 px
        // wide thumbnail and a fitted width of 1080, the scale is 360 / 1080 = 0.333; with pivot
        // 0,0 the copy then sits exactly on the thumbnail's top-left corner.
        float scale = imageWidth / rect[2];
        previewImage.setX(thumbOrigin.x);
        previewImage.setY(thumbOrigin.y);
        previewImage.setPivotX(0);
        previewImage.setPivotY(0);
        previewImage.setScaleX(scale);
        previewImage.setScaleY(scale);

        // Start state for the zoom: a transparent background, a visible copy, and the close button
        // hidden until the animation ends. The real thumbnail is made invisible just below, so
        // only the moving copy is seen.
        previewBackground.setAlpha(0f);
        previewImage.setVisibility(View.VISIBLE);
        previewClose.setVisibility(View.GONE);
        previewPage.setVisibility(View.VISIBLE);

        imageView.setVisibility(View.INVISIBLE);

        previewBackground.animate()
                .setDuration(500L)
                .alpha(1f).start();

        previewImage.animate().setDuration(500L)
                .x(rect[0]).y(rect[1])
                .scaleX(1).scaleY(1)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The close button appears only after the zoom has finished or been
                        // cancelled, so closePreview cannot start while the zoom-in is still
                        // running.
                        showPreviewClose();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        showPreviewClose();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_and_share, menu);
        return true;
    }

    /**
     * The up arrow finishes this screen. home_btn goes to HomeExtraActivity through goNext with no
     * material. Every other id is left to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;

            case R.id.home_btn:
                goNext(true, null, null);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        setupToolbar(null);

        // Each creation of this screen adds one to the persisted save count. Each milestone below
        // is sent at most once, guarded by its own boolean pref. For example, going from 4 to 5
        // finds the 2x flag already set and the 5x flag unset, so only the 5x event is sent; at 6
        // nothing is sent.
        PrefsUtils.setSaveCount(PrefsUtils.getSaveCount() + 1);
        if (PrefsUtils.getSaveCount() >= 2) {
            if (!PrefsUtils.getBoolean2("adjust_bingo_save2x", false)) {
                PrefsUtils.putBoolean2("adjust_bingo_save2x", true);
                Adjust.trackEvent(new AdjustEvent("o0hli3"));
            }
        }
        if (PrefsUtils.getSaveCount() >= 5) {
            if (!PrefsUtils.getBoolean2("adjust_bingo_save5x", false)) {
                PrefsUtils.putBoolean2("adjust_bingo_save5x", true);
                Adjust.trackEvent(new AdjustEvent("bw2hvs"));
            }
        }
        if (PrefsUtils.getSaveCount() >= 10) {
            if (!PrefsUtils.getBoolean2("adjust_bingo_save10x", false)) {
                PrefsUtils.putBoolean2("adjust_bingo_save10x", true);
                Adjust.trackEvent(new AdjustEvent("n71rw9"));
            }
        }
        // Prompts for a rating only when FeedbackPrompter reports that no feedback has been given
        // and that a prompt is due.
        if (shouldShowRate()) {
            showRateDialog(this, getIntent().getExtras());
        }

        bindPreviewViews();

        // The "origin" extra from start must be non-null for the same reason: new File(null)
        // throws.
        Picasso.with(this)
                .load(new File(getIntent().getStringExtra("origin")))
                .resize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
                .onlyScaleDown()
                .centerInside()
                .into(previewOrigin);

        // Holding a press on the preview shows the original image (previewOrigin) over the saved
        // one, and releasing hides it again. The isShown checks skip redundant visibility changes
        // while the press continues.
        previewImage.setOnPressListener(new TouchHideView.OnPressListener() {
            @Override
            public void onPress(boolean pressed) {
                if (pressed) {
                    if (!previewOrigin.isShown()) {
                        previewOrigin.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (previewOrigin.isShown()) {
                        previewOrigin.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Any click listener makes the view clickable. The overlay background therefore takes taps
        // itself instead of letting them reach the views behind it while the preview is open.
        previewBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //DO NOTHING
            }
        });

        // Closing runs the reverse zoom in closePreview rather than hiding the page at once.
        previewClose.setOnClickListener(new SingleClickListener(){
            @Override
            public void onSafeClick(View v) {
                closePreview();
            }
        });

        // The whole screen is one row in this RecyclerView, because getItemCount is always 1.
        // imageView and the share buttons are only assigned in
        // onCreateViewHolder. They are therefore null until mainList lays out its row, which
        // happens after onCreate returns.
        mainList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mainList.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflates the one row with parent and false, so it gets RecyclerView layout
                // params without being attached yet. The native ad view inside the row is filled
                // straight away.
                View mainButtons = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_sington_save, parent, false);
                View nativeAd = findViewIn(mainButtons, R.id.native_ad_view);
                NativeAdUtils.showNativeAd(activity, nativeAd);

                imageView = findViewIn(mainButtons, R.id.imageview);
                ratioLayout = findViewIn(mainButtons, R.id.temp_layout);
                imageLayout = findViewIn(mainButtons, R.id.imageview_layout);
                noWatermarkButton = findViewIn(mainButtons, R.id.btn_no_watermark);
                // The watermark button is hidden when BillingHelper reports ready. That is the
                // same condition that unlocks VIP materials in the strip below.
                if (BillingHelper.getInstance().isReady()) {
                    noWatermarkButton.setVisibility(View.GONE);
                }
                makeAnotherButton = findViewIn(mainButtons, R.id.btn_make_another);
                facebookButton = findViewIn(mainButtons, R.id.share_facebook);
                instagramButton = findViewIn(mainButtons, R.id.share_instagram);
                messengerButton = findViewIn(mainButtons, R.id.share_messenge);
                whatsappButton = findViewIn(mainButtons, R.id.share_whatsapp);
                otherShareButton = findViewIn(mainButtons, R.id.share_other);
                storeButton = findViewIn(mainButtons, R.id.save_store_btn);
                resTitle = findViewIn(mainButtons, R.id.save_res_title);
                resDescription = findViewIn(mainButtons, R.id.save_res_discription);

                materialsList = findViewIn(mainButtons, R.id.recyclerview);

                imageView.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        openPreview();
                    }
                });

                // Falls back to a square layout if the caller did not pass "ratio". getExtras() is
                // non-null here when the activity was started through start, which always calls
                // putExtras.
                ratioLayout.setRatio(getIntent().getExtras().getFloat("ratio", 1.0f));

                materialsList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
                materialsList.setAdapter(materialsAdapter);

                // Posted so it runs after the row has been measured. It uses ratioLayout's size
                // when both sides are positive and otherwise falls back to imageLayout's size.
                // Picasso only scales down and keeps the aspect ratio within that box.
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        int width = ratioLayout.getWidth();
                        int height = ratioLayout.getHeight();
                        if(width > 0 && height > 0){
                            Picasso.with(SaveActivity.this).load(saveFile)
                                    .resize(ratioLayout.getWidth(), ratioLayout.getHeight())
                                    .centerInside().onlyScaleDown().into(imageView);
                        }else{
                            Picasso.with(SaveActivity.this).load(saveFile)
                                    .resize(imageLayout.getWidth(), imageLayout.getHeight())
                                    .centerInside().onlyScaleDown().into(imageView);
                        }
                    }
                });

                // Each direct-share button follows the same pattern: check the file, then send an
                // ACTION_SEND intent limited to a single package, with the file URI as
                // EXTRA_STREAM and an image MIME type. If that package is not installed,
                // startActivity throws, and the catch turns this into a "not found" toast instead
                // of a crash.
                instagramButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (saveFile == null || !saveFile.exists()) {
                            showToastMessage(getString(R.string.file_not_exits));
                            return;
                        }
                        try {
                            Intent instagram = new Intent();
                            instagram.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            instagram.setAction(Intent.ACTION_SEND);
                            instagram.setPackage("com.instagram.android");
                            instagram.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saveFile));
                            instagram.setType("image/*");
                            startActivity(instagram);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(R.string.instagram_not_found);
                        }
                    }

                });

                // Same pattern as the button above, aimed at a different package, with its own
                // "not found" message.
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (saveFile == null || !saveFile.exists()) {
                            showToastMessage(getString(R.string.file_not_exits));
                            return;
                        }
                        try {
                            Intent facebook = new Intent();
                            facebook.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            facebook.setAction(Intent.ACTION_SEND);
                            facebook.setPackage("com.facebook.katana");
                            facebook.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saveFile));
                            facebook.setType("image/*");
                            startActivity(facebook);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToastMessage(getString(R.string.facebook_not_found));
                        }
                    }

                });

                // Same pattern again, for a third target package with its own message.
                whatsappButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (saveFile == null || !saveFile.exists()) {
                            showToastMessage(getString(R.string.file_not_exits));
                            return;
                        }
                        try {
                            Intent whatsapp = new Intent();
                            whatsapp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            whatsapp.setAction(Intent.ACTION_SEND);
                            whatsapp.setPackage("com.whatsapp");
                            whatsapp.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saveFile));
                            whatsapp.setType("image/*");
                            startActivity(whatsapp);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToastMessage(getString(R.string.whatsapp_not_found));
                        }
                    }

                });

                // Same pattern for the last fixed target package.
                messengerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (saveFile == null || !saveFile.exists()) {
                            showToastMessage(getString(R.string.file_not_exits));
                            return;
                        }
                        try {
                            Intent messenger = new Intent();
                            messenger.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            messenger.setAction(Intent.ACTION_SEND);
                            messenger.setPackage("com.facebook.orca");
                            messenger.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saveFile));
                            messenger.setType("image/*");
                            startActivity(messenger);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToastMessage(getString(R.string.messenger_not_found));
                        }
                    }

                });

                // Not limited to a package. The system chooser lists every app that accepts the
                // image and handles the case where none does, so this one has no try/catch.
                otherShareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (saveFile == null || !saveFile.exists()) {
                            showToastMessage(getString(R.string.file_not_exits));
                            return;
                        }
                        Intent other = new Intent(Intent.ACTION_SEND);
                        other.setType("image/*");
                        other.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(saveFile));
                        startActivity(Intent.createChooser(other, "other"));
                    }
                });

                // The flag is set before ProActivity starts, so that onResume can show the
                // congratulation message when the user comes back.
                noWatermarkButton.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        getAnalytics().logEvent("remove_watermark");
                        removeWatermarkPending = true;
                        ProActivity.start(activity);
                    }
                });

                // Goes to HomeActivity, because goNext is called with isHome false and no
                // material.
                makeAnotherButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getAnalytics().logEvent("make_another");
                        goNext(false, null, null);
                    }
                });

                storeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getAnalytics().logEvent("saved_store");
                        Intent intent = new Intent(activity, StoreActivity.class);
                        startActivity(intent);
                    }
                });

                // MainHolder only wraps the row. onBindViewHolder is empty because all wiring
                // happens once in onCreateViewHolder, and the single row never needs different
                // data.
                return new MainHolder(mainButtons);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });

        // The request is started before saveFile is assigned. Its results are delivered through
        // the main-thread scheduler, so onResponse runs only after onCreate has returned.
        handleMaterialsState();
        loadSuggestedMaterials();

        // The "savefile" extra is not added by start, so callers must put it in extraBundle. A
        // missing value reaches new File(null), which throws NullPointerException.
        saveFile = new File(getIntent().getStringExtra("savefile"));
        // The preview shows the saved file scaled down to fit the screen. previewOrigin, loaded
        // earlier, holds the original image used by the press-to-compare listener.
        Picasso.with(this)
                .load(saveFile)
                .resize(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight())
                .centerInside().onlyScaleDown().into(previewImage);
    }

    private void handleMaterialsState() {
        if(materialsLoaded){

        }
    }

    /**
     * With a material, opens PhotoSelectActivity carrying the entity under "passedentity" and with
     * FLAG_ACTIVITY_NEW_TASK. Without one, isHome chooses HomeExtraActivity when true and
     * HomeActivity otherwise.
     */
    private void goNext(boolean isHome, MaterialsInfoEntity materialsItem, String type) {
        if (materialsItem != null) {
            Intent intent = new Intent(this, PhotoSelectActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("passedentity", materialsItem);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            if (isHome) HomeExtraActivity.start(activity);
            else HomeActivity.launch(this, 5588);
        }
    }

    /**
     * Runs on every resume, but the flag is cleared right after, so returning to this screen a
     * second time shows nothing. If billing is not ready on the first return, the message is
     * dropped for good.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(BillingHelper.getInstance().isReady() && removeWatermarkPending){
            showToastMessage("Congratulations! You can touch back to editor and save again for your photo without watermark.");
        }
        removeWatermarkPending = false;
    }

    private boolean shouldShowRate() {
        if (!FeedbackPrompter.hasGivenFeedback()
                && FeedbackPrompter.shouldShowRatingPrompt()) {
            return true;
        }
        return false;
    }

    private void showRateDialog(Activity activity, Bundle bundle) {
        RateDialogActivity.show(activity);
    }

    /**
     * Requests suggested materials on the io scheduler and delivers the result on the main thread.
     * An error is printed and its message shown as a toast through runWithToast. onResponse is a
     * plain helper that onNext calls; it is not a subscriber callback.
     */
    private void loadSuggestedMaterials() {
        RESTfulFactory.getInstance().create(DataService.class)
                .getSuggestedMaterials(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpResponse<MaterialsListInfoEntity>>() {
                    @Override
                    public void onNext(HttpResponse<MaterialsListInfoEntity> response) {
                        onResponse(response);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(final Throwable throwable) {
                        ManlyApplication.runWithToast(new ManlyApplication.ToastRunnable() {
                            @Override
                            public void run() {
                                throwable.printStackTrace();
                            }

                            @Override
                            public String toast() {
                                return throwable.getMessage();
                            }
                        });
                    }

                    public void onResponse(HttpResponse<MaterialsListInfoEntity> materialsListInfoEntityHttpResponse) {
                        materialsLoaded = true;

                        // Opens the Realm once before the loop and closes it after. Every entity
                        // in the response is written as a CachedMaterial, including ColorLens
                        // ones, even though those are kept out of the strip.
                        List<MaterialsInfoEntity> list = materialsListInfoEntityHttpResponse.getData().list;
                        List<MaterialsInfoEntity> materials = new ArrayList<>();

                        RealmManager.getInstance().getRealm(activity);
                        for (MaterialsInfoEntity entity : list) {
                            CachedMaterial cached = new CachedMaterial();
                            cached.setUniqueID(entity.uniqueID);
                            if (entity.extraConfig != null) {
                                cached.setExtraConfig(entity.extraConfig);
                            }
                            cached.setIsVip(entity.isVip);
                            cached.setThumbnailUrl(entity.thumbnailUrl);
                            cached.setThumbnailSmallUrl(entity.thumbnailSmallUrl);
                            cached.setOriginalUrl(entity.originalUrl);
                            cached.setType(entity.type);
                            cached.setDataType(entity.dataType);
                            cached.setSubType(entity.subType);
                            cached.setSupportOverlay(entity.supportOverlay);
                            cached.setWidth(entity.width);
                            cached.setHeight(entity.height);
                            cached.setDisPlayName(entity.disPlayName);
                            cached.setDisPlayColor(entity.disPlayColor);
                            cached.setIsEncrypt(entity.isEncrypt);
                            cached.setIsLimitedFree(entity.isLimitedFree);
                            cached.setIsNew(entity.isNew);

                            // keep the favourite flag of an already cached material
                            CachedMaterial oldCache = RealmManager.getInstance().queryFirst(CachedMaterial.class,"uniqueID", entity.uniqueID);
                            if (oldCache != null) {
                                cached.setFavourite(oldCache.isFavourite());
                                // Mirrors the kept flag into the in-memory entity as 1 or 0, so
                                // that toggleFavourite, which flips both copies, starts from
                                // matching values. A cached favourite of true gives 1.
                                entity.isFavourite = oldCache.isFavourite() ? 1 : 0;
                            }
                            RealmManager.getInstance().executeTransaction(cached,null,null);

                            if (!"ColorLens".equals(entity.type)) {
                                materials.add(entity);
                            }
                        }

                        RealmManager.getInstance().close();
                        // Replaces the strip's contents. Only entries whose type is not
                        // "ColorLens" reach it.
                        materialsAdapter.setItems(materials);
                    }
                });
    }

    private class MainHolder extends RecyclerView.ViewHolder {
        public MainHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Backs the horizontal strip of suggested materials. getItem returns null for any position
     * outside the list, including the -1 that getAdapterPosition reports for a holder with no
     * position.
     */
    private class MaterialsAdapter extends RecyclerView.Adapter {
        private final List<MaterialsInfoEntity> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MaterialItemHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public MaterialsInfoEntity getItem(int position) {
            return (position >= 0 && position < items.size()) ? items.get(position) : null;
        }

        /**
         * Clears the list and copies the given entries into it; a null list leaves the strip
         * empty. The refresh goes through runOnUiThread, which runs it at once when already on the
         * main thread and otherwise posts it there.
         */
        public synchronized void setItems(final List<MaterialsInfoEntity> list) {
            items.clear();
            if (list != null) items.addAll(list);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Flips the Realm flag for the row matching uniqueID, then flips the in-memory 0/1 copy,
         * and returns the new state. For example, 0 becomes 1 and the method returns true, which
         * the caller shows as the "liked" toast.
         */
        public boolean toggleFavourite(MaterialsInfoEntity entity) {
            RealmManager.getInstance().getRealm(activity);
            RealmManager.getInstance().toggleFlag(CachedMaterial.class,"uniqueID",entity.uniqueID);
            RealmManager.getInstance().close();

            Log.e("msc", "entity.isFavourite = " + entity.isFavourite);
            entity.isFavourite = entity.isFavourite == 1 ? 0 : 1;
            return entity.isFavourite == 1;
        }

        /**
         * Both listeners capture the holder and look up the entity at click time through
         * getAdapterPosition. They therefore act on whatever item the holder is currently bound
         * to, not on the item it showed when it was created.
         */
        public MaterialItemHolder createItemHolder(ViewGroup parent, int viewType) {
            final MaterialItemHolder holder = new MaterialItemHolder(parent);
            // An item is unlocked when billing is ready or its isVip is 0; a locked item opens
            // ProActivity. When unlocked, the favourite toggles only if the file is fully present
            // (not downloading and on disk); otherwise the tap does nothing. After a toggle the
            // whole strip refreshes so the icon redraws.
            holder.statusIcon.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSafeClick(View v) {
                    MaterialsInfoEntity entity = getItem(holder.getAdapterPosition());
                    if (BillingHelper.getInstance().isReady() || entity.isVip == 0) {
                        if (!FileDownloader.isDownloading(entity.originalUrl) && MaterialsInfoEntity.getFile(holder.itemView.getContext(), entity).exists()) {
                            if (toggleFavourite(entity)) {
                                showToast(R.string.liked);
                            } else {
                                showToast(R.string.unliked);
                            }
                            notifyDataSetChanged();
                        }
                    }else{
                        ProActivity.start(activity);
                    }
                }
            });
            // A locked VIP item opens ProActivity. A tap is ignored while that URL is already
            // downloading. A file already on disk is opened through goNext; otherwise a download
            // starts. The start and finish callbacks refresh the strip on the main thread, so bind
            // shows the progress bar during the download and the favourite icon afterwards.
            holder.thumbnail.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSafeClick(View v) {
                    MaterialsInfoEntity entity = getItem(holder.getAdapterPosition());
                    if(!BillingHelper.getInstance().isReady() && entity.isVip != 0){
                        ProActivity.start(activity);
                        return;
                    }

                    final String originalUrl = entity.originalUrl;
                    if (FileDownloader.isDownloading(originalUrl)) {
                        return;
                    }
                    if (MaterialsInfoEntity.getFile(holder.itemView.getContext(), entity).exists()) {
                        goNext(false, entity, entity.type);
                    } else {
                        FileDownloader.download(originalUrl, new DownloadCallback() {
                            @Override
                            public void onStart() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onProgress(float progress) {
                            }

                            @Override
                            public void onFinished(String path) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }

                }
            });
            return holder;
        }

        /**
         * Gives 16 dp outer margins at both ends of the strip and 1 dp on each side between items,
         * so neighbours end up 2 dp apart. With a single item, position 0 takes the first branch,
         * so it gets 16 dp on the left and 1 dp on the right. The cast holds because the holder
         * inflates its view with the RecyclerView as parent.
         */
        public void bindItem(MaterialItemHolder holder, int position) {
            holder.bind(getItem(position));

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            if(position == 0){
                lp.leftMargin = DensityUtils.dpToPx(16f);
                lp.rightMargin = DensityUtils.dpToPx(1f);
            }else if(position == items.size() - 1){
                lp.leftMargin = DensityUtils.dpToPx(1f);
                lp.rightMargin = DensityUtils.dpToPx(16f);
            }else{
                lp.leftMargin = DensityUtils.dpToPx(1f);
                lp.rightMargin = DensityUtils.dpToPx(1f);
            }
            holder.itemView.setLayoutParams(lp);
        }
    }

    /**
     * Holds the views of one strip item: thumbnail, title label, status icon and download progress
     * bar.
     */
    private class MaterialItemHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        private ImageView statusIcon;
        private ProgressBar progressBar;

        public MaterialItemHolder(ViewGroup parent) {
            super(LayoutInflater.from(SaveActivity.this).inflate(R.layout.item_save_resource, parent, false));
            thumbnail = findViewIn(itemView, R.id.img_save_res);
            title = findViewIn(itemView, R.id.text_save_res);
            statusIcon = findViewIn(itemView, R.id.status_save_res);
            progressBar = findViewIn(itemView, R.id.status_progress);
        }

        /**
         * Loads the thumbnail center-cropped into a square of the configured size. The title is
         * shown only when both the name and the colour are non-empty; INVISIBLE keeps its space so
         * items stay the same height. The status then follows the file: downloaded shows the
         * favourite state read from Realm, downloading shows the spinner, and anything else shows
         * a download or pro icon depending on lock state.
         */
        public void bind(MaterialsInfoEntity item) {

            Picasso.with(activity)
                    .load(item.thumbnailUrl)
                    .resize(AppContext.getDimensionPixelSize(R.dimen.save_store_reycycler_item_size),
                            AppContext.getDimensionPixelSize(R.dimen.save_store_reycycler_item_size))
                    .centerCrop()
                    .into(thumbnail);

            if (!TextUtils.isEmpty(item.disPlayName) && !TextUtils.isEmpty(item.disPlayColor)) {
                title.setText(item.disPlayName);
                title.setBackgroundColor(item.getColor());
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.INVISIBLE);
            }

            if (MaterialsInfoEntity.getFile(itemView.getContext(), item).exists()) {
                progressBar.setVisibility(View.GONE);
                RealmManager.getInstance()
                        .getRealm(activity);
                CachedMaterial entity = RealmManager.getInstance()
                        .queryFirst(CachedMaterial.class, "uniqueID", item.uniqueID);
                // A material with no cached row counts as not favourite. The Realm is opened and
                // closed around this single lookup on every bind.
                boolean isFav = entity != null ? entity.isFavourite() : false;
                RealmManager.getInstance().close();
                if (isFav) {
                    statusIcon.setImageResource(R.drawable.favoritestore_on);
                } else {
                   statusIcon.setImageResource(R.drawable.favoritestore_off);
                }
                statusIcon.setVisibility(View.VISIBLE);

            } else {
                if (FileDownloader.isDownloading(item.originalUrl)) {
                    statusIcon.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (BillingHelper.getInstance().isReady() || item.isVip == 0) {
                        statusIcon.setImageResource(R.drawable.downloadstore_32);
                    } else {
                        statusIcon.setImageResource(R.drawable.icon_pro);
                    }
                    statusIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
