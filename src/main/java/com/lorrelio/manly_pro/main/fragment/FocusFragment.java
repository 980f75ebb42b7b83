/*
 * Lets the user choose a square or circular shape and reports the choice to a ShapeListener taken
 * from the parent fragment or, failing that, the host activity. setupShapeTabs wires both tabs so
 * that each tap selects one tab and deselects the other. Shortly after setup it also forces the
 * circular tab on and reports it, which makes circular the starting shape.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;

public class FocusFragment extends BaseFragment {

    public interface ShapeListener{
        void onSquareSelected();
        void onCircularSelected();
    }

    private ShapeListener listener;

    private View squareTab, circularTab;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof ShapeListener) {
            listener = (ShapeListener) getParentFragment();
        } else if (context instanceof ShapeListener) {
            listener = (ShapeListener) context;
        }
        // In debug builds a missing listener fails here, at attach, rather than at the first tap.
        if (ManlyApplication.isDebugMode() && listener == null) {
            throw new RuntimeException("click listener null");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that the delayed startup task, which can run after detach, finds null and
        // skips the callback.
        listener = null;
        super.onDetach();
    }

    @Override
    protected void initView(View root) {
        setupShapeTabs(root);
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_focus);
    }


    private void setupShapeTabs(final View root) {
        squareTab = findView(root, R.id.tab_square);
        circularTab = findView(root, R.id.tab_circular);
        // force circular selected
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 50 ms after setup on the main thread. Unlike the click handlers it checks
                // listener, because onDetach may have cleared it by then.
                circularTab.setSelected(true);
                squareTab.setSelected(false);
                if (listener != null) {
                    listener.onCircularSelected();
                }
            }
        }, 50L);

        circularTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                circularTab.setSelected(true);
                squareTab.setSelected(false);
                listener.onCircularSelected();
            }
        });
        squareTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                circularTab.setSelected(false);
                squareTab.setSelected(true);
                listener.onSquareSelected();
            }
        });
    }

}
