/*
 * Shows an array of strings in a RecyclerView and marks every row equal to the chosen string with
 * a visible check view. Each row's string is stored as its view tag. The adapter itself is the
 * single click listener: it reads the tag back and hands it to the registered listener. setChoose
 * only stores the choice, so the mark moves only when the rows are bound again.
 */
package com.fenvemex.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvemex.R;

/**
 * Rows of the title picker; the chosen title carries a check mark.
 */
public class LevelAdapter extends RecyclerView.Adapter<LevelAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * This field is public and can be replaced without any notification. getItemCount reads its
     * length, so it must not be null.
     */
    public String[] datas = null;
    /**
     * Starts empty, so no row is checked until setChoose is called. Rows are compared with equals,
     * so two rows with the same text both get the mark.
     */
    private String mChoosed = "";

    public LevelAdapter(String[] datas) {
        this.datas = datas;
    }

    private OnRecyclerViewItemClickListener mOnItemClickListener = null;
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_level, viewGroup, false);
        // One listener serves all rows, and the clicked row is identified by its tag, not by its
        // position.
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.mName.setText(datas[position]);
        // This tag is the value that onClick passes to the listener.
        viewHolder.itemView.setTag(datas[position]);
        // INVISIBLE rather than GONE keeps the check view's space in the layout in both states.
        viewHolder.mChecked.setVisibility(datas[position].equals(mChoosed) ? View.VISIBLE : View.INVISIBLE);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mName;
        public TextView mChecked;

        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.level_name);
            mChecked = (TextView) view.findViewById(R.id.level_checked);
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // Clicks are dropped when no listener is set.
            mOnItemClickListener.onItemClick(v, (String) v.getTag());
        }
    }

    @Override
    public int getItemCount() {
        return datas.length;
    }

    public interface OnRecyclerViewItemClickListener{
        void onItemClick(View view, String data);
    }

    public void setChoose(String data) {
        // A null choice makes every equals test in onBindViewHolder false, so no row is marked.
        mChoosed = data;
    }
}
