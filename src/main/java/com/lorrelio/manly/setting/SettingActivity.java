/*
 * Settings screen that routes taps on each row to small helper methods through one onClick switch
 * on the view id. Most helpers open a URL or start another activity. onCreate binds every row and
 * makes this activity their shared listener. It also saves the notification switch to ModelFlags
 * on each change and fills the photo size and version labels. The photo size label is read again
 * from ModelFlags whenever a PhotoSizeChangedEvent arrives.
 */
package com.lorrelio.manly.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorrelio.base.utils.AppInfoUtils;
import com.lorrelio.base.utils.ViewInflater;
import com.lorrelio.manly.R;
import com.lorrelio.manly.pro.ProActivity;
import com.lorrelio.manly.utils.ModelFlags;
import com.lorrelio.manly.utils.analytic.AnalyticActivity;
import com.squareup.otto.Subscribe;

public class SettingActivity extends AnalyticActivity implements View.OnClickListener {
    View backButton;
    TextView photoSizeText;
    TextView versionText;
    SwitchCompat notifySwitch;
    View restoreLayout;
    View plusLayout;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        backButton = findView(R.id.img_back);
        photoSizeText = (TextView) findView(R.id.tv_photoSize);
        versionText = (TextView) findView(R.id.tv_version);
        notifySwitch = (SwitchCompat) findView(R.id.switch_notify);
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
        policyLayout = findView(R.id.layout_policy);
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
        // Each toggle writes the new checked value under "key_setting_notify"; nothing else on
        // this screen reads that flag.
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ModelFlags.putBoolean("key_setting_notify", isChecked);
            }
        });
        refreshPhotoSizeText();
        showVersion();
    }

    /**
     * Maps the stored size string to a label: "3072" gives the actual-size text, "1024" the small
     * text, and any other string the medium text. For example, a stored "2048" falls through to
     * the medium label.
     */
    private void refreshPhotoSizeText() {
        String size= ModelFlags.getString("setting","key_setting_photosize");
        if(size.equals("3072")){
            photoSizeText.setText(ViewInflater.getString(R.string.actualsize));
        }else if(size.equals("1024")){
            photoSizeText.setText(ViewInflater.getString(R.string.smallsize));
        }else {
            photoSizeText.setText(ViewInflater.getString(R.string.mediussize));
        }
    }

    /**
     * The label is the app name, version name and version code separated by spaces; version name
     * 1.2 with code 12 gives the app name followed by " 1.2 12".
     */
    private void showVersion() {
        versionText.setText(ViewInflater.getString(R.string.app_name)
                + " " + AppInfoUtils.getVersionName(ViewInflater.getContext())
                + " " + AppInfoUtils.getVersionCode(ViewInflater.getContext()));
    }

    private void openRestore() {
        overridePendingTransition(0, 0);
        Intent intent = new Intent(activity, RestoreActivity.class);
        // SINGLE_TOP keeps a second restore screen from stacking when one is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openPro() {
        ProActivity.launch(this);
    }

    private void showPhotoSizeDialog() {
        PhotoSizeDialog.create(this).show();
    }

    /**
     * Opens this app's store listing through a market: URI built from the package name.
     */
    private void rateApp() {
        openUrl("market://details?id=" + AppInfoUtils.getPackageName(ViewInflater.getContext()));
    }

    private void openCourse() {
        startActivity(new Intent(activity, VideoCourseActivity.class));
    }

    private void openHelp() {
    }

    private void openContact() {
        openUrl("https://helpdesk.example/hc/en-us/categories/115000355573");
    }

    private void openInstagram() {
        openUrl("https://www.instagram.com/exampleapp");
    }

    private void openFacebook() {
        openUrl("https://www.facebook.com/ExampleApp");
    }

    private void openTwitter() {
        openUrl("https://twitter.com/exampleapp");
    }

    /**
     * Any failure in the version lookup is swallowed, leaving an empty version and build 0 in the
     * message body.
     */
    private void sendEmail() {
        String version = "";
        int versionCode = 0;
        try {
            String pkName = this.getPackageName();
            version = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
            versionCode = this.getPackageManager().getPackageInfo(pkName, 0).versionCode;
        } catch (Exception e) {
        }
        // ACTION_SENDTO with a mailto URI addresses email apps. The body prefills the OS release,
        // board, model and app version for the report.
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        email.setData(Uri.parse("mailto:feedback@mail.example"));
        email.putExtra(Intent.EXTRA_SUBJECT, "suggest");
        String content = "Hi Sample Dev-Team,\n\n\n\n"
                + "Android version:" + Build.VERSION.RELEASE + "\n"
                + "Device:" + Build.BOARD + " " + Build.MODEL + "\n"
                + "Version:" + version + "\n"
                + "Build:" + versionCode + "\n";
        email.putExtra(Intent.EXTRA_TEXT, content);
        // Sending is guarded by isIntentAvailable, and when it returns false the tap does nothing.
        if (isIntentAvailable(activity, email)) {
            startActivity(email);
        }
    }

    private void openPolicy() {
        openUrl("http://www.legal.example/terms_privacy.html");
    }

    /**
     * Re-reads the stored size on each photo size change so the label matches the new setting.
     */
    @Subscribe
    public void event(PhotoSizeChangedEvent event) {
        refreshPhotoSizeText();
    }

    /**
     * Each of the 13 views registered in onCreate has a matching case here. The notification
     * switch has its own listener and does not come through this method.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.layout_contact:
                openContact();
                break;
            case R.id.layout_course:
                openCourse();
                break;
            case R.id.layout_email:
                sendEmail();
                break;
            case R.id.layout_fb:
                openFacebook();
                break;
            case R.id.layout_grade:
                rateApp();
                break;
            case R.id.layout_help:
                openHelp();
                break;
            case R.id.layout_ins:
                openInstagram();
                break;
            case R.id.layout_photoSize:
                showPhotoSizeDialog();
                break;
            case R.id.layout_plus:
                openPro();
                break;
            case R.id.layout_policy:
                openPolicy();
                break;
            case R.id.layout_restore:
                openRestore();
                break;
            case R.id.layout_twitter:
                openTwitter();
                break;
        }
    }
}
