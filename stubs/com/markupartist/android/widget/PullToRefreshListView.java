/*
 * Stand-in for the PullToRefreshListView widget, which is not served: a ListView whose one
 * header row calls the listener when it is tapped or the list is pulled down from its top, and
 * says it is loading until onRefreshComplete. The header shifts item positions by one.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final String IDLE = "Tap or pull down to refresh";

	private final TextView header;
	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		header.setText(IDLE);
		header.setPadding(20, 20, 20, 20);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setText(IDLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			downY = event.getY();
		else if (event.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0
				&& event.getY() - downY > header.getHeight())
			refresh();
		return super.onTouchEvent(event);
	}

	private void refresh() {
		if (refreshing || listener == null)
			return;
		refreshing = true;
		header.setText("Loading...");
		listener.onRefresh();
	}
}
