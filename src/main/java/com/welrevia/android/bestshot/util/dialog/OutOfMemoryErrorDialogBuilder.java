/*
 * Builds an alert dialog whose content is a vertical, centered stack of a message line and an
 * image. The constructor creates both views and installs the stack with setView. The setMessage
 * overrides and setImageView then only fill in those existing views, and each returns the builder
 * so calls can be chained.
 */
package com.welrevia.android.bestshot.util.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.VideoThumbnailLoader;

/**
 * @class   OutOfMemoryErrorDialogBuilder
 * @brief   警告文や写真等を表示するダイヤログを生成するクラス
 */
public class OutOfMemoryErrorDialogBuilder extends AlertDialogEx {
	/** WRAP_CONTENT定数 */
	private static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	/** メッセージ */
	private TextView mMessage;
	/** イメージ */
	private ImageView mImg;
	/** コンテキスト */
	private Activity mContext;
	/** ベースレイアウト*/
	private LinearLayout mBaseLayout;
	
	public OutOfMemoryErrorDialogBuilder(Activity context) {
		super(context);
		mContext = context;
		mBaseLayout = new LinearLayout(mContext);
		mBaseLayout.setOrientation(LinearLayout.VERTICAL);
		mBaseLayout.setGravity(Gravity.CENTER);
		mBaseLayout.setLayoutParams(new LinearLayout.LayoutParams(WC, WC));
		
		// メッセージ
		mMessage = new TextView(mContext);
		mMessage.setTextSize(16.0F);
		mMessage.setLayoutParams(new ViewGroup.LayoutParams(WC, WC));
		
		// イメージ
		mImg = new ImageView(mContext);
		mImg.setLayoutParams(new ViewGroup.LayoutParams(WC, WC));
		
		mBaseLayout.addView(mMessage);
		mBaseLayout.addView(mImg);
		setView(mBaseLayout);
	}
	
	/**
	 * メッセージの設定
	 * @param message メッセージ
	 */
	@Override
	public AlertDialogEx setMessage(CharSequence message) {
		mMessage.setText(message);
		return this;
	}
	
	/**
	 * メッセージの設定
	 * @param messageId メッセージのリソースID
	 */
	@Override
	public AlertDialogEx setMessage(int messageId) {
		// Resolves the resource id through the activity and writes the text into the custom
		// TextView, not into the dialog's own message area.
		mMessage.setText(mContext.getString(messageId));
		return this;
	}
	
	/**
	 * イメージの設定
	 * @param path ファイルパス
	 */
	public AlertDialogEx setImageView(final String path) {
		if(path != null && path.equals("") == false){
			// The movie extension resource is placed inside a regex group, so a path counts as a
			// video only when at least one character precedes the last dot and the text after it
			// matches the group up to the end.
			boolean check = path.matches(".+\\.(" + Resource.getString(mContext,
			        "movie_file_extension") + ")$");
			Bitmap bmp;
			if(check){
				// 動画の時、サムネイルを設定する。
				bmp = VideoThumbnailLoader.create(path, 200, 0);
			}else{
				bmp = CustomBitmapFactory.decodeFile(path);
			}
			// A failed decode leaves any image set earlier in place; a null or empty path skips
			// loading entirely.
			if(bmp != null){
				mImg.setImageBitmap(bmp);
			}
		}
		return this;
	}
}
