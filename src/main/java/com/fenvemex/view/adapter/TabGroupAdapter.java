/*
 * Fills RecyclerView rows from AVObjects with a name, a desc, an optional "img" file and an
 * unread-count badge read through UnReadMsgUtil for the logged-in user. Rows are created with this
 * adapter as their click listener. onBindViewHolder tags each row with its object so that onClick
 * can pass it to the listener set through setOnItemClickListener. The mode passed to the
 * constructor is only assigned there, so it stays fixed for the adapter's lifetime.
 */
package com.fenvemex.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.health.app.common.db.UnReadMsgUtil;
import com.fenvemex.R;

import java.util.List;

/**
 * One adapter serves two tabs. isGroup picks which unread counter the badge reads.
 */
public class TabGroupAdapter extends RecyclerView.Adapter<TabGroupAdapter.ViewHolder> implements View.OnClickListener {

	private boolean isGroup = true;

	public static interface OnRecyclerViewItemClickListener {
		void onItemClick(View view, AVObject data);
	}

	public List<AVObject> datas = null;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView mName;
		public TextView mDesc;
		public SimpleDraweeView mImg;
		public RelativeLayout content;
		public TextView badge;

		public ViewHolder(Context ct, View view) {
			super(view);
			mName = (TextView) view.findViewById(R.id.group_name);
			mDesc = (TextView) view.findViewById(R.id.group_desc);
			mImg = (SimpleDraweeView) view.findViewById(R.id.group_img);
			content = (RelativeLayout) view.findViewById(R.id.content);

			// The badge is a plain TextView from the layout, so showing a count only means setting
			// its text and visibility.
			badge = (TextView) view.findViewById(R.id.tvUnReadNum);

		}
	}

	public TabGroupAdapter(Context ct, List<AVObject> datas, boolean isGroup) {
		this.datas = datas;
		this.ct = ct;
		this.isGroup = isGroup;
	}

	private OnRecyclerViewItemClickListener mOnItemClickListener = null;
	private Context ct;

	/**
	 * Holds only the controller built by the latest bind that had an image; each such bind
	 * overwrites it before using it.
	 */
	private DraweeController controller;

	public void setOnItemClickListener(
			OnRecyclerViewItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.activity_group_tabitem, viewGroup, false);
		view.setOnClickListener(this);
		ViewHolder vh = new ViewHolder(ct, view);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		// A missing "name" or "desc" leaves the TextView with empty text.
		viewHolder.mName.setText(datas.get(position).getString("name"));
		viewHolder.mDesc.setText(datas.get(position).getString("desc"));
		// The image comes from the "img" file and is cleared without one. setOldController hands
		// Fresco the holder's current controller for reuse.
		if (datas.get(position).getAVFile("img") != null) {
			controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(datas.get(position).getAVFile("img").getUrl()))
					.setOldController(viewHolder.mImg.getController()).build();
			viewHolder.mImg.setController(controller);

		} else {
			// Clearing the controller keeps a recycled row from showing the previous object's
			// image.
			viewHolder.mImg.setController(null);
		}
		
		int num = 0;
		
		
		// Group mode counts under tab "2", keyed by the objectId of the "doctorConversation"
		// pointer; a department without that pointer keeps 0. The other mode uses tab "3" and
		// the "gid" string.
		if (isGroup) {
			// Both lookups require a logged-in user. With none, num stays 0 and the badge is
			// hidden.
			if(AVUser.getCurrentUser()!=null && datas.get(position).getAVObject("doctorConversation")!=null)
		 num=new UnReadMsgUtil.Builder(AVUser.getCurrentUser().getUsername())
						.tabId("2").groupId("tab2").typeId("tab2")
						.conversationId(datas.get(position).getAVObject("doctorConversation").getObjectId()).build().getNumber();
		} else {
			if(AVUser.getCurrentUser()!=null)
		   num=new UnReadMsgUtil.Builder(AVUser.getCurrentUser().getUsername())
						.tabId("3").groupId("tab3").typeId("tab3")
						.conversationId(datas.get(position).getString("gid")).build().getNumber();
		}
		
		
		// A count of 0 removes the badge from the layout; otherwise a count of 5 shows as the text
		// "5".
		if (num == 0) {
			viewHolder.badge.setVisibility(View.GONE);
		} else {
			viewHolder.badge.setVisibility(View.VISIBLE);
			viewHolder.badge.setText(String.valueOf(num));
		}
		// onClick reads this tag back, so a click reports the object most recently bound to that
		// row.
		viewHolder.itemView.setTag(datas.get(position));
	}

	@Override
	public void onClick(View v) {
		if (mOnItemClickListener != null)
			mOnItemClickListener.onItemClick(v, (AVObject) v.getTag());
	}

	@Override
	public int getItemCount() {
		return datas.size();
	}

}
