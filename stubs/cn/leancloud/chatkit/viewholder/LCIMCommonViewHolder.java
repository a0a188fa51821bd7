// Stand-in for LeanCloud ChatKit (cn.leancloud.chatkit.viewholder): a row of the chat list that
// shows one message (bindData gets the AVIMMessage).
package cn.leancloud.chatkit.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class LCIMCommonViewHolder extends RecyclerView.ViewHolder {
    public LCIMCommonViewHolder(Context context, ViewGroup root, int layoutRes) {
        super(LayoutInflater.from(context).inflate(layoutRes, root, false));
    }

    public LCIMCommonViewHolder(View itemView) {
        super(itemView);
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public abstract void bindData(Object o);
}
