/*
 * Shows the settings screen and routes row taps to their actions. onCreate binds the rows and
 * makes this activity their shared click listener, and onClick dispatches by view id. It also
 * fills the photo size and version labels, ties the notification switch to its preference and
 * loads a banner ad only when NativeAdUtils.shouldShowAds allows. A SettingChangedEvent reloads
 * the photo size label from preferences, so a size picked elsewhere shows without reopening the
 * screen. Other rows start activities, open links through openUrl or build a feedback mail intent.
 */
package com.lorrelio.manly_pro.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.pro.ProActivity;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.NativeAdUtils;
import com.lorrelio.manly_pro.utils.PackageUtils;
import com.lorrelio.manly_pro.utils.PrefsUtils;
import com.lorrelio.manly_pro.utils.analytic.AnalyticActivity;
import com.squareup.otto.Subscribe;

public class SettingActivity extends AnalyticActivity implements View.OnClickListener {

    View backButton;

    View restoreLayout;

    View plusLayout;

    TextView photoSizeText;

    View photoSizeLayout;

    View gradeLayout;

    View courseLayout;

    View helpLayout;

    View contactLayout;

    View instagramLayout;

    View facebookLayout;

    View twitterLayout;

    View emailLayout;

    View policyLayout;

    TextView versionText;

