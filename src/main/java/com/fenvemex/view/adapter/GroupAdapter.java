package com.fenvemex.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.health.app.common.db.UnReadMsgUtil;
import com.health.app.leancloud.data.bean.ConsultationBean;
import com.fenvemex.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> implements View.OnClickListener {

    private ArrayList<ConsultationBean> consultationBeans;
    private Context ct;
    private DraweeController controller;
    private static HashMap<WeakReference<TextView>, UnReadMsgUtil.Builder> views;

    public GroupAdapter(Activity activity, ArrayList<ConsultationBean> consultationBeans) {
        this.consultationBeans = consultationBeans;
        ct  = activity;
    }

    public void setConsultationBeans(ArrayList<ConsultationBean> consultationBeans) {
        this.consultationBeans = consultationBeans;
        notifyDataSetChanged();
    }

    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.activity_group_item, viewGroup, false);
        view.setOnClickListener(this);
        ViewHolder vh = new ViewHolder(ct, view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final ConsultationBean bean = consultationBeans.get(position);
        viewHolder.mName.setText(bean.name);
        viewHolder.mTime.setText(bean.time);
        viewHolder.mDesc.setText("");
        int num = new UnReadMsgUtil.Builder(AVUser.getCurrentUser().getUsername())
                .tabId("1").groupId(bean.groupId).typeId("1").conversationId(bean.conversationId).build().getNumber();
        if (num == 0) {
            viewHolder.badge.setVisibility(View.GONE);
        } else {
            viewHolder.badge.setVisibility(View.VISIBLE);
            viewHolder.badge.setText(String.valueOf(num));
        }
        addView(viewHolder.badge, new UnReadMsgUtil.Builder(AVUser.getCurrentUser().getUsername())
                .tabId("1").groupId(bean.groupId).typeId("1").conversationId(bean.conversationId)
        );
        viewHolder.mImg.setImageURI(bean.userPicUrl);
        viewHolder.itemView.setTag(consultationBeans.get(position));
        if( !TextUtils.isEmpty(bean.from) ) {
            AVUser.getQuery().whereEqualTo("username",bean.from).findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(final List<AVUser> list, AVException e) {
                    if( list == null || list.size() == 0 ){
                        return ;
                    }
                    final AVQuery<AVObject> query2 = new AVQuery<AVObject>("UserInformation");
                    query2.whereEqualTo("userObject",list.get(0));
                    query2.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> avObjects, AVException e) {
                            if( viewHolder.itemView.getTag() != bean ){
                                return ;
                            }
                            if( e == null && avObjects.size() > 0 ){
                                viewHolder.mDesc.setText( avObjects.get(0).getString("name") + "： " + bean.text  );
                            }else{
                                //查询用户信息出错或没有结果时改查医生信息
                                final AVQuery<AVObject> query3 = new AVQuery<AVObject>("DoctorInformation");
                                query3.whereEqualTo("userObject",list.get(0));
                                query3.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> avObjects, AVException e) {
                                        if( e == null ){
                                            if( avObjects.size() == 0 || viewHolder.itemView.getTag() != bean ){
                                                return ;
                                            }
                                            viewHolder.mDesc.setText( avObjects.get(0).getString("displayName")  + "： " + bean.text );
                                        }
                                    }
                                });
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * 内部类，描述item中的项目
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mName;
        public TextView mTime;
        public TextView mDesc;
        public SimpleDraweeView mImg;
        public TextView badge;
        public String text;
        public RelativeLayout mContent;

        public ViewHolder(Context ct, View view) {
            super(view);
            mName = (TextView)view.findViewById(R.id.group_name);
            mTime = (TextView)view.findViewById(R.id.group_time);
            mDesc = (TextView)view.findViewById(R.id.group_content);
            mImg  = (SimpleDraweeView)view.findViewById(R.id.group_img);
            mContent = (RelativeLayout)view.findViewById(R.id.content);
            badge = (TextView)view.findViewById(R.id.tvUnReadNum);
        }
    }

    @Override
    public void onClick(View v) {
        if(mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v,(ConsultationBean) v.getTag());
        }
    }

    @Override
    public int getItemCount() {
        return consultationBeans.size();
    }

    //定义一个接口，用于传递事件
    public interface OnRecyclerViewItemClickListener{
        void onItemClick(View view,ConsultationBean bean);
    }

    private void addView(TextView textView, UnReadMsgUtil.Builder builder) {
        if( views == null ) {
            views = new HashMap<>();
        }
        Iterator<WeakReference<TextView>> it = views.keySet().iterator();
        while ( it.hasNext() ) {
            TextView old = it.next().get();
            if ( old == null || old == textView ) {
                it.remove();
            }
        }
        WeakReference<TextView> wr = new WeakReference<TextView>(textView);
        views.put(wr, builder);
    }
    public void updateUnread() {
        if ( views == null || views.size() == 0 ) {
            return;
        }
        for ( WeakReference<TextView> v: views.keySet() ) {
            TextView badgeView = v.get();
            if ( badgeView != null ) {
                UnReadMsgUtil.Builder b = views.get(v);
                int num = b.build().getNumber();
                if (num == 0) {
                    badgeView.setVisibility(View.GONE);
                } else {
                    badgeView.setVisibility(View.VISIBLE);
                    badgeView.setText(String.valueOf(num));
                }
            }
        }
    }
}
