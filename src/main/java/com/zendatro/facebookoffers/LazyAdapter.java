/*
 * Turns four parallel lists into list_row views by position, copying them in the constructor so
 * the owner can clear and refill its lists during a refresh. getCount follows offerName, so the
 * other kept lists need at least as many entries. category and cDate are accepted but not kept.
 */
package com.zendatro.facebookoffers;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One list_row per offer: title, company, the exp_string HTML as formatted text, and the picture.
 * The lists are copied, since their owners refill them while a refresh runs.
 */
public class LazyAdapter extends BaseAdapter {

	Activity activity;
	ArrayList<String> offerName, offerCName, expTime, imageUrl;
	public ImageLoader imageLoader;

	public LazyAdapter(Activity activity, ArrayList<String> offerName, ArrayList<String> offerCName,
			ArrayList<String> expTime, ArrayList<String> category, ArrayList<String> cDate,
			ArrayList<String> imageUrl) {
		this.activity = activity;
		this.offerName = new ArrayList<String>(offerName);
		this.offerCName = new ArrayList<String>(offerCName);
		this.expTime = new ArrayList<String>(expTime);
		this.imageUrl = new ArrayList<String>(imageUrl);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	@Override
	public int getCount() {
		return offerName.size();
	}

	@Override
	public Object getItem(int position) {
		// The item is its own position; callers look up data in their own lists by index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and every field rewritten, so no value from its previous offer
		// survives.
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
		((TextView) convertView.findViewById(R.id.tvOfferTitle)).setText(offerName.get(position));
		((TextView) convertView.findViewById(R.id.tvOfferCname)).setText(offerCName.get(position));
		((TextView) convertView.findViewById(R.id.tvOfferExp)).setText(Html.fromHtml(expTime.get(position)));
		ImageView image = (ImageView) convertView.findViewById(R.id.im_offer_image);
		// The tag is set before DisplayImage so that a picture arriving for this view's previous
		// url is ignored by ImageLoader's tag check.
		image.setTag(imageUrl.get(position));
		imageLoader.DisplayImage(imageUrl.get(position), image);
		return convertView;
	}
}
