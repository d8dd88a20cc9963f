/*
 * Backs a list view with one row per FacebookComment, showing the commenter's name, message,
 * creation time and profile picture. The constructor keeps the caller's list by reference and
 * creates an ImageLoader, which getView hands each picture to along with the row's image view.
 * Rows are recycled through a ViewHolder stored as the view's tag.
 */
package com.zendatro.facebookoffers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CommentLazyAdapter extends BaseAdapter {

	/**
	 * Static, so every constructor call overwrites it for all instances; getView uses the
	 * activity's inflater instead.
	 */
	private static LayoutInflater inflater = null;

	List<FacebookComment> commentList = new ArrayList<FacebookComment>();
	Activity act;
	public ImageLoader imageLoader;

	public CommentLazyAdapter(Activity act, List<FacebookComment> commentList) {
		this.act = act;
		this.commentList = commentList;
		try {
			inflater = (LayoutInflater) act
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Exceptions from either call are swallowed, so imageLoader can stay null.
			imageLoader = new ImageLoader(act.getApplicationContext());
		} catch (java.lang.NullPointerException npe) {
		} catch (Exception e) {
		}

	}

	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the comment, so callers must index commentList
		// to get the data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView tvName;
		TextView tvMessage;
		TextView tvCdate;
		ImageView imProfileImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater = act.getLayoutInflater();
		if (convertView == null) {
			try {
				convertView = inflater.inflate(R.layout.comment_row_layout,
						null);
			} catch (OutOfMemoryError oom) {
				System.out
						.println("OUT OF MEMORY ERROR1111111111111111111111111111111");
			} catch (Exception exception) {
			}

			holder = new ViewHolder();

			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvMessage = (TextView) convertView
					.findViewById(R.id.tvMessage);
			holder.tvCdate = (TextView) convertView.findViewById(R.id.tvDate);
			holder.imProfileImage = (ImageView) convertView
					.findViewById(R.id.imProfilePic);
			// Stored so the else branch can recover the holder when convertView is reused.
			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();

		// Any exception while binding is ignored, leaving the row's previous values on screen.
		try {
			holder.tvName.setText(commentList.get(position).getName());
			holder.tvMessage.setText(commentList.get(position).getMessage());
			holder.tvCdate.setText(commentList.get(position).getCreated_time());
			holder.imProfileImage.setTag(commentList.get(position)
					.getProfile_pic());
			imageLoader.DisplayImage(
					commentList.get(position).getProfile_pic(),
					holder.imProfileImage);
		} catch (Exception exception) {
		}

		return convertView;
	}

}
