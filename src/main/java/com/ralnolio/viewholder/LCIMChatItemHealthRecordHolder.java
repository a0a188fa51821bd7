/*
 * View holder for a chat item announcing an uploaded medical record. For left-side messages it
 * shows a clickable prompt. A tap on a CustomMessage opens the record info screen with the
 * conversation id and the document id taken from the message attributes. Right-side messages only
 * show fixed text.
 */
package com.ralnolio.viewholder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.leancloud.chatkit.R;
import cn.leancloud.chatkit.viewholder.LCIMCommonViewHolder;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.ralnolio.message_type.CustomMessage;

import java.util.Map;

public class LCIMChatItemHealthRecordHolder extends LCIMCommonViewHolder {
    /**
     * Fixed at construction; selects the branch bindData takes.
     */
    private boolean isLeft;
    private TextView tvHealthRecord;
    public LCIMChatItemHealthRecordHolder(Context context, ViewGroup root, boolean isLeft)
    {
        super(context, root, R.layout.lcim_chat_item_health_record_layout);
        this.isLeft  = isLeft;
        initView();
    }

    private void initView() {
        tvHealthRecord = itemView.findViewById(R.id.tvHealthRecord);
    }



    public void bindData(Object o) {
        // Non-AVIMMessage items throw ClassCastException on this cast.
        final AVIMMessage message = (AVIMMessage)o;
        if(isLeft) {
            tvHealthRecord.setText("该会员上传了一条医疗档案，点击查看>>");
            tvHealthRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Other message types ignore the tap.
                    if(message instanceof CustomMessage) {
                        Map<String, Object> attr =  ((CustomMessage)message).getAttrs() ;
                        // Stays an empty string when the attributes carry no document id, and is
                        // still passed on.
                        String documentObjectId ="";
                        if (attr.containsKey("documentObjectId"))
                            documentObjectId = (String)attr.get("documentObjectId");
                        Intent intent = new Intent();
                        intent.setClassName(getContext(), "com.fenvemex.ui.activity.UserRecordInfoActivity");
                        // The same conversation id is sent under both keys.
                        intent.putExtra("p_cid", message.getConversationId());
                        intent.putExtra("paramConversationId", message.getConversationId());
                        intent.putExtra("documentObjectId", documentObjectId);
                        getContext().startActivity(intent);
                    }

                }
            });
        } else {
            // No click listener is set for right-side items.
            tvHealthRecord.setText("给医生发送了健康档案");
        }

    }

}
