/*
 * Shows patient records as RecyclerView rows labelled "name—relationship", with a red dot badge
 * when the unread-message map from PreferenceHelper has a key equal to the patient's name. Every
 * row view made in onCreateViewHolder uses this adapter as its click listener. onBindViewHolder
 * stores the record as the row's tag, and onClick hands that tag to the listener set through
 * setOnItemClickListener.
 */
package com.fenvemex.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fenvemex.R;
import com.fenvemex.utils.PreferenceHelper;
import com.fenvemex.widget.BadgeView;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PatientSubListAdapter extends RecyclerView.Adapter<PatientSubListAdapter.ViewHolder> implements View.OnClickListener {


	public static interface OnRecyclerViewItemClickListener {
		void onItemClick(View view, AVObject data);
	}

	/**
	 * The caller's list is used as is; getItemCount and every bind read it, so it must not be
	 * null.
	 */
	public List<AVObject> datas = null;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView mName;
		public SimpleDraweeView mImg;
		public LinearLayout content;
		public BadgeView badge;

		/**
		 * The badge is built around the content layout with the adapter's Context, so the inflated
		 * row must contain that layout.
		 */
		public ViewHolder(View view, Context ct) {
			super(view);
			mName = (TextView) view.findViewById(R.id.group_name);
			mImg = (SimpleDraweeView) view.findViewById(R.id.group_img);
			content = (LinearLayout) view.findViewById(R.id.content);
			badge = new BadgeView(ct, content);
			// 未读消息样式
			badge.setTextSize(7);
			badge.setBadgePosition(1);
			badge.setBackgroundResource(R.drawable.dot_red);
		}
	}

	public PatientSubListAdapter(Context ct, List<AVObject> datas) {
		this.datas = datas;
		this.ct = ct;
	}

	private OnRecyclerViewItemClickListener mOnItemClickListener = null;
	private Context ct;
	private View mView;
	private DraweeController controller;

	public void setOnItemClickListener(
			OnRecyclerViewItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.activity_patient_list_item_item, viewGroup, false);
		view.setOnClickListener(this);
		ViewHolder vh = new ViewHolder(view, ct);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		
		// A missing field becomes empty text, so a patientName of "X" with no patientRelationship
		// shows "X—".
		viewHolder.mName.setText((datas.get(position).getString("patientName") == null ? "" : datas.get(position).getString("patientName")) + "—" + (datas.get(position).getString("patientRelationship") == null ? ""
				: datas.get(position).getString("patientRelationship")));
		
		Set<String> set = PreferenceHelper.getNewMsg().keySet();
		
		Iterator<String> iter = set.iterator();
		// Hidden first because holders are recycled, so a dot left by a previous row would
		// otherwise stay. A null patientName never equals a key, so the badge stays hidden, as it
		// also does when the map is empty.
		viewHolder.badge.setVisibility(View.GONE);
		while (iter.hasNext()) {
			String key = iter.next();
			if (key.equals(datas.get(position).getString("patientName")))
				viewHolder.badge.show(); // 显示未读提示
		}
		viewHolder.itemView.setTag(datas.get(position));
	}

	@Override
	public void onClick(View v) {
		// With no listener set, clicks are ignored.
		if (mOnItemClickListener != null)
			// getTag 取的是 onBindViewHolder 中 viewHolder.itemView.setTag(datas.get(position)) 设置的数据
			mOnItemClickListener.onItemClick(v, (AVObject) v.getTag());
	}

	@Override
	public int getItemCount() {
		return datas.size();
	}

}
