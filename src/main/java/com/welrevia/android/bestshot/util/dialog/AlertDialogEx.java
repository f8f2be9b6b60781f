/*
 * Wraps an AlertDialog.Builder so a dialog can be set up through chained setters and then shown at
 * a chosen screen position. Each setter passes its value to the builder and returns this.
 * setGravity only records the position, and show applies it to the shown window on devices that
 * DeviceChecker.isEchoDevice accepts. show creates a new dialog from the builder on every call and
 * keeps the latest one for getInstance.
 */
package com.welrevia.android.bestshot.util.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.welrevia.android.bestshot.util.DeviceChecker;

/**
 * AlertDialog拡張
 *
 */
public class AlertDialogEx
{
	/**
	 * Every setter fills this builder. It is reused across show calls, so each call produces a new
	 * dialog with the same settings.
	 */
	protected AlertDialog.Builder mBuilder = null;
	/**
	 * Holds the last dialog returned by show. It stays null until show succeeds and is left
	 * unchanged when show returns null.
	 */
	protected AlertDialog mDialog = null;
	/**
	 * Requested position, read only by show. TOP, BOTTOM and CENTER each get their own handling,
	 * and any other value is treated like TOP.
	 */
	protected int mGravity = 0;
	protected Activity mContext = null;

	/**
	 * コンストラクタ
	 *
	 * @param cont コンテキスト
	 */
	public AlertDialogEx(Activity cont)	{
		mBuilder = new AlertDialog.Builder(cont);
		mContext = cont;
		// TOP is the default, so on Echo devices a dialog sits near the top unless setGravity says
		// otherwise.
		mGravity = Gravity.TOP;
	}

	/**
	 * カスタムViewの設定
	 *
	 */
	public AlertDialogEx setView(View v) {
		mBuilder.setView(v);

		return this;
	}

	/**
	 * ダイアログ表示位置を設定
	 *
	 */
	public AlertDialogEx setGravity(int gravity) {
		mGravity = gravity;

		return this;
	}

	/**
	 * メッセージを設定する
	 *
	 * @param message	メッセージ文字列
	 */
	public AlertDialogEx setMessage(CharSequence message) {
		mBuilder.setMessage(message);

		return this;
	}

	/**
	 * メッセージを設定する
	 *
	 * @param resId		メッセージ文字列リソースID
	 */
	public AlertDialogEx setMessage(int resId) {
		mBuilder.setMessage(resId);

		return this;
	}

	/**
	 * キャンセル可/不可を設定する
	 *
	 * @param flag		キャンセル可/不可のフラグ
	 */
	public AlertDialogEx setCancelable(boolean flag) {
		mBuilder.setCancelable(flag);

		return this;
	}

	/**
	 * タイトルを設定
	 *
	 * @param title		タイトル文字列
	 */
	public AlertDialogEx setTitle(String title) {
		mBuilder.setTitle(title);

		return this;
	}

	/**
	 * タイトルを設定
	 *
	 * @param addRID	タイトルリソースID
	 */
	public AlertDialogEx setTitle(int addRID) {
		mBuilder.setTitle(addRID);

		return this;
	}

	/**
	 * キャンセルリスナを設定
	 *
	 * @param ocListener	キャンセルリスナ
	 */
	public AlertDialogEx setOnCancelListener(DialogInterface.OnCancelListener ocListener) {
		mBuilder.setOnCancelListener(ocListener);

		return this;
	}

	/**
	 * ポジティブボタンの名前とリスナを設定
	 *
	 * @param strText	ボタン表示文字列
	 * @param onClickListener	ボタンクリックリスナ
	 */
	public AlertDialogEx setPositiveButton(CharSequence strText, DialogInterface.OnClickListener onClickListener) {
		mBuilder.setPositiveButton(strText, onClickListener);

		return this;
	}

	/**
	 * ネガティブボタンの名前とリスナを設定
	 *
	 * @param strText	ボタン表示文字列
	 * @param onClickListener	ボタンクリックリスナ
	 */
	public AlertDialogEx setNegativeButton(CharSequence strText, DialogInterface.OnClickListener onClickListener) {
		mBuilder.setNegativeButton(strText, onClickListener);

		return this;
	}

	/**
	 * ニュートラルボタンの名前とリスナを設定
	 *
	 * @param strText	ボタン表示文字列
	 * @param onClickListener	ボタンクリックリスナ
	 */
	public AlertDialogEx setNeutralButton(CharSequence strText, DialogInterface.OnClickListener onClickListener) {
		mBuilder.setNeutralButton(strText, onClickListener);

		return this;
	}

	/**
	 * ポジティブボタンの名前とリスナを設定
	 *
	 * @param addRID			ボタン表示文字列リソースID
	 * @param onClickListener	ボタンクリックリスナ
	 */
	public AlertDialogEx setPositiveButton(int addRID, DialogInterface.OnClickListener onClickListener) {
		mBuilder.setPositiveButton(addRID, onClickListener);

		return this;
	}

	/**
	 * ネガティブボタンの名前とリスナを設定
	 *
	 * @param addRID			ボタン表示文字列リソースID
	 * @param onClickListener	ボタンクリックリスナ
	 */
	public AlertDialogEx setNegativeButton(int addRID, DialogInterface.OnClickListener onClickListener) {
		mBuilder.setNegativeButton(addRID, onClickListener);

		return this;
	}

	/**
	 * ニュートラルボタンの名前とリスナを設定
	 *
	 * @param addRID			ボタン表示文字列リソースID
	 * @param onClickListener	ボタンクリックリスナ
	 */
	public AlertDialogEx setNeutralButton(int addRID, DialogInterface.OnClickListener onClickListener) {
		mBuilder.setNeutralButton(addRID, onClickListener);

		return this;
	}

	/**
	 * 最後に表示したダイアログを取得する
	 *
	 */
	public AlertDialog getInstance() {
		return mDialog;
	}

	/**
	 * ダイアログを表示する
	 * Echo端末では表示位置を調整する
	 *
	 */
	public AlertDialog show() {
		AlertDialog dialog;

		// A finishing activity gets no dialog: show returns null without touching the builder or
		// mDialog, so callers must handle a null result.
		if (mContext.isFinishing()) {
			dialog = null;
		} else {
			// Builder.show creates and displays the dialog, and its window attributes exist only
			// after this, so the positioning has to follow it.
			dialog = mBuilder.show();

			if (DeviceChecker.isEchoDevice(mContext)) {
				// Offsets are integer fractions of the display height in pixels. For an 800 pixel
				// display, TOP gives y = 88 and BOTTOM gives y = 160.
				int h = mContext.getWindowManager().getDefaultDisplay().getHeight();

				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

				switch (mGravity) {

				case Gravity.TOP:
					params.gravity = Gravity.TOP;
					params.y = (h / 9);
					break;
					
				case Gravity.BOTTOM:
					// BOTTOM is mapped to CENTER gravity shifted by a fifth of the height, not to
					// the bottom edge.
					params.gravity = Gravity.CENTER;
					params.y = (h / 5);
					break;
					
				case Gravity.CENTER:
					// CENTER keeps the window's own attributes, so setAttributes below writes them
					// back unchanged.
					break;
					
				default:
					params.gravity = Gravity.TOP;
					params.y = (h / 9);
					break;
				}

				dialog.getWindow().setAttributes(params);
			}

			mDialog = dialog;
		}

		return dialog;
	}
}
