/*
 * Builds the rows of a music list, one per MusicItem. Each row shows a number padded to the width
 * of the list size, a title cut by screen orientation, and a duration as hh:mm:ss. The row whose
 * path equals the bean's style music path is drawn red. getView and selectText share
 * mMusicTextView: getView records red titles in it, and selectText turns every recorded view white
 * before marking a new one.
 */
package com.welrevia.android.bestshot.view.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrevia.android.bestshot.manifest.BaseItem;
import com.welrevia.android.bestshot.util.MusicItem;
import com.welrevia.android.bestshot.util.Resource;

import java.util.ArrayList;
import java.util.List;

public class MusicListAdapter extends ArrayAdapter<MusicItem> {
	/**
	 * Longest title shown before cutting. A longer title keeps this many characters and gets "..."
	 * appended.
	 */
	private static final int PORTRAIT_LENGTH_LIMIT = 17;
	private static final int LANDSCAPE_LENGTH_LIMIT = 27;
	
	private List<MusicItem> mList;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Title views now painted red, kept so selectText can turn them white again.
	 */
	private List<TextView> mMusicTextView = new ArrayList<TextView>();
	protected BaseItem mBean;

	/**
	 * 音楽の選択状態のアイテムを設定し、次回の描画に利用する
	 * @param view
	 */
	public void selectText(TextView view){
		// Turns every recorded view white and clears the list, then paints the given view red and
		// records it. A null view only clears the selection.
		for(TextView view1 :mMusicTextView){
			view1.setTextColor(Color.WHITE);
		}
		mMusicTextView.clear();
		if(view != null){
			view.setTextColor(Color.RED);
			mMusicTextView.add(view);
		}
	}
	
	public MusicListAdapter(Context context, int textViewResourceId,
			List<MusicItem> musicList, BaseItem bean) {
		super(context, textViewResourceId, musicList);

		mContext = context;
		mList = musicList;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBean = bean;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Locks on the list object while reading its size and items.
		synchronized (mList) {

			if (v == null) {
				v = mInflater.inflate(
						Resource.getLayoutId(mContext, "p02_list_row"), null);
			}

			// (2) という番号のフォーマットを作る
			int keta = Integer.toString(mList.size()).length();
			// keta is the digit count of the list size, so numbers line up. With 12 items, keta is
			// 2 and position 0 gives "( 1) ".
			String number = "(" + String.format("%1$" + keta + "d", position + 1)
					+ ") ";
			TextView text = (TextView) v
					.findViewById(Resource.getId(mContext, "p02_list_text"));
			TextView durationText = (TextView) v
					.findViewById(Resource.getId(mContext, "p02_duration_text"));
			// The row is red only when its path equals this selected path. getPath must not return
			// null here.
			String selectMusic = mBean.getStyleInfo().getMusicPath();
			if(mList.get(position).getPath().equals(selectMusic)){
				text.setTextColor(Color.RED);
				// Recorded so a later selectText call turns this view white.
				mMusicTextView.add(text);
			}else{
				text.setTextColor(Color.WHITE);
			}
			// A default item shows the sample-music title and an empty duration.
			if (mList.get(position).isDefault()) {
				text.setText(number
						+ Resource.getString(mContext,
								"text_sample_music_title"));
				durationText.setText("");
			} else {
				String textStr = mList.get(position).getTitle();
				
				int limit = PORTRAIT_LENGTH_LIMIT;
				if(Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation){
					limit = LANDSCAPE_LENGTH_LIMIT;
				}
				// With the portrait limit of 17, a 20-character title shows its first 17
				// characters plus "...".
				if(limit < textStr.length()){
					textStr =textStr.substring(0, limit);
					textStr = textStr + "...";
				}
				text.setText(number +textStr);
				String duration = getDurationStr(mList.get(position).getDuration());
				durationText.setText(duration);
			}
			TextView emptyView = (TextView) v
					.findViewById(Resource.getId(mContext, "p02_empty_view"));
			emptyView.setText("");
			emptyView.setBackgroundColor(Color.BLACK);
			text.setBackgroundColor(Color.BLACK);
			durationText.setBackgroundColor(Color.BLACK);
		}
		return v;
	}
	
	/**
	 * 曲の時間を返す
	 * @param duration
	 * @return
	 */
	private String getDurationStr(String duration){
		String ret = "";
		if(duration != null && !duration.equals("")){
			// Reads the duration as milliseconds. For example, "3725000" becomes 3725 s, shown as
			// 01:02:05. Hours do not wrap. Text that is not a number throws NumberFormatException.
			int time = Integer.parseInt(duration);
			time = time /1000;	//ms->secに変換
			int sec = time%60;
			int min = (time/60)%60;
			int hour = (time/60)/60;
			
			String secondStr = String.format("%1$02d", sec);
			String minutes = String.format("%1$02d", min);
			String hourStr = String.format("%1$02d", hour);
			ret = hourStr+":"+minutes+":"+secondStr;
		}else{
			ret = "Unknown";
		}
		return ret;
	}
}
