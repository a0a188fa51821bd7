/*
 * Feeds a mixed list to a RecyclerView, choosing each row's item class from the runtime type of
 * its data object. getItemType turns an object into a type key, and createItem builds the matching
 * AdapterItem for that key, passing the stored conversation id to the header and record rows.
 */
package com.fenvemex.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.health.app.leancloud.data.bean.HealthRecordBean;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.fenvemex.ui.adapter.health_record.HeadItem;
import com.fenvemex.ui.adapter.health_record.NullItem;
import com.fenvemex.ui.adapter.health_record.RecordItem;
import com.fenvemex.ui.adapter.health_record.TextItem;

import java.util.ArrayList;

import kale.adapter.CommonRcvAdapter;
import kale.adapter.item.AdapterItem;

public class UserHealthRecordAdapter extends CommonRcvAdapter<Object> {

    public UserHealthRecordAdapter(@Nullable ArrayList<Object> data) {
        super(data);
    }

    /**
     * Handed to HeadItem and RecordItem when they are built. setConversationId therefore has to be
     * called before rows are created; items made earlier keep the value they were given.
     */
    private String conversationId;

    @NonNull
    @Override
    public AdapterItem createItem(String type) {
        AdapterItem item;
        // Keys match those returned by getItemType; any other key, such as "-", gets a NullItem.
        switch (type) {
            case "1":
                item = new HeadItem(conversationId);
                break;
            case "2":
                item = new TextItem();
                break;
            case "3":
                item = new RecordItem(conversationId);
                break;
            default:
                item = new NullItem();
                break;
        }
        return item;
    }

    @Override
    public String getItemType(Object data) {
        // Objects matching none of the checks, null included, keep "-" and so render as NullItem.
        // For example, a String entry becomes "2" and is shown by TextItem.
        String type = "-";
        if (data instanceof YjkUserBean) {
            type = "1";
        }
        if (data instanceof String) {
            type = "2";
        }
        if (data instanceof HealthRecordBean) {
            type = "3";
        }

        return type;
    }


    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }
}
