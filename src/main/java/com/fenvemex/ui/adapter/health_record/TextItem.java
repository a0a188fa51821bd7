/*
 * Shows a plain text row, such as a section title, by writing the row's String data into the
 * layout's root view, which is itself the TextView.
 */
package com.fenvemex.ui.adapter.health_record;

import android.view.View;
import android.widget.TextView;

import com.fenvemex.R;

import kale.adapter.item.AdapterItem;

public class TextItem implements AdapterItem {
    TextView tvTitle;

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_health_record_text;
    }

    @Override
    public void bindViews(View root) {
        tvTitle = (TextView) root;
    }


    @Override
    public void setViews() {
    }


    @Override
    public void handleData(Object o, int position) {
        // The cast relies on the adapter routing only String data to this item.
        tvTitle.setText((String) o);
    }
}
