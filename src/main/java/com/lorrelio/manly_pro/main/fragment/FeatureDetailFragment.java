/*
 * Drives a two-level picker for facial feature edits: four category tabs (face, eye, nose, mouth),
 * each with its own panel of option labels. Tapping a tab or a label notifies a LayerActions
 * listener taken from the host activity. One onClick handles every tap. It first greys all fifteen
 * labels and unmarks the tab held in selectedTab, then shows the panel, highlights the chosen
 * label, fires the matching callback and marks the owning tab again. Label taps also log a named
 * event through an EventLogger, while tab taps log nothing. initView must run before any click,
 * because it sets selectedTab.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.callbacks.LayerActions;
import com.lorrelio.manly_pro.utils.analytic.EventLogger;

public class FeatureDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set only when the host activity implements LayerActions; onClick calls it without checking,
     * so the host has to implement the interface.
     */
    private LayerActions listener;

    /**
     * Each tab is a LinearLayout whose child 0 carries the selected state and whose child 1 is a
     * TextView that is recoloured on selection. Both initView and onClick depend on that child
     * order.
     */
    private LinearLayout faceTab;
    private LinearLayout eyeTab;
    private LinearLayout noseTab;
    private LinearLayout mouthTab;

    /**
     * Always refers to the tab currently shown as selected, so onClick can unmark it without
     * searching. It starts as the face tab.
     */
    private LinearLayout selectedTab;

    /**
     * After any tab tap only one of these four panels is visible. faceLayout is held as a plain
     * View, while the other three are cast to LinearLayout.
     */
    private View faceLayout;
    private LinearLayout noseLayout;
    private LinearLayout eyeLayout;
    private LinearLayout mouthLayout;

    /**
     * Option labels: three for face, five for nose, four for eye and three for mouth, each a click
     * target handled in onClick.
     */
    private TextView smileLabel;
    private TextView jawLabel;
    private TextView widthLabel;
    private TextView bridgeLabel;
    private TextView bottomLabel;
    private TextView noseSizeLabel;
    private TextView tipLabel;
    private TextView positionLabel;
    private TextView eyeSizeLabel;
    private TextView eyeHeightLabel;
    private TextView eyeLocationLabel;
    private TextView eyeRotateLabel;
    private TextView mouthSizeLabel;
    private TextView mouthWidthLabel;
    private TextView mouthHeightLabel;

    /**
     * Used only for the label cases in onClick; tab cases never log.
     */
    private EventLogger analytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built from the attaching context on every attach, before and regardless of the
        // LayerActions check.
        analytics = EventLogger.create2(context);
        // Only the activity is checked here; a parent fragment that implements LayerActions is not
        // used.
        if (context instanceof LayerActions){
            listener = (LayerActions) context;
        }
    }

    @Override
    protected void initView(View root) {
        // These casts require the ids in fragment_facelift to be LinearLayouts for tabs and panels
        // and TextViews for labels; any other view type throws ClassCastException at lookup.
        faceTab = (LinearLayout) findView(root, R.id.face_face);
        eyeTab = (LinearLayout) findView(root, R.id.face_eye);
        noseTab = (LinearLayout) findView(root, R.id.face_nose);
        mouthTab = (LinearLayout) findView(root, R.id.face_mouth);

        faceLayout = findView(root, R.id.layout_face);
        noseLayout = (LinearLayout) findView(root, R.id.layout_nose);
        eyeLayout = (LinearLayout) findView(root, R.id.layout_eye);
        mouthLayout = (LinearLayout) findView(root, R.id.layout_mouth);

        smileLabel = (TextView) findView(root, R.id.tv_face_smile);
        jawLabel = (TextView) findView(root, R.id.tv_face_jaw);
        widthLabel = (TextView) findView(root, R.id.tv_face_width);

        bridgeLabel = (TextView) findView(root, R.id.tv_nose_bridge);
        bottomLabel = (TextView) findView(root, R.id.tv_nose_bottom);
        noseSizeLabel = (TextView) findView(root, R.id.tv_nose_size);
        tipLabel = (TextView) findView(root, R.id.tv_nose_tip);
        positionLabel = (TextView) findView(root, R.id.tv_nose_position);

        eyeSizeLabel = (TextView) findView(root, R.id.tv_eye_size);
        eyeHeightLabel = (TextView) findView(root, R.id.tv_eye_height);
        eyeLocationLabel = (TextView) findView(root, R.id.tv_eye_location);
        eyeRotateLabel = (TextView) findView(root, R.id.tv_eye_rotate);

        mouthSizeLabel = (TextView) findView(root, R.id.tv_mouth_size);
        mouthWidthLabel = (TextView) findView(root, R.id.tv_mouth_width);
        mouthHeightLabel = (TextView) findView(root, R.id.tv_mouth_height);

        // default
        faceTab.getChildAt(0).setSelected(true);
        ((TextView)faceTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
        // The starting state matches what a face tab tap does to the tab itself: icon selected,
        // text in the highlight colour and selectedTab pointing at it. No callback fires and no
        // label is highlighted until the first tap.
        selectedTab = faceTab;

        // Clicks are bound last, so no tap can arrive before selectedTab is set; onClick uses
        // selectedTab first.
        bindLabelClicks();
    }

    /**
     * Every label and all four tabs get this fragment as their listener, so a single switch in
     * onClick covers all nineteen views.
     */
    private void bindLabelClicks() {
        smileLabel.setOnClickListener(this);
        jawLabel.setOnClickListener(this);
        widthLabel.setOnClickListener(this);

        bridgeLabel.setOnClickListener(this);
        bottomLabel.setOnClickListener(this);
        positionLabel.setOnClickListener(this);
        noseSizeLabel.setOnClickListener(this);
        tipLabel.setOnClickListener(this);

        eyeSizeLabel.setOnClickListener(this);
        eyeHeightLabel.setOnClickListener(this);
        eyeLocationLabel.setOnClickListener(this);
        eyeRotateLabel.setOnClickListener(this);

        mouthSizeLabel.setOnClickListener(this);
        mouthWidthLabel.setOnClickListener(this);
        mouthHeightLabel.setOnClickListener(this);
        
        faceTab.setOnClickListener(this);
        eyeTab.setOnClickListener(this);
        noseTab.setOnClickListener(this);
        mouthTab.setOnClickListener(this);
    }

    /**
     * Only names the layout; the view lookups wait for initView.
     */
    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_facelift);
    }

    /**
     * For example, with the eye tab selected, tapping the nose tab greys all labels and unmarks
     * the eye tab. It then shows only noseLayout, highlights bridgeLabel, calls onNoseTabClick and
     * marks the nose tab, leaving selectedTab equal to noseTab.
     */
    @Override
    public void onClick(View v) {
        // Clearing every label first means at most one label is highlighted after any tap, without
        // tracking which one was lit before.
        resetLabelColors();
        // The previous tab is unmarked before the switch, so every case can re-mark its own tab
        // the same way, even when it is the tab that was just unmarked.
        selectedTab.getChildAt(0).setSelected(false);
        ((TextView)selectedTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_3f3f3f));
        switch (v.getId()) {
            case R.id.face_eye:
                // Tab cases set all four panel visibilities explicitly, so the result does not
                // depend on which panel was showing before.
                faceLayout.setVisibility(View.GONE);
                noseLayout.setVisibility(View.GONE);
                eyeLayout.setVisibility(View.VISIBLE);
                mouthLayout.setVisibility(View.GONE);
                // Besides onEyeTabClick, the eye tab calls onEyeSizeClick, the same callback as the eye size
                // label it highlights.
                listener.onEyeTabClick();
                // With this highlight and call, an eye tab tap ends like a tap on the eye size
                // label, except that no analytics event is logged.
                eyeSizeLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onEyeSizeClick();
                eyeTab.getChildAt(0).setSelected(true);
                ((TextView)eyeTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = eyeTab;
                break;
            case R.id.face_face:
                faceLayout.setVisibility(View.VISIBLE);
                noseLayout.setVisibility(View.GONE);
                eyeLayout.setVisibility(View.GONE);
                mouthLayout.setVisibility(View.GONE);
                // The face tab highlights the smile label but calls onFaceShapeTabClick, not the onSmileClick
                // used by the smile label itself.
                smileLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onFaceShapeTabClick();
                faceTab.getChildAt(0).setSelected(true);
                ((TextView)faceTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = faceTab;
                break;
            case R.id.face_mouth:
                faceLayout.setVisibility(View.GONE);
                noseLayout.setVisibility(View.GONE);
                eyeLayout.setVisibility(View.GONE);
                mouthLayout.setVisibility(View.VISIBLE);
                mouthSizeLabel.setTextColor(Color.parseColor("#009eff"));
                // The mouth tab calls onMouthTabClick, while the mouth size label it highlights
                // calls onMouthSizeClick.
                listener.onMouthTabClick();
                mouthTab.getChildAt(0).setSelected(true);
                ((TextView)mouthTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = mouthTab;
                break;
            case R.id.face_nose:
                faceLayout.setVisibility(View.GONE);
                noseLayout.setVisibility(View.VISIBLE);
                eyeLayout.setVisibility(View.GONE);
                mouthLayout.setVisibility(View.GONE);
                bridgeLabel.setTextColor(Color.parseColor("#009eff"));
                // The nose tab calls onNoseTabClick, while the bridge label it highlights calls
                // onNoseBridgeClick.
                listener.onNoseTabClick();
                noseTab.getChildAt(0).setSelected(true);
                ((TextView)noseTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = noseTab;
                break;
            // Label cases leave panel visibility unchanged. Each one logs its event, highlights
            // its own label, calls its own callback and re-marks the tab that owns the label.
            case R.id.tv_eye_height:
                // Event names are fixed strings passed to the logger as they stand; changing one
                // changes what analytics records.
                analytics.logEvent("edit_eyes_Hight");
                eyeHeightLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onEyeHeightClick();
                eyeTab.getChildAt(0).setSelected(true);
                ((TextView)eyeTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = eyeTab;
                break;
            case R.id.tv_eye_location:
                analytics.logEvent("edit_eyes_Distance");
                eyeLocationLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onEyeLocationClick();
                eyeTab.getChildAt(0).setSelected(true);
                ((TextView)eyeTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = eyeTab;
                break;
            case R.id.tv_eye_rotate:
                analytics.logEvent("edit_eyes_Tilt");
                eyeRotateLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onEyeRotateClick();
                eyeTab.getChildAt(0).setSelected(true);
                ((TextView)eyeTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = eyeTab;
                break;
            case R.id.tv_eye_size:
                analytics.logEvent("edit_eyes_Size");
                eyeSizeLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onEyeSizeClick();
                eyeTab.getChildAt(0).setSelected(true);
                ((TextView)eyeTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = eyeTab;
                break;
            // Face labels re-mark faceTab, and eye, mouth and nose labels re-mark their own tabs
            // in the same way. This keeps selectedTab on the tab whose panel holds the tapped
            // label.
            case R.id.tv_face_jaw:
                analytics.logEvent("edit_face_jaw");
                jawLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onJawClick();
                faceTab.getChildAt(0).setSelected(true);
                ((TextView)faceTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = faceTab;
                break;
            case R.id.tv_face_smile:
                analytics.logEvent("edit_face_smile");
                smileLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onSmileClick();
                faceTab.getChildAt(0).setSelected(true);
                ((TextView)faceTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = faceTab;
                break;
            case R.id.tv_face_width:
                analytics.logEvent("edit_face_width");
                widthLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onFaceWidthClick();
                faceTab.getChildAt(0).setSelected(true);
                ((TextView)faceTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = faceTab;
                break;
            case R.id.tv_mouth_height:
                analytics.logEvent("edit_mouth_Height");
                mouthHeightLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onMouthHeightClick();
                mouthTab.getChildAt(0).setSelected(true);
                ((TextView)mouthTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = mouthTab;
                break;
            case R.id.tv_mouth_size:
                analytics.logEvent("edit_mouth_Size");
                mouthSizeLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onMouthSizeClick();
                mouthTab.getChildAt(0).setSelected(true);
                ((TextView)mouthTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = mouthTab;
                break;
            case R.id.tv_mouth_width:
                analytics.logEvent("edit_mouth_Width");
                mouthWidthLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onMouthWidthClick();
                mouthTab.getChildAt(0).setSelected(true);
                ((TextView)mouthTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = mouthTab;
                break;
            case R.id.tv_nose_bottom:
                analytics.logEvent("edit_nose_Width");
                bottomLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onNoseBottomClick();
                noseTab.getChildAt(0).setSelected(true);
                ((TextView)noseTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = noseTab;
                break;
            case R.id.tv_nose_bridge:
                analytics.logEvent("edit_nose_Narrow");
                bridgeLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onNoseBridgeClick();
                noseTab.getChildAt(0).setSelected(true);
                ((TextView)noseTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = noseTab;
                break;
            case R.id.tv_nose_position:
                analytics.logEvent("edit_nose_Hight");
                positionLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onNosePositionClick();
                noseTab.getChildAt(0).setSelected(true);
                ((TextView)noseTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = noseTab;
                break;
            case R.id.tv_nose_size:
                analytics.logEvent("edit_nose_Size");
                noseSizeLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onNoseSizeClick();
                noseTab.getChildAt(0).setSelected(true);
                ((TextView)noseTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = noseTab;
                break;
            case R.id.tv_nose_tip:
                analytics.logEvent("edit_nose_Lift");
                tipLabel.setTextColor(Color.parseColor("#009eff"));
                listener.onNoseTipClick();
                noseTab.getChildAt(0).setSelected(true);
                ((TextView)noseTab.getChildAt(1)).setTextColor(getResources().getColor(R.color.color_0089ff));
                selectedTab = noseTab;
                break;
            // Reached only by an id without a case; none of the nineteen bound views has such an
            // id.
            default:
                break;
        }
    }

    /**
     * Returns all fifteen labels to the unselected grey. onClick relies on this covering every
     * label so that no earlier highlight lingers. A new label therefore needs an entry here, a
     * binding in bindLabelClicks and a case in onClick.
     */
    private void resetLabelColors() {
        smileLabel.setTextColor(Color.parseColor("#9b9b9b"));
        jawLabel.setTextColor(Color.parseColor("#9b9b9b"));
        widthLabel.setTextColor(Color.parseColor("#9b9b9b"));

        bridgeLabel.setTextColor(Color.parseColor("#9b9b9b"));
        bottomLabel.setTextColor(Color.parseColor("#9b9b9b"));
        noseSizeLabel.setTextColor(Color.parseColor("#9b9b9b"));
        tipLabel.setTextColor(Color.parseColor("#9b9b9b"));
        positionLabel.setTextColor(Color.parseColor("#9b9b9b"));

        eyeSizeLabel.setTextColor(Color.parseColor("#9b9b9b"));
        eyeHeightLabel.setTextColor(Color.parseColor("#9b9b9b"));
        eyeLocationLabel.setTextColor(Color.parseColor("#9b9b9b"));
        eyeRotateLabel.setTextColor(Color.parseColor("#9b9b9b"));

        mouthSizeLabel.setTextColor(Color.parseColor("#9b9b9b"));
        mouthWidthLabel.setTextColor(Color.parseColor("#9b9b9b"));
        mouthHeightLabel.setTextColor(Color.parseColor("#9b9b9b"));
    }
}
