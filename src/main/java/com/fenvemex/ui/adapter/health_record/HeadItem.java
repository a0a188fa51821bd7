/*
 * Renders the header row of a health record list, showing the member's age, name, gender, relation
 * to the card holder, card level and card number from a YjkUserBean. A link in the row looks the
 * member up again by the conversation id given at construction. It then opens the health info
 * table screen for that member's user account.
 */
package com.fenvemex.ui.adapter.health_record;

import android.view.View;
import android.widget.TextView;

import com.health.app.common.Constant;
import com.health.app.leancloud.data.api.DoctorAPI;
import com.health.app.leancloud.data.bean.YjkUserBean;
import com.health.app.leancloud.data.manager.APIManager;
import com.fenvemex.R;
import com.fenvemex.ui.activity.UserHealthInfoTableActivity;
import com.fenvemex.widget.MyToast;

import io.reactivex.functions.Consumer;

import kale.adapter.item.AdapterItem;

public class HeadItem implements AdapterItem {


    private TextView tvAge;
    private TextView tvName;
    private TextView tvGender;
    private TextView tvRelation;
    private TextView tvLevel;
    private TextView tvNumber;
    private TextView tvCheckHealthInfoTable;
    /**
     * Conversation id supplied by the adapter; the link's lookup uses it rather than the bound
     * bean.
     */
    private String conversationId;


    public HeadItem(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_health_record_head;
    }

    @Override
    public void bindViews(View root) {

        tvAge = (TextView) root.findViewById(R.id.tvAge);
        tvName = (TextView) root.findViewById(R.id.tvName);
        tvGender = (TextView) root.findViewById(R.id.tvGender);
        tvRelation = (TextView) root.findViewById(R.id.tvRelation);
        tvLevel = (TextView) root.findViewById(R.id.tvLevel);
        tvNumber = (TextView) root.findViewById(R.id.tvNumber);
        tvCheckHealthInfoTable = (TextView) root.findViewById(R.id.tvCheckHealthInfoTable);

    }


    @Override
    public void setViews() {
        // The listener is set once per item in setViews and doesn't depend on the bound data,
        // because the lookup goes only by conversationId.
        tvCheckHealthInfoTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                APIManager.getAPI(DoctorAPI.class)
                        .getYjkUser(conversationId)
                        .subscribe(new Consumer<YjkUserBean>() {
                            @Override
                            public void accept(YjkUserBean yjkUserBean) throws Exception {
                                // The table screen is keyed by the object id of the user account
                                // referenced from the fetched member, not by the conversation id.
                                UserHealthInfoTableActivity.start(v.getContext(), yjkUserBean._ref__AVUser.getObjectId());
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Failure only shows a toast and opens nothing.
                                new MyToast(v.getContext()).showinfo("加载失败");
                            }
                        });
            }
        });
    }

    @Override
    public void handleData(Object o, int position) {
        // Data of any other type is ignored, leaving the previous texts in place.
        if (o instanceof YjkUserBean) {
            YjkUserBean bean = ((YjkUserBean) o);
            tvAge.setText(bean.getAge() + "岁");
            tvName.setText(bean.name);
            tvGender.setText(bean.sex);
            // The numeric level is turned into a display name by Constant.VIP; the label prefixes
            // on these lines are fixed text.
            tvLevel.setText("会员卡等级：" + Constant.VIP.getVipName(bean.level));
            tvRelation.setText("与持卡人关系：" + bean.relation);
            tvNumber.setText("卡号：" + bean.memberCardNum);
        }
    }
}
