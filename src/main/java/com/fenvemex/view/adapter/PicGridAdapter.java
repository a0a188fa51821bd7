/*
 * Fills a grid from a list of local image paths. getView reuses a cached ViewHolder for each cell
 * and loads the path through Fresco as a small resized thumbnail. It also attaches a click
 * listener that opens ImgActivity on that path. The list passed in is read live, both for the
 * count and for the clicked item.
 */
package com.fenvemex.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.fenvemex.R;
import com.fenvemex.utils.DensityUtil;
import com.fenvemex.utils.FileUtils;
import com.fenvemex.widget.ImgActivity;

import java.util.List;

public class PicGridAdapter extends BaseAdapter {
	private Activity mContext;// 上下文
	private List<String> mList;



	public PicGridAdapter(Activity context, List<String> paths) {
		mContext = context;
		mList = paths;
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
		// Positions double as ids, so an id follows the slot, not the image.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflate and look up the image view only once; a recycled view carries its holder in its
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_pic_grid, null);

			holder.item_doc_img = (SimpleDraweeView) convertView
					.findViewById(R.id.item_doc_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// FileUtils turns the path into a Uri. The decode is capped at 50dp square, converted to
		// pixels, so the thumbnail is not decoded at full size.
		ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(FileUtils.FilePathToUri(mContext, mList.get(position)))
				.setResizeOptions(new ResizeOptions(DensityUtil.dip2px(mContext, 50),DensityUtil.dip2px(mContext, 50))).build();
		DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).build();
		holder.item_doc_img.setController(controller);
		// A fresh listener on each bind captures this position, so a recycled cell opens the image
		// it shows now, not the one it showed before.
		holder.item_doc_img.setOnClickListener(new PicOnClickListener(position));

		return convertView;
	}

	private class ViewHolder {
		SimpleDraweeView item_doc_img;
	}

	private class PicOnClickListener implements View.OnClickListener {

		private int position;

		public PicOnClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View view) {
				// The raw path string is passed as IMG_URL, and the fade animations replace the
				// default transition.
				Intent mIntent = new Intent(mContext, ImgActivity.class);
				mIntent.putExtra("IMG_URL", mList.get(position));
				mContext.startActivity(mIntent);
				mContext.overridePendingTransition(R.anim.enter_alpha,
						R.anim.out_alpha);
		}
	}
}
