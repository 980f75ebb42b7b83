/*
 * Shows a rating prompt as a dialog activity that slides in from the bottom, either general or
 * featuring a material's thumbnail. The static show and showForMaterial entry points set the
 * shared fromMaterial flag, record the show time, log a "comment" event and launch without a
 * window transition. onCreate then reads the optional material, binds views and listeners, sets
 * the title and slides the content in. Both buttons slide the dialog out, which finishes the
 * activity.
 */
package com.lorrelio.manly_pro.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.filter.imageloader.ImageLoader;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.PrefsUtils;
import com.lorrelio.manly_pro.utils.ScreenUtils;
import com.lorrelio.manly_pro.utils.analytic.EventLogger;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;

import java.util.List;

public class RateDialogActivity extends BaseActivity {

    int pendingCount = 0;
    private View contentLayout;
    private View defaultContent, materialContent;
    private TextView rateButton, closeButton;
    private ImageView materialImage, zanImage;
    private TextView titleText;
    private boolean animating;
    /**
     * Null when launched through show. showForMaterial sets it from the "extra_material"
     * parcelable, and it decides which content block bindViews shows.
     */
    private MaterialsInfoEntity material;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate2);
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                material = getIntent().getExtras().getParcelable("extra_material");
            }
        }
        bindViews();
        setupListeners();
        updateTitle();
        animateIn();
    }

    private void dismiss() {
        animateOut();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private static int collapsedHeight = 280;
    private static int expandedHeight = 440;

    /**
     * Only the close and rate buttons can end the dialog.
     */
    @Override
    public void onBackPressed() {
        // back press does not close the dialog
    }

    public enum RateType {
        INVALID(-1),
        FROM_EDIT(0),
        FROM_COLLAGE(1),
        FROM_POSTER(2),
        HAS_STICKER(3),
        HAS_FILTER(4),
        FROM_PIN(5);

        final int nativeInt;

        RateType(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    /**
     * Starts as INVALID. updateTitle sets a title only for the five types with a case, so INVALID
     * and FROM_PIN leave the layout's own text.
     */
    private RateType rateType = RateType.INVALID;

    /**
     * A null activity does nothing. A non-null bundle is copied into the intent extras, and the
     * zero transition keeps the launch instant before the slide-in starts.
     */
    private static void launch(Activity activity, Bundle bundle) {
        if (activity != null) {
            Intent intent = new Intent(activity, RateDialogActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Static, so it carries the last entry point into the new activity and is shared by all
     * instances. It decides whether close counts a refusal and which flag a successful rating
     * sets.
     */
    public static boolean fromMaterial = false;

    public static void show(Activity activity) {
        fromMaterial = false;
        PrefsUtils.setFeedbackLastShowTime(System.currentTimeMillis());
        EventLogger.create2(activity).logEvent("comment");
        launch(activity, null);
    }

    public static void showForMaterial(Activity activity, MaterialsInfoEntity entity) {
        fromMaterial = true;
        PrefsUtils.setFeedbackLastShowTime(System.currentTimeMillis());
        EventLogger.create2(activity).logEvent("comment");

        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_material", entity);

        launch(activity, bundle);
    }

    /**
     * Animates a factor from 1 to 0 over 300 ms, placing the content at factor times screen
     * height. On a 1920-pixel screen a value of 0.5 puts it 960 pixels down, and the end listener
     * pins it at 0.
     */
    private void animateIn() {
        // The animating flag blocks overlapping animations, so a dismiss during the slide-in is
        // dropped rather than queued.
        if (!animating) {
            this.animating = true;
            // Set before the animator starts so the content does not first appear at its layout
            // position.
            contentLayout.setTranslationY(ScreenUtils.getScreenHeight());
            ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    contentLayout.setTranslationY(0);
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float factor = (float) animation.getAnimatedValue();
                    float tY = factor * ScreenUtils.getScreenHeight();
                    contentLayout.setTranslationY(tY);
                }
            });
            animator.start();
        }
    }

    /**
     * Mirror of animateIn, running from 0 to 1; finish runs only when the slide-out ends.
     */
    private void animateOut() {
        if (!animating) {
            this.animating = true;
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    finish();
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float factor = (float) animation.getAnimatedValue();
                    float tY = factor * ScreenUtils.getScreenHeight();
                    contentLayout.setTranslationY(tY);
                }
            });
            animator.start();
        }
    }

    private void bindViews() {
        contentLayout = findViewById(R.id.layout_content);
        defaultContent = findViewById(R.id.layout_content1);
        materialContent = findViewById(R.id.layout_content2);
        rateButton = (TextView) findViewById(R.id.btn_go);
        closeButton = (TextView) findViewById(R.id.btn_close);
        titleText = (TextView) findViewById(R.id.text1);
        updateTitle();
        materialImage = (ImageView) findViewById(R.id.img_material);
        zanImage = (ImageView) findViewById(R.id.img_zan);

        // Without a material the general block shows with the rate_rate_now2 label. With one, its
        // own block shows with the other label and its thumbnail.
        if (material == null) {
            rateButton.setText(R.string.rate_rate_now2);
            defaultContent.setVisibility(View.VISIBLE);
            materialContent.setVisibility(View.GONE);
        } else {
            rateButton.setText(R.string.rate_rate_now);
            defaultContent.setVisibility(View.GONE);
            materialContent.setVisibility(View.VISIBLE);
            ImageLoader.getInstance(this).load(material.thumbnailUrl).into(materialImage);
        }

    }

    private void setupListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusals are counted only for the general prompt; for example, a stored count of
                // 2 becomes 3 in the "setting" preferences.
                if (!fromMaterial) {
                    AppContext.getPrefs("setting").edit()
                            .putInt("key_feedback_count_notnow", AppContext.getPrefs("setting").getInt("key_feedback_count_notnow", 0) + 1)
                            .apply();
                }
                dismiss();
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss follows whether or not the store could be opened.
                openGooglePlay();
                dismiss();
            }
        });

    }

    private void updateTitle() {
        if (titleText != null) {
            switch (rateType) {
                case FROM_EDIT:
                    titleText.setText(R.string.rate2_from_edit);
                    break;
                case FROM_COLLAGE:
                    titleText.setText(R.string.rate2_from_collage);
                    break;
                case FROM_POSTER:
                    titleText.setText(R.string.rate2_from_poster);
                    break;
                case HAS_STICKER:
                    titleText.setText(R.string.rate2_has_sticker);
                    break;
                case HAS_FILTER:
                    titleText.setText(R.string.rate2_has_filter);
                    break;
            }
        }
    }

    private void openGooglePlay() {
        final String str = "market://details?id=" + getPackageName();

        Uri uri = Uri.parse(str);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        List<ResolveInfo> lists = getPackageManager().queryIntentActivities(intent, 0);
        if (lists != null) {
            boolean googlePlayListValid = false;
            for (int i = 0; i < lists.size(); i++) {
                ResolveInfo resolveInfo = lists.get(i);
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.equalsIgnoreCase("com.android.vending")) {
                    intent.setPackage(packageName);
                    googlePlayListValid = true;
                    break;
                }
            }
            // The done flag is written only if startActivity returned without throwing:
            // key_has_feedback_guide_once for the material prompt, key_has_feedback_once
            // otherwise.
            if (googlePlayListValid) {
                try {
                    startActivity(intent);

                    if (fromMaterial)
                        AppContext.getPrefs("setting").edit().putBoolean("key_has_feedback_guide_once", true).apply();
                    else
                        AppContext.getPrefs("setting").edit().putBoolean("key_has_feedback_once", true).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RateDialogActivity.this, getString(R.string.err_no_googleplay), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached when the store is not among the handlers; the same toast also covers a
                // launch exception and a null handler list.
                Toast.makeText(RateDialogActivity.this, getString(R.string.err_no_googleplay), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(RateDialogActivity.this, getString(R.string.err_no_googleplay), Toast.LENGTH_SHORT).show();
        }
    }
}
