package com.fenvemex.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.fenvemex.R;

import java.util.List;

public class DepartmentAdapter extends RecyclerView.Adapter<DepartmentAdapter.ViewHolder> implements View.OnClickListener {

    public List<AVObject> datas = null;
    private AVObject mChoosed;

    public DepartmentAdapter(List<AVObject> datas) {
        this.datas = datas;
        mChoosed = new AVObject();
        mChoosed.setObjectId("0");
    }


    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.activity_department_item, viewGroup, false);
        view.setOnClickListener(this);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        viewHolder.mName.setText(datas.get(position).getString("name"));
        viewHolder.itemView.setTag(datas.get(position));
        if( datas.get(position).getObjectId().equals(mChoosed.getObjectId()) ){
            viewHolder.mChecked.setVisibility(View.VISIBLE);
        }else{
            viewHolder.mChecked.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 内部类，描述item中的项目
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mName;
        public ImageView mChecked;

        public ViewHolder(View view) {
            super(view);
            mName = (TextView)view.findViewById(R.id.department_name);
            mChecked = (ImageView)view.findViewById(R.id.checked);
        }
    }

    @Override
    public void onClick(View v) {
        if(mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v,(AVObject) v.getTag());
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    //定义一个接口，用于传递事件
    public interface OnRecyclerViewItemClickListener{
        void onItemClick(View view,AVObject object);
    }

    public void setChoose(AVObject data) {
        mChoosed = data;
    }
}
