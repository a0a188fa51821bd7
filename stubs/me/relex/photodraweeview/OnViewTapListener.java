// Stand-in for me.relex.photodraweeview.OnViewTapListener of the PhotoDraweeView library, which no
// registry here serves.
package me.relex.photodraweeview;

import android.view.View;

public interface OnViewTapListener {

    /**
     * A single tap on the view at (x, y) in view coordinates.
     */
    void onViewTap(View view, float x, float y);
}