    SwitchCompat notifySwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView has to come before the findView calls below, which look the views up in
        // this layout.
        setContentView(R.layout.activity_setting);
        backButton =findView(R.id.img_back);
        photoSizeText = findView(R.id.tv_photoSize);
        versionText = findView(R.id.tv_version);
        notifySwitch = findView(R.id.switch_notify);
        restoreLayout = findView(R.id.layout_restore);
        plusLayout = findView(R.id.layout_plus);
        photoSizeLayout = findView(R.id.layout_photoSize);
        gradeLayout = findView(R.id.layout_grade);
        courseLayout = findView(R.id.layout_course);
        helpLayout = findView(R.id.layout_help);
        contactLayout = findView(R.id.layout_contact);
        instagramLayout = findView(R.id.layout_ins);
        facebookLayout = findView(R.id.layout_fb);
        twitterLayout = findView(R.id.layout_twitter);
        emailLayout = findView(R.id.layout_email);
        policyLayout =  findView(R.id.layout_policy);
        // One listener serves all rows and onClick tells them apart by id, so a new row needs both
        // a listener here and a case there.
        backButton.setOnClickListener(this);
        restoreLayout.setOnClickListener(this);
        plusLayout.setOnClickListener(this);
        photoSizeLayout.setOnClickListener(this);
        gradeLayout.setOnClickListener(this);
        courseLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        instagramLayout.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);
        twitterLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        policyLayout.setOnClickListener(this);

        // The switch shows the stored key_setting_notify (off until first set), and each toggle
        // writes it immediately.
        notifySwitch.setChecked(PrefsUtils.getBoolean2("key_setting_notify", false));
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtils.putBoolean2("key_setting_notify" ,isChecked);
            }
        });
        
        // Both labels are filled once here; only the photo size label is refreshed later, through
        // the event handler.
        loadPhotoSizeText();
        loadVersionText();


        AdView adView = (AdView)findViewById(R.id.adView);

        // The listener only logs; a failed load shows a toast in debug mode only and leaves the
        // view visible.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("msc" , "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("msc" , "setting onAdFailedToLoad "+errorCode);
                if(ManlyApplication.isDebugMode()) {
                    showToastMessage("setting onAdFailedToLoad " + errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                Log.e("msc" , "setting onAdOpened");
            }

            @Override
            public void onAdClosed() {
                Log.e("msc" , "setting onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {

            }
        });

        // When ads are not to be shown, the view is hidden and no request is made.
        if(NativeAdUtils.shouldShowAds()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        }else {
            adView.setVisibility(View.GONE);
        }

    }

    /**
     * Maps the stored cap to a label: 3072 is actual size, 2048 medium, 1024 small. Any other
     * value falls back to actual size, like the 3072 default in ImageSaver.getPhotoSize.
     */
    private void loadPhotoSizeText(){
        String size = PrefsUtils.getString3("setting","key_setting_photosize");
        if(size.equals("3072")){
            photoSizeText.setText(AppContext.getString2(R.string.actualsize));
        }else if(size.equals("2048")){
            photoSizeText.setText(AppContext.getString2(R.string.mediussize));
        }else if(size.equals("1024")){
            photoSizeText.setText(AppContext.getString2(R.string.smallsize));
        }else {
            photoSizeText.setText(AppContext.getString2(R.string.actualsize));
        }
    }

    private void loadVersionText(){
        // Shows app name, version name and version code separated by spaces.
        versionText.setText(AppContext.getString2(R.string.app_name)+" "+PackageUtils.getVersionName(AppContext.getAppContext())+" "+PackageUtils.getVersionCode(AppContext.getAppContext()));
    }

    private void openRestore(){
        overridePendingTransition(0,0);
        Intent intent = new Intent(activity,RestoreActivity.class);
        // SINGLE_TOP keeps a repeated tap from stacking a second RestoreActivity on one already at
        // the top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    private void openPlus(){
        ProActivity.start(this);
    }
    /**
     * The label is not updated here; it changes when a SettingChangedEvent arrives.
     */
    private void showPhotoSizeDialog(){
        PhotoSizeDialog dialog = PhotoSizeDialog.create(this);
        
        dialog.show();
    }
    private void openRating(){
        String url = "market://details?id="+ PackageUtils.getPackageName(AppContext.getAppContext());
        openUrl(url);
    }
    private void openCourses(){
        Intent intent = new Intent(activity ,VideoCourseActivity.class);
        startActivity(intent);
    }
    
    private void openHelp(){

    }

    private void openContact(){
        openUrl("https://help.app.example/hc/en-us/categories/115000355573");
    }

    private void openInstagram(){
        openUrl("https://www.instagram.com/exampleapp");
    }

    private void openFacebook(){
        openUrl("https://www.facebook.com/ExampleApp");
    }

    private void openTwitter(){
        openUrl("https://twitter.com/exampleapp");
    }

    private void sendFeedback() {
        // If the package lookup fails, the mail carries an empty version and build 0 rather than
        // being dropped.
        int code = 0;
        String version = "";
        try {
            String packageName = getPackageName();
            version = getPackageManager().getPackageInfo(packageName, 0).versionName;
            code = getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
        }
        // ACTION_SENDTO with a mailto: Uri is answered only by mail apps; NEW_TASK opens the
        // chosen app in its own task.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("mailto:feedback@app.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "suggest");
        intent.putExtra(Intent.EXTRA_TEXT,
        "Hi Dev-Team,\n\n\n\nAndroid version:" + Build.VERSION.RELEASE + "\nDevice:" + Build.BOARD
        + " " + Build.MODEL + "\nVersion:" + version + "\nBuild:" + code + "\n");

        // startActivity throws ActivityNotFoundException when no app handles the intent, so the
        // call is guarded by canResolveIntent.
        if (canResolveIntent(activity, intent)) {
            startActivity(intent);
        }
    }

    private void openPrivacy(){
        openUrl("http://www.app.example/terms_privacy.html");
    }

    /**
     * Any SettingChangedEvent reloads the photo size label, whatever key it names.
     */
    @Subscribe
    public void event(SettingChangedEvent event){
        loadPhotoSizeText();
    }

    @Override
    public void onClick(View v) {
        // Ids without a case are ignored.
        switch (v.getId()){
        case R.id.img_back:
            finish();
            break;
        case R.id.layout_restore:
            openRestore();
            break;
        case R.id.layout_plus:
            openPlus();
            break;
        case R.id.layout_photoSize:
            showPhotoSizeDialog();
            break;
        case R.id.layout_grade:
            openRating();
            break;
        case R.id.layout_course:
            openCourses();
            break;
        case R.id.layout_help:
            openHelp();
            break;
        case R.id.layout_contact:
            openContact();
            break;
        case R.id.layout_ins:
            openInstagram();
            break;
        case R.id.layout_fb:
            openFacebook();
            break;
        case R.id.layout_twitter:

            openTwitter();
            break;
        case R.id.layout_email:
            sendFeedback();
            break;
        case R.id.layout_policy:
            openPrivacy();
            break;
        }
    }
}
