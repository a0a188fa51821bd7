/*
 * Renders one health record row with its date, title, department and description. Tapping its
 * click area opens UserRecordInfoActivity for that record, passing along the conversation id the
 * adapter gave at construction.
 */
package com.fenvemex.ui.adapter.health_record;

import android.view.View;
import android.widget.TextView;

import com.health.app.leancloud.data.bean.HealthRecordBean;
import com.fenvemex.R;
import com.fenvemex.ui.activity.UserRecordInfoActivity;

import java.text.SimpleDateFormat;

import kale.adapter.item.AdapterItem;

public class RecordItem implements AdapterItem {
    private TextView tvDate;
    private TextView tvTitle;
    private TextView tvOffice;
    private TextView tvRecordDescriptionContent;
    private View vClickView;
    private String conversationId;

    public RecordItem(String conversationId) {
        this.conversationId = conversationId;

    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_health_record_record;
    }

    @Override
    public void bindViews(View root) {
        tvDate = (TextView) root.findViewById(R.id.tvDate);
        tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        tvOffice = (TextView) root.findViewById(R.id.tvOffice);
        tvRecordDescriptionContent = (TextView) root.findViewById(R.id.tvRecordDescriptionContent);
        vClickView = root.findViewById(R.id.vClickView);
    }

    @Override
    public void setViews() {
    }


    @Override
    public void handleData(Object o, int position) {
        // The click listener is set here rather than in setViews because the row is reused for
        // other records. It must capture the bean bound now, b, so that a tap opens the record
        // actually shown.
        if (o instanceof HealthRecordBean) {
            final HealthRecordBean b = (HealthRecordBean) o;
            // Formatted as year-month-day, with month and day zero-padded to two digits.
            tvDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(b.date));
            tvTitle.setText(b.title);
            tvOffice.setText(b.department);
            tvRecordDescriptionContent.setText(b.describe);
            vClickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserRecordInfoActivity.start(v.getContext(), conversationId, b.objectId);
                }
            });
        }
    }
}
