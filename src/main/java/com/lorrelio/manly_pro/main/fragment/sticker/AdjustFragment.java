/*
 * Shows eight adjustment tabs and reports the one the user picks to a host that implements
 * AdjustCallback. The host is the parent fragment or, failing that, the context passed to
 * onAttach. initView wires every tab to this fragment's single click handler. It then selects the
 * exposure tab and, if a host exists, asks it to show the exposure panel. Each later click selects
 * the matching tab, clears the others and calls the matching show method, so the host owns the
 * panels and this fragment only tracks which tab is selected.
 */
package com.lorrelio.manly_pro.main.fragment.sticker;

import android.content.Context;
import android.view.View;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One listener serves all eight tabs; onClick tells them apart by view id.
 */
public class AdjustFragment extends BaseFragment implements View.OnClickListener{

    private View exposureTab;
    private View contrastTab;
    private View saturationTab;
    private View sharpnessTab;
    private View hueTab;
    private View highlightsTab;
    private View shadowsTab;
    private View vignetteTab;
    /**
     * Set in onAttach; stays null when neither the parent fragment nor the context implements
     * AdjustCallback, and then clicks are ignored and no panel opens at start.
     */
    private AdjustCallback callback;

    /**
     * A click on a known tab triggers exactly one of these methods, matching the tab's id.
     */
    public interface AdjustCallback{
        void showExposurePanel();
        void showContrastPanel();
        void showSaturationPanel();
        void showSharpnessPanel();
        void showHuePanel();
        void showHighlightsPanel();
        void showShadowsPanel();
        void showVignettePanel();

    }

    @Override
    public void prepare() {
        // BaseFragment uses this id as the fragment's layout.
        setLayoutId(R.layout.fragment_adjust);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked first, so it takes precedence over a context that also
        // implements the interface.
        if (getParentFragment() instanceof AdjustCallback) {
            this.callback = (AdjustCallback) getParentFragment();
        } else if (context instanceof AdjustCallback) {
            this.callback = (AdjustCallback) context;
        }
    }

    @Override
    protected void initView(View view) {
        exposureTab = findView(view, R.id.tab_exposure);
        contrastTab = findView(view, R.id.tab_contrast);
        saturationTab = findView(view, R.id.tab_saturation);
        highlightsTab = findView(view, R.id.tab_highlights);
        shadowsTab = findView(view, R.id.tab_shadows);
        vignetteTab = findView(view, R.id.tab_vignette);
        sharpnessTab = findView(view, R.id.tab_sharpness);
        hueTab = findView(view, R.id.tab_hue);

        exposureTab.setOnClickListener(this);
        contrastTab.setOnClickListener(this);
        saturationTab.setOnClickListener(this);
        highlightsTab.setOnClickListener(this);
        shadowsTab.setOnClickListener(this);
        vignetteTab.setOnClickListener(this);
        sharpnessTab.setOnClickListener(this);
        hueTab.setOnClickListener(this);

        // Exposure is the default tool: its tab is marked selected without a click, and the host
        // is told to show its panel only if one was found.
        exposureTab.setSelected(true);
        if (callback != null)
            callback.showExposurePanel();
    }

    @Override
    public void onClick(View v) {

        // Clicks that arrive while the fragment is not added, or with no host, return before any
        // tab state changes, so the current selection stays.
        if (!isAdded() || callback == null)
            return;

        // The list is rebuilt on each click; its order does not matter because every tab is
        // compared against the chosen one.
        List<View> tabs = new ArrayList<>();

        tabs.add(exposureTab);
        tabs.add(contrastTab);
        tabs.add(saturationTab);
        tabs.add(highlightsTab);
        tabs.add(shadowsTab);
        tabs.add(vignetteTab);
        tabs.add(sharpnessTab);
        tabs.add(hueTab);

        View selectedTab = null;
        switch (v.getId()){
            case R.id.tab_exposure:
                selectedTab = exposureTab;
                callback.showExposurePanel();
                break;
            case R.id.tab_contrast:
                selectedTab = contrastTab;
                callback.showContrastPanel();
                break;
            case R.id.tab_saturation:
                selectedTab = saturationTab;
                callback.showSaturationPanel();
                break;
            case R.id.tab_highlights:
                selectedTab = highlightsTab;
                callback.showHighlightsPanel();
                break;
            case R.id.tab_shadows:
                selectedTab = shadowsTab;
                callback.showShadowsPanel();
                break;
            case R.id.tab_vignette:
                selectedTab = vignetteTab;
                callback.showVignettePanel();
                break;
            case R.id.tab_sharpness:
                selectedTab = sharpnessTab;
                callback.showSharpnessPanel();
                break;
            case R.id.tab_hue:
                selectedTab = hueTab;
                callback.showHuePanel();
                break;
            // An unknown id leaves selectedTab null, so the loop below deselects every tab.
            default:break;
        }

        // For a known id exactly one tab ends selected; for example, tapping contrast right after
        // start selects contrastTab and clears exposureTab, which initView had selected.
        for (View tabView : tabs) {
            if(tabView.equals(selectedTab))
                tabView.setSelected(true);
            else
                tabView.setSelected(false);
        }
    }
}
