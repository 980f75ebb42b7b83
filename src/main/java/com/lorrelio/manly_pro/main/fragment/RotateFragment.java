/*
 * Connects a rotate button, a flip button and a RotateWheelView to a RotateCallback that owns the
 * rotation angle. The wheel starts at callback.getRotation(). Dragging the wheel sends each new
 * angle through onRotationChanged. The rotate button sets the wheel to the callback's angle plus
 * 90, and flip goes straight to onFlip.
 */
package com.lorrelio.manly_pro.main.fragment;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.widget.RotateWheelView;

public class RotateFragment extends BaseFragment {
    private ImageView rotateButton, flipButton;
    private RotateCallback callback;
    private RotateWheelView rotateWheel;

    private final String TAG = "RotateFragment";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment implementing RotateCallback is preferred; the host context is used
        // only when the parent is not one.
        if (getParentFragment() instanceof RotateCallback) {
            callback = (RotateCallback) getParentFragment();
        } else if (context instanceof RotateCallback) {
            callback = (RotateCallback) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    protected void initView(View view) {
        rotateButton = (ImageView) findView(view, R.id.img_rotate);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sum is not wrapped, so a reported angle of 300 gives 390.
                float angle = callback.getRotation() + 90;
                rotateWheel.setRotate(angle);
            }
        });

        flipButton = (ImageView) findView(view, R.id.img_flip);
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) callback.onFlip();
            }
        });

        // Assigned after the rotate button's listener is installed; that listener reads
        // rotateWheel only when clicked.
        rotateWheel = (RotateWheelView) findView(view, R.id.rotateWheelView);
        // Needs callback already set, so the fragment must be attached under a RotateCallback host
        // before initView runs.
        rotateWheel.setRotate(callback.getRotation());
        rotateWheel.setScrollingListener(new RotateWheelView.OnAngleChangeListener() {
            @Override
            public void onAngleChanged(float angle) {
                if (callback != null) callback.onRotationChanged(angle);
            }
        });
    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_rotate);
    }

    public interface RotateCallback {
        float getRotation();

        void onRotationChanged(float rotation);

        void onFlip();
    }
}
