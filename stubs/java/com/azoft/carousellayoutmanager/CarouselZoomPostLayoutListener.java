/*
 * Stand-in for the com.azoft.carousellayoutmanager library (CarouselZoomPostLayoutListener),
 * written from the app's calls only.
 *
 * Does: shrinks the items beside the centre through View scaleX/scaleY (1 in the centre, 2/3 one
 * item away, 1/2 two items away...), scaled about the view's own centre.
 * Doesn't: move, fade or reorder the side items.
 */
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener {

    public CarouselZoomPostLayoutListener() {
    }

    /**
     * Called by CarouselLayoutManager after laying out a child.
     *
     * @param itemPositionToCenterDiff distance of the child from the centre, in item widths
     */
    void transformChild(View child, float itemPositionToCenterDiff) {
        float scale = 1f / (1f + 0.5f * Math.abs(itemPositionToCenterDiff));
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
