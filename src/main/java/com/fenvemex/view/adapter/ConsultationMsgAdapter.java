/*
 * Feeds a ListView with one row per AVObject, showing its title, its summary and a timestamp. Rows
 * are inflated once and then recycled. Each row keeps its three TextViews in a ViewHolder stored
 * as the view tag, so a bind only sets text.
 */
package com.fenvemex.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.fenvemex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a member's DiagnosticRecord summaries: title, summary and the date of the last change.
 */
public class ConsultationMsgAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The list is held by reference, not copied. getCount reads its size, so it must not be null,
     * and any change to it needs notifyDataSetChanged to show.
     */
    private List<AVObject> mList;

    public ConsultationMsgAdapter(Context context, List<AVObject> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated and looked up once; a recycled row brings its holder in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            // With attachToRoot false the ListView attaches the row itself, but the parent still
            // supplies the layout params.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_consultation_msg, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.item_msg_title);
            holder.summary = (TextView) convertView.findViewById(R.id.item_msg_summary);
            holder.date = (TextView) convertView.findViewById(R.id.item_msg_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AVObject record = mList.get(position);
        holder.title.setText(record.getString("title"));
        holder.summary.setText(record.getString("summary"));
        // Falls back to createdAt for an object that has no updatedAt; if both are null the date
        // is left blank.
        Date date = record.getUpdatedAt() != null ? record.getUpdatedAt() : record.getCreatedAt();
        // Formatted as year-month-day followed by 24-hour hours and minutes.
        holder.date.setText(date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date));
        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView summary;
        TextView date;
    }
}
