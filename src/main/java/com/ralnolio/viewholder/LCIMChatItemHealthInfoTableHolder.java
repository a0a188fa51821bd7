/*
 * View holder for a chat item announcing a health information table. The isLeft flag, fixed at
 * construction, picks the branch in bindData. For left-side messages it shows a clickable prompt.
 * A tap looks up the user tied to the message's conversation through DoctorAPI and opens the
 * health table screen with that user's object id. Right-side messages get fixed text and no click
 * handling.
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
import com.health.app.leancloud.data.api.DoctorAPI;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.health.app.leancloud.data.manager.APIManager;
import com.ralnolio.message_type.CustomMessage;

import java.util.Map;

import io.reactivex.functions.Consumer;

public class LCIMChatItemHealthInfoTableHolder extends LCIMCommonViewHolder {
    /**
     * Chosen by the creator of the holder; it decides which of the two texts and behaviours
     * bindData applies.
     */
    private boolean isLeft;
    private TextView tvHealthRecord;
    public LCIMChatItemHealthInfoTableHolder(Context context, ViewGroup root, boolean isLeft)
    {
        super(context, root, R.layout.lcim_chat_item_health_info_table_layout);
        this.isLeft  = isLeft;
        // Runs after the super constructor, so itemView has already been inflated from the layout.
        initView();
    }

    private void initView() {
        tvHealthRecord = itemView.findViewById(R.id.tvHealthRecord);
    }



    /**
     * The item is cast to AVIMMessage, so any other object type throws ClassCastException here.
     */
    public void bindData(Object o) {
        final AVIMMessage message = (AVIMMessage)o;
        if(isLeft) {
            tvHealthRecord.setText("该会员更新了他的健康信息表，点击查看>>");
            tvHealthRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Messages that are not CustomMessage ignore the tap.
                    if(message instanceof CustomMessage) {
                        Map<String, Object> attr =  ((CustomMessage)message).getAttrs() ;
                        String objectId ="";
                        objectId = (String)attr.get("memberObjectId");
                        String conversationId  = message.getConversationId();
                        // The user is looked up by conversation id, not by any attribute of the
                        // message.
                        APIManager.getAPI(DoctorAPI.class)
                                .getYjkUser(message.getConversationId())
                                .subscribe(new Consumer<YjkUserBean>() {
                                    @Override
                                    public void accept(YjkUserBean yjkUserBean) throws Exception {
                                        // When no user comes back, nothing is opened.
                                        if (yjkUserBean == null || yjkUserBean.isNull())
                                            return;
                                        Intent intent = new Intent();
                                        // The target screen is named by a string and resolved at
                                        // runtime within the context's package.
                                        intent.setClassName(getContext(), "com.fenvemex.ui.activity.UserHealthInfoTableActivity");
                                        // The screen receives the object id of the user's linked
                                        // account under "objectId".
                                        intent.putExtra("objectId", yjkUserBean._ref__AVUser.getObjectId());
                                        getContext().startActivity(intent);
                                    }
                                });
                    }

                }
            });
        } else {
            // This branch sets no click listener.
            tvHealthRecord.setText("给医生发送了健康信息表更新");
        }

    }

}
