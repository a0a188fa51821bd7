// Stand-in for kale.adapter.item.AdapterItem of the "CommonAdapter" library (kale), which no
// registry here serves: one kind of row of a CommonRcvAdapter.
package kale.adapter.item;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.View;

public interface AdapterItem<T> {

    /**
     * The row's layout; 0 gives an empty row.
     */
    @LayoutRes
    int getLayoutResId();

    /**
     * Called once with the inflated row, to look up its views.
     */
    void bindViews(@NonNull View root);

    /**
     * Called once after bindViews, for the settings that do not depend on the data.
     */
    void setViews();

    /**
     * Called on every bind with the row's data.
     */
    void handleData(T t, int position);
}
