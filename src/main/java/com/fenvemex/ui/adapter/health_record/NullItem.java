package com.fenvemex.ui.adapter.health_record;

import android.view.View;

import com.fenvemex.R;

import kale.adapter.item.AdapterItem;

/**
 * Item for data of no known type: an empty row of no height.
 */
public class NullItem implements AdapterItem {

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_health_record_null;
    }

    @Override
    public void bindViews(View root) {
    }

    @Override
    public void setViews() {
    }

    @Override
    public void handleData(Object o, int position) {
    }
}
