/*
 * Stand-in for com.yarolegovich.discretescrollview.transform.ScaleTransformer (DiscreteScrollView
 * library, not served): scales an item down linearly with its distance from the centre, to the
 * minimum scale one item width away. Written from the calls of PoseSelectFragment only.
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer {

    private float minScale = 0.8f;

    /**
     * position: the item's distance from the centre in item widths (0 = centred).
     */
    public void transformItem(View item, float position) {
        float closeness = 1f - Math.min(1f, Math.abs(position));
        float scale = minScale + (1f - minScale) * closeness;
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        private final ScaleTransformer transformer = new ScaleTransformer();

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public ScaleTransformer build() {
            return transformer;
        }
    }
}
