/*
 * Shows ten face-editing tabs and sends taps on them to a FaceEditListener taken from the host
 * activity. prepare names the layout. initView looks up the tabs in the given root, registers this
 * fragment as the one click handler for all of them, and gives every tab the same width based on
 * the screen. onClick then chooses the callback from the id of the tapped view, so each tab's id
 * must match one of its switch cases.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.callbacks.FaceEditListener;
import com.lorrelio.manly_pro.utils.ScreenUtils;

public class FaceFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Assigned only when the attaching context implements FaceEditListener; unlike the other menus
     * in this package, no parent fragment is consulted. onClick calls it without a null check, so
     * a host activity that implements the interface is a precondition.
     */
    private FaceEditListener listener;

    private View faceliftTab;
    private View beardTab;
    private View hairTab;
    private View smoothTab;
    private View teethTab;
    private View pouchTab;
    private View cleanerTab;
    private View hairColorTab;
    private View accessoriesTab;
    private View eyeColorTab;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FaceEditListener){
            listener = (FaceEditListener) context;
        }
    }

    /**
     * The lookups must run before bindClicks and sizeTabs, which use every tab field.
     */
    @Override
    protected void initView(View root) {
        faceliftTab = findView(root, R.id.face_facelift);
        beardTab = findView(root, R.id.face_beard);
        hairTab = findView(root, R.id.face_hair);
        smoothTab = findView(root, R.id.face_smooth);
        teethTab = findView(root, R.id.face_teeth);
        pouchTab = findView(root, R.id.face_pouch);
        cleanerTab = findView(root, R.id.face_cleaner);
        hairColorTab = findView(root, R.id.face_hair_color);
        accessoriesTab = findView(root, R.id.face_accessories);
        eyeColorTab = findView(root, R.id.face_eye_color);
        bindClicks();
        sizeTabs();
    }

    /**
     * Each tab gets the screen width divided by 4.5, truncated. For a width of 1000 that is 222,
     * so the ten tabs together take 2220, more than twice the screen width.
     */
    private void sizeTabs() {
        ViewGroup.LayoutParams faceliftParam = faceliftTab.getLayoutParams();
        faceliftParam.width  = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        faceliftTab.setLayoutParams(faceliftParam);

        ViewGroup.LayoutParams beardParam = beardTab.getLayoutParams();
        beardParam.width  = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        beardTab.setLayoutParams(beardParam);

        ViewGroup.LayoutParams hairParam = hairTab.getLayoutParams();
        hairParam.width  = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        hairTab.setLayoutParams(hairParam);

        ViewGroup.LayoutParams smoothParam = smoothTab.getLayoutParams();
        smoothParam.width  = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        smoothTab.setLayoutParams(smoothParam);

        ViewGroup.LayoutParams teethParam = teethTab.getLayoutParams();
        teethParam.width  = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        teethTab.setLayoutParams(teethParam);

        ViewGroup.LayoutParams pouchParam = pouchTab.getLayoutParams();
        pouchParam.width  = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        pouchTab.setLayoutParams(pouchParam);

        ViewGroup.LayoutParams cleanerParam = cleanerTab.getLayoutParams();
        cleanerParam.width  = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        cleanerTab.setLayoutParams(cleanerParam);

        ViewGroup.LayoutParams hairColorParam = hairColorTab.getLayoutParams();
        hairColorParam.width  = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        hairColorTab.setLayoutParams(hairColorParam);

        ViewGroup.LayoutParams accessoriesParam = accessoriesTab.getLayoutParams();
        accessoriesParam.width  = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        accessoriesTab.setLayoutParams(accessoriesParam);

        ViewGroup.LayoutParams eyeColorParam = eyeColorTab.getLayoutParams();
        eyeColorParam.width  = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        eyeColorTab.setLayoutParams(eyeColorParam);
    }

    /**
     * All ten tabs share this fragment as their listener, so the choice by id happens in onClick
     * rather than in separate handlers.
     */
    private void bindClicks() {
        faceliftTab.setOnClickListener(this);
        beardTab.setOnClickListener(this);
        hairTab.setOnClickListener(this);
        accessoriesTab.setOnClickListener(this);
        smoothTab.setOnClickListener(this);
        teethTab.setOnClickListener(this);
        pouchTab.setOnClickListener(this);
        cleanerTab.setOnClickListener(this);
        hairColorTab.setOnClickListener(this);
        eyeColorTab.setOnClickListener(this);
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_face);
    }

    /**
     * Maps the tapped view's id to exactly one FaceEditListener method; the ids are distinct, so
     * case order does not matter. Only an id with no case reaches default, which does nothing, and
     * each of the ten bound tabs has a case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.face_accessories:
                listener.onAccessoriesClick();
                break;
            case R.id.face_beard:
                listener.onBeardClick();
                break;
            case R.id.face_cleaner:
                listener.onCleanerClick();
                break;
            case R.id.face_eye_color:
                listener.onEyeColorClick();
                break;
            case R.id.face_facelift:
                listener.onFaceliftClick();
                break;
            case R.id.face_hair:
                listener.onHairClick();
                break;
            case R.id.face_hair_color:
                listener.onHairColorClick();
                break;
            case R.id.face_pouch:
                listener.onPouchClick();
                break;
            case R.id.face_smooth:
                listener.onSmoothClick();
                break;
            case R.id.face_teeth:
                listener.onTeethClick();
                break;
            default:
                break;
        }
    }
}
