/*
 * Shows the post-choice screen: a YouTube button that broadcasts the P09 action and an "other"
 * button that broadcasts P12 unless the license value is 1, in which case that option is hidden.
 * On Echo devices the layout is never shown; onResume and orientation changes broadcast the
 * back-button action instead. The background image is chosen by orientation, both when the screen
 * resumes and on each configuration change.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.License;
import com.welrevia.android.bestshot.util.Resource;

/**
 * YouTube投稿/[その他]ボタン選択
 */
public class P08 extends BaseManifest {

	/** アクティビティ */
	private BaseActivity mContext;

	/**
	 * コンストラクタ
	 * @param context ActivityContext
	 */
	public P08(BaseActivity context) {
		super(context, "com.welrevia.bestshot.P07");
		mContext = context;
	}

	/**
	 * アクティビティ作成時に呼び出されます.
	 * @param state onSaveInstanceState()の状態
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		mContext.getWindow().setFormat(PixelFormat.TRANSPARENT);
	}

	/**
	 * アクティビティが再開される呼び出される.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Echo devices skip this screen by simulating a back press and loading no layout.
		if (DeviceChecker.isEchoDevice(mContext)) {
			mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
			return;
		}

		// 画面表示
		mContext.setContentView(Resource.getLayoutId(mContext, "p08_layout"));

		// 背景
		Configuration config = mContext.getResources().getConfiguration();
		// 2 is Configuration.ORIENTATION_LANDSCAPE, which selects the wide background.
		if (2 == config.orientation) {
			((ImageView)Resource.findView(mContext, "background"))
				.setImageBitmap(Resource.getDrawable(mContext, "p01w_02_back"));
		} else {
			((ImageView)Resource.findView(mContext, "background"))
				.setImageBitmap(Resource.getDrawable(mContext, "p01_02_back"));
		}

		// [YouTube投稿する]ボタン
		ImageView youtube = (ImageView)Resource.findView(mContext, "p08_youtube");
		youtube.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				ImageView iview = (ImageView)view;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					iview.setImageBitmap(Resource.getDrawable(mContext, "p08_base_2"));
					break;
				case MotionEvent.ACTION_UP:
					// The broadcast is sent before the button image is reset to its normal state.
					mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P09"));
					iview.setImageBitmap(Resource.getDrawable(mContext, "p08_base_1"));
					break;
				default:
				}
				return true;
			}
		});

		// [その他]ボタン
		ImageView other = (ImageView)Resource.findView(mContext, "p08_other");
		// The touch listener is only attached when the license allows the "other" option;
		// otherwise the button and its label are removed from the layout.
		if (License.get(mContext) != 1) {
			other.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					ImageView iview = (ImageView)view;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						iview.setImageBitmap(Resource.getDrawable(mContext, "p08_base_2"));
						break;
					case MotionEvent.ACTION_UP:
						mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P12"));
						iview.setImageBitmap(Resource.getDrawable(mContext, "p08_base_1"));
						break;
					default:
					}
					return true;
				}
			});
		} else {
			other.setVisibility(View.GONE);
			Resource.findView(mContext, "p08_other_text").setVisibility(View.GONE);
		}
		// ライセンスが1の場合、[その他]レイアウトは非表示
		if (1 == License.get(mContext)) {
			Resource.findView(mContext, "other_layout").setVisibility(View.GONE);
		}
	}

	/**
	 * アクティビティが中断されるときに呼び出されます.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Swapping to the main layout on pause means onResume must rebuild this screen and its
		// listeners.
		mContext.setContentView(Resource.getLayoutId(mContext, "main"));
	}

	/**
	 * ユーザ構成固有の設定が実行時に変更されたときに呼び出されます.
	 * @param newConfig 新しい構成
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (DeviceChecker.isEchoDevice(mContext)) {
			mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
			return;
		}

		// 画面回転に合わせて、再描画
		if (!mContext.isFinishing()) {
			// 背景
			if (2 == newConfig.orientation) {
				((ImageView)Resource.findView(mContext, "background"))
					.setImageBitmap(Resource.getDrawable(mContext, "p01w_02_back"));
			} else {
				((ImageView)Resource.findView(mContext, "background"))
					.setImageBitmap(Resource.getDrawable(mContext, "p01_02_back"));
			}
		}
	}
}
