/*
 * Shows a row of seven editor tool tabs and passes each tap to an EditorMenuListener. At attach
 * time the listener is taken from the parent fragment first, and otherwise from the host activity.
 * prepare names the layout. initView then looks up the tabs in the root it receives, wires their
 * clicks and sets each tab to a fixed share of the screen width. All seven click handlers share
 * the listener field, and each skips the call when the fragment is not added or no listener was
 * found.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.utils.ScreenUtils;

public class EditorMenuFragment extends BaseFragment {

    /**
     * Seven callbacks, one per tab, each called with no arguments when its tab is tapped.
     */
    public interface EditorMenuListener {
        void openOverlay();

        void openAdjust();

        void openShadow();

        void openBrush();

        void openFocus();

        void openCrop();

        void openRotate();
    }

    /**
     * Stays null when neither the parent fragment nor the context implements EditorMenuListener,
     * and the click handlers check for that case.
     */
    private EditorMenuListener listener;

    private View overlayTab;
    private View adjustTab;
    private View shadowTab;
    private View brushTab;
    private View focusTab;
    private View cropTab;
    private View rotateTab;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked first, so when this menu sits inside a fragment that
        // implements the interface, that fragment receives the clicks even if the activity
        // implements it too.
        if (getParentFragment() instanceof EditorMenuListener) {
            listener = (EditorMenuListener) getParentFragment();
        } else if (context instanceof EditorMenuListener) {
            listener = (EditorMenuListener) context;
        }
    }

    @Override
    public void initView(View root) {
        overlayTab = findView(root, R.id.tab_overlay);
        adjustTab = findView(root, R.id.tab_adjust);
        shadowTab = findView(root, R.id.tab_shadow);
        brushTab = findView(root, R.id.tab_brush);
        focusTab = findView(root, R.id.tab_focus);
        cropTab = findView(root, R.id.tab_crop);
        rotateTab = findView(root, R.id.tab_rotate);
        // bindClicks and sizeTabs both use every tab field, so all seven lookups above must come
        // before them.
        bindClicks();
        // The shadow tab is made visible here, whatever visibility the layout gives it.
        shadowTab.setVisibility(View.VISIBLE);
        sizeTabs();
    }

    /**
     * Gives every tab the screen width divided by 4.5, truncated to an int. With a screen width of
     * 1080 each tab gets 240, so four and a half tab widths span the screen. Each params object is
     * written back with setLayoutParams so the view applies the new width.
     */
    private void sizeTabs() {
        ViewGroup.LayoutParams overlayParam = overlayTab.getLayoutParams();
        overlayParam.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        overlayTab.setLayoutParams(overlayParam);

        ViewGroup.LayoutParams adjustParam = adjustTab.getLayoutParams();
        adjustParam.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        adjustTab.setLayoutParams(adjustParam);

        ViewGroup.LayoutParams shadowParam = shadowTab.getLayoutParams();
        shadowParam.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        shadowTab.setLayoutParams(shadowParam);

        ViewGroup.LayoutParams brushParam = brushTab.getLayoutParams();
        brushParam.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        brushTab.setLayoutParams(brushParam);

        ViewGroup.LayoutParams focusParam = focusTab.getLayoutParams();
        focusParam.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        focusTab.setLayoutParams(focusParam);

        ViewGroup.LayoutParams cropParam = cropTab.getLayoutParams();
        cropParam.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        cropTab.setLayoutParams(cropParam);

        ViewGroup.LayoutParams rotateParam = rotateTab.getLayoutParams();
        rotateParam.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        rotateTab.setLayoutParams(rotateParam);
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_editor);
    }

    private void bindClicks() {
        overlayTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAdded stops taps that arrive after the fragment has left its host, and the
                // null check covers a host that implements no EditorMenuListener.
                if (isAdded() && listener !=null){
                    listener.openOverlay();
                }
            }
        });
        adjustTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && listener !=null){
                    listener.openAdjust();
                }
            }
        });
        shadowTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && listener !=null){
                    listener.openShadow();
                }
            }
        });
        brushTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && listener !=null){
                    listener.openBrush();
                }
            }
        });
        focusTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && listener !=null){
                    listener.openFocus();
                }
            }
        });
        cropTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && listener !=null){
                    listener.openCrop();
                }
            }
        });
        rotateTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && listener !=null){
                    listener.openRotate();
                }
            }
        });
    }
}
