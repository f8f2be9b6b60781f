/*
 * Shows each Info's text in a row and passes touches on to that Info. Pressing a row turns it
 * white and releasing it clears the colour and calls Info.onTouch. A cancel clears the colour
 * without notifying.
 */
package com.welrevia.android.bestshot.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrevia.android.bestshot.util.Resource;

import java.util.List;

/**
 * RowタイプのAdapter 
 * @see android.widget.ArrayAdapter
 * 
 */

public class SettingsAdapter extends ArrayAdapter<SettingsAdapter.Info> {

	/**
	 * 本Adapterで使用されるInfo
	 */
	public interface Info {
		/** 表示する文字列を返却 */
		public String getText();

		/** Androidの onTouchEvent と同様 */
		public void onTouch(View v, MotionEvent event);
	}

	private List<Info> mItems;
	private LayoutInflater mInflater;
	private Context mContext;

	public SettingsAdapter(Context context, int textViewResourceId,
			List<Info> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		mItems = items;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(Resource.getLayoutId(mContext, "settings_row_layout"), null);
		}
		// Final so the listener can capture it. The listener is set again on every getView, so a
		// recycled row reports to its current item.
		final Info info = mItems.get(position);
		TextView text = (TextView) v.findViewById(Resource.getId(mContext,
				"settings_row_text"));
		text.setText(info.getText());
		// ここでtouchEventを通知
		text.setBackgroundColor(0);
		text.setOnTouchListener(new View.OnTouchListener() {
			/** touchした時に内部的に onTochからinfoに通知する */
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Opaque white while the finger is down.
					v.setBackgroundColor(0xFFFFFFFF);
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					// Color.alpha(0) is 0, which is transparent, the same colour set before the
					// listener.
					v.setBackgroundColor(Color.alpha(0));
					ret = true;
					info.onTouch(v, event);
					break;
				// Falls through to default and returns false. The Info is not notified.
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundColor(Color.alpha(0));
					ret = false;
				default:
					break;
				}
				// Returning true for ACTION_DOWN keeps the later MOVE and UP events coming to this
				// listener.
				return ret;
			}
		});
		return v;
	}

}
