/*
 * Offers three brush modes, paint, pixel and blur, each as an EraserView with an add action and a
 * delete action. Each action is forwarded to a host implementing BrushCallback, found as in
 * onAttach and dropped in onDetach. Any action in one view first resets the other two views, then
 * reports its mode with isAdd true for add and false for delete. initView ends by triggering a
 * click on the paint view's delete control, so the screen starts from that state.
 */
package com.lorrelio.manly_pro.main.fragment.sticker;

import android.content.Context;
import android.view.View;

import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.widget.EraserView;

public class BrushFragment extends BaseFragment  {

    private EraserView paintEraser, blurEraser, pixelEraser;
    /**
     * Resolved in onAttach from the parent fragment first, then the context; cleared in onDetach.
     */
    private BrushCallback callback;
    public interface BrushCallback{
        void onPaintChanged(boolean isAdd);
        void onPixelChanged(boolean isAdd);
        void onBlurChanged(boolean isAdd);

    }

    @Override
    public void prepare() {
        setLayoutId(R.layout.fragment_brush);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof BrushCallback) {
            this.callback = (BrushCallback) getParentFragment();
        } else if (context instanceof BrushCallback) {
            this.callback = (BrushCallback) context;
        }

        // In debug mode a missing host fails at attach time instead of on the first tap.
        if (ManlyApplication.isDebugMode() && callback == null) {
            throw new RuntimeException("click listener null");
        }
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach so the detached fragment keeps no reference to its host.
        callback = null;
        super.onDetach();
    }

    @Override
    protected void initView(View view) {
        paintEraser = (EraserView) view.findViewById(R.id.eraser_paint);
        // setContent receives this mode's brush icon, the shared eraser icon and the mode's label.
        paintEraser.setContent(R.drawable.brush_off, R.drawable.eraser_off, AppContext.getString2(R.string.paint));

        pixelEraser = (EraserView) view.findViewById(R.id.eraser_pixel);
        pixelEraser.setContent(R.drawable.brushpixe_off, R.drawable.eraser_off, AppContext.getString2(R.string.pixel));

        blurEraser = (EraserView) view.findViewById(R.id.eraser_blur);
        blurEraser.setContent(R.drawable.brushblur_off, R.drawable.eraser_off, AppContext.getString2(R.string.blur));

        // Both actions reset the blur and pixel views before notifying the host, so the other two
        // views are reset whenever paint is used.
        paintEraser.setOnEraserClickListener(new EraserView.EraserClickListener() {
            @Override
            public void onDeleteClick() {
                blurEraser.reset();
                pixelEraser.reset();
                callback.onPaintChanged(false);
            }

            @Override
            public void onAddClick() {
                blurEraser.reset();
                pixelEraser.reset();
                callback.onPaintChanged(true);
            }
        });

        blurEraser.setOnEraserClickListener(new EraserView.EraserClickListener() {
            @Override
            public void onDeleteClick() {
                pixelEraser.reset();
                paintEraser.reset();
                callback.onBlurChanged(false);
            }

            @Override
            public void onAddClick() {
                pixelEraser.reset();
                paintEraser.reset();
                callback.onBlurChanged(true);
            }
        });

        pixelEraser.setOnEraserClickListener(new EraserView.EraserClickListener() {
            @Override
            public void onDeleteClick() {
                blurEraser.reset();
                paintEraser.reset();
                callback.onPixelChanged(false);
            }

            @Override
            public void onAddClick() {
                blurEraser.reset();
                paintEraser.reset();
                callback.onPixelChanged(true);
            }
        });

        // Triggers the click on the paint view's delete child, going through whatever EraserView
        // attached to it rather than calling callback directly.
        paintEraser.findViewById(R.id.eraser_delete).performClick();
    }



}
