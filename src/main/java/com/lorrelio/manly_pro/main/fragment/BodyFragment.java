/*
 * Shows the row of body tools (chest, abs, tattoo, slim, muscles, polishing, height, skin) and
 * forwards each tap to the host's EditorActions. initView finds the item views, routes their
 * clicks to this fragment's onClick, sets each item's width from the screen width and hides the
 * muscles item's second child. onResume hides that child again whenever the screen comes back.
 * Taps also record a number in selectedIndex, and the first muscles tap is sent once as an Adjust
 * event, guarded by a stored preference flag.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.main.callbacks.EditorActions;
import com.lorrelio.manly_pro.utils.PrefsUtils;
import com.lorrelio.manly_pro.utils.ScreenUtils;
import com.lorrelio.manly_pro.utils.showme.BillingHelper;

public class BodyFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Number of the last tapped item, set in onClick; it stays 0 until an item is tapped.
     */
    private int selectedIndex = 0;
    private int unusedIndex = 0;
    /**
     * Set only when the host activity implements EditorActions; onClick calls through it, so the
     * host has to implement it.
     */
    private EditorActions listener;
    private View chestView;
    private View absView;
    private View tattooView;
    private View slimView;
    private RelativeLayout musclesView;
    private View heightView;
    private View skinView;
    private View polishingView;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EditorActions) {
            listener = (EditorActions) context;
        }

    }

    @Override
    public void initView(View root) {
        chestView = findView(root, R.id.body_chest);
        absView = findView(root, R.id.body_abs);
        tattooView = findView(root, R.id.body_tattoo);
        slimView = findView(root, R.id.body_slim);
        musclesView = (RelativeLayout) findView(root, R.id.body_muscles);
        polishingView = findView(root, R.id.body_polishing_augment);
        heightView = findView(root, R.id.body_height);
        skinView = findView(root, R.id.body_skin);
        bindClicks();
        //提亮
        polishingView.setVisibility(View.VISIBLE);
        // Both billing branches hide the second child of the muscles item, so it is hidden in
        // either billing state.
        if (BillingHelper.getInstance().isReady()) {
            musclesView.getChildAt(1).setVisibility(View.GONE);
        } else {
            musclesView.getChildAt(1).setVisibility(View.GONE);
        }
        resizeItems();

    }

    /**
     * Gives every item a width of screen width / 4.5, so about four and a half items fit across.
     * On a 1080 px wide screen each item is (int) (1080 / 4.5) = 240 px, and the cast truncates
     * any fraction.
     */
    private void resizeItems() {
        ViewGroup.LayoutParams params = chestView.getLayoutParams();
        params.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        chestView.setLayoutParams(params);

        params = absView.getLayoutParams();
        params.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        absView.setLayoutParams(params);

        params = tattooView.getLayoutParams();
        params.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        tattooView.setLayoutParams(params);

        params = slimView.getLayoutParams();
        params.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        slimView.setLayoutParams(params);

        params = musclesView.getLayoutParams();
        params.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        musclesView.setLayoutParams(params);

        params = heightView.getLayoutParams();
        params.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        heightView.setLayoutParams(params);

        params = skinView.getLayoutParams();
        params.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        skinView.setLayoutParams(params);


        params = polishingView.getLayoutParams();
        params.width = (int) (ScreenUtils.getScreenWidth() / 4.5f);
        polishingView.setLayoutParams(params);
    }


    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_body);
    }

    private void bindClicks() {
        chestView.setOnClickListener(this);
        absView.setOnClickListener(this);
        tattooView.setOnClickListener(this);
        slimView.setOnClickListener(this);
        musclesView.setOnClickListener(this);
        polishingView.setOnClickListener(this);
        heightView.setOnClickListener(this);
        skinView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.body_chest:
                listener.onChestClick();
                selectedIndex = 1;
                break;
            case R.id.body_abs:
                listener.onAbsClick();
                selectedIndex = 2;
                break;
            case R.id.body_tattoo:
                listener.onTattooClick();
                selectedIndex = 3;
                break;
            case R.id.body_slim:
                listener.onSlimClick();
                selectedIndex = 4;
                break;
            case R.id.body_muscles:
                //统计肌肉键点击
                if (!PrefsUtils.getBoolean2("adjust_bingo_muscle", false)) {
                    // The flag is written before the event is sent, so the event goes out only on
                    // the first muscles tap while the stored flag stays true.
                    PrefsUtils.putBoolean2("adjust_bingo_muscle", true);
                    AdjustEvent event = new AdjustEvent("YOUR_EVENT_TOKEN");
                    Adjust.trackEvent(event);
                }
                listener.onMusclesClick();
                selectedIndex = 5;
                break;
            case R.id.body_polishing_augment:
                listener.onPolishingClick();
                selectedIndex = 5;
                break;

            case R.id.body_height:
                listener.onHeightClick();
                selectedIndex = 6;
                break;
            case R.id.body_skin:
                listener.onSkinClick();
                selectedIndex = 7;
                break;
        }
    }


    /**
     * Applies the hidden state of the muscles child again on every resume; the null check skips it
     * when initView has not run yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (musclesView != null) {
            if (BillingHelper.getInstance().isReady()) {
                musclesView.getChildAt(1).setVisibility(View.GONE);
            } else {
                musclesView.getChildAt(1).setVisibility(View.GONE);
            }
        }
    }

}
