package com.fenvemex.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenvemex.R;

import java.util.List;

public class NewsAdapter extends BaseAdapter {
    private Context mContext;
    private List<AVObject> mList;

    public NewsAdapter(Context context,List<AVObject> mNewsData) {
        mContext = context;
        mList = mNewsData;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_news,null);
            holder.item_news_img = (SimpleDraweeView)convertView.findViewById(R.id.item_news_img);
            holder.item_news_title = (TextView)convertView.findViewById(R.id.item_news_title);
            holder.item_news_desc = (TextView)convertView.findViewById(R.id.item_news_desc);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        holder.item_news_img.setImageURI(Uri.parse(mList.get(position).getAVFile("coverImage").getUrl()));
        holder.item_news_title.setText(mList.get(position).getString("title"));
        holder.item_news_desc.setText(mList.get(position).getString("desc"));
        return convertView;
    }
    private class ViewHolder{
        SimpleDraweeView item_news_img;
        TextView item_news_title;
        TextView item_news_desc;
    }
}
