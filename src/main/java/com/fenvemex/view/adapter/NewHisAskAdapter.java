package com.fenvemex.view.adapter;

import android.content.Context;
import android.net.Uri;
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
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMSingleMessageQueryCallback;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.health.app.common.db.UnReadMsgUtil;
import com.fenvemex.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewHisAskAdapter extends RecyclerView.Adapter<NewHisAskAdapter.ViewHolder> implements View.OnClickListener {

    private int posi = 0;
    private Context mContext;
    private List<AVIMConversation> mList ;

    private String groupId;
    private static HashMap<WeakReference<TextView>, UnReadMsgUtil.Builder> views;

    public NewHisAskAdapter(Context context, List<AVIMConversation> conversations, String groupId) {
        mContext = context;
        this.groupId = groupId;
        mList = conversations;
    }

    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_hisask, viewGroup, false);
        view.setOnClickListener(this);
        ViewHolder vh = new ViewHolder(mContext, view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        int num = new UnReadMsgUtil.Builder(AVUser.getCurrentUser().getUsername())
                .tabId("1").groupId(groupId).typeId("3").conversationId(mList.get(position).getConversationId()).build().getNumber();
        if (num == 0) {
            holder.badge.setVisibility(View.GONE);
        } else {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(String.valueOf(num));
        }
        addView(holder.badge, new UnReadMsgUtil.Builder(AVUser.getCurrentUser().getUsername())
                .tabId("1").groupId(groupId).typeId("3").conversationId(mList.get(position).getConversationId())
        );


        if (!holder.head.hasController() || holder.itemView.getTag() != mList.get(position)){
            holder.head.setController(null);
            holder.item_hisask_room.setText("");
            for(int i = 0;i < mList.get(position).getMembers().size();i++){
                if(!mList.get(position).getMembers().get(i).equals(AVUser.getCurrentUser().getUsername())){
                    AVUser.getQuery().whereEqualTo("username",mList.get(position).getMembers().get(i)).findInBackground(new FindCallback<AVUser>() {
                        @Override
                        public void done(List<AVUser> list, AVException e) {
                            if(e == null  && list != null && list.size() > 0){
                                AVQuery<AVObject> query2 = new AVQuery<>("UserInformation");
                                query2.whereEqualTo("userObject", list.get(0));
                                query2.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException e) {
                                        if (e == null && list != null && list.size() > 0 && holder.itemView.getTag() == mList.get(position)) {
                                            String url ;
                                            if(list.get(0).getAVFile("headImage") != null){
                                                url = list.get(0).getAVFile("headImage").getUrl();
                                            }else{
                                                url = "";
                                            }
                                            String thumbUrl = !TextUtils.isEmpty(url) ?
                                                    list.get(0).getAVFile("headImage").getThumbnailUrl(true, 200, 200) : url;
                                            DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(thumbUrl)).build();
                                            holder.head.setController(controller);

                                            holder.item_hisask_room.setText(list.get(0).getString("name"));
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }

        if( mList.get(position).getLastMessageAt() != null){
            holder.item_hisask_time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(mList.get(position).getLastMessageAt()));
        }else{
            holder.item_hisask_time.setText("");
        }
        holder.item_hisask_name.setText("");


          mList.get(position).getLastMessage(new AVIMSingleMessageQueryCallback() {
            @Override
            public void done(AVIMMessage avimMessage, AVIMException e) {
                if (avimMessage != null && holder.itemView.getTag() == mList.get(position)) {
                    AVIMTypedMessage avimTypedMessage = (AVIMTypedMessage)avimMessage;
                    if(avimTypedMessage.getMessageType() == -1){
                        try {
                            JSONObject myJsonObject = new JSONObject(avimTypedMessage.getContent());
                            holder.item_hisask_name.setText(myJsonObject.getString("_lctext"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }else if(avimTypedMessage.getMessageType() == -2){
                        holder.item_hisask_name.setText("图片");
                    }else if(avimTypedMessage.getMessageType() == -3){
                        holder.item_hisask_name.setText("音频");
                    }


                }
            }
        });

        holder.itemView.setTag(mList.get(position));
    }


    /**
     * 内部类，描述item中的项目
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView head;
        public TextView badge;
        public TextView item_hisask_time;
        public TextView item_hisask_room;
        public TextView item_hisask_name;
        public RelativeLayout content;


        public ViewHolder(Context mContext,View convertView) {
            super(convertView);
            head = (SimpleDraweeView)convertView.findViewById(R.id.headpic);
            content = (RelativeLayout) convertView.findViewById(R.id.content);
            badge = (TextView)convertView.findViewById(R.id.tvUnReadNum);
            item_hisask_room = (TextView) convertView.findViewById(R.id.item_hisask_room);
            item_hisask_time = (TextView) convertView.findViewById(R.id.item_hisask_time);
            item_hisask_name = (TextView) convertView.findViewById(R.id.item_hisask_name);
        }
    }

    @Override
    public void onClick(View v) {
        if(mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v,(AVIMConversation) v.getTag());
        }
    }




    @Override
    public int getItemCount() {
        return mList.size();
    }

    //定义一个接口，用于传递事件
    public interface OnRecyclerViewItemClickListener{
        void onItemClick(View view, AVIMConversation conversation);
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
