/*
 * Shows a scrolling grid of storage thumbnails above a strip of chosen "best shot" items, drawn on
 * a SurfaceView. The user can drag thumbnails into the strip, reorder the strip or drop items out
 * of it, open an image or movie, and switch between SD card and net storage sources. The surface
 * callbacks start worker threads: surfaceChanged sizes the grid, paints a static base bitmap with
 * the background, buttons and strip slots, and then starts run() as the render loop, which
 * repaints every layer on each pass. StorageLoadService feeds loaded files through SDCallBack into
 * the shared static thumbnail list. BMP_SYNC guards the lists and drag state, DRAW_SYNC guards the
 * base bitmap, and the mFinishFlg bits let threads wait for creation, sizing, best-shot copying
 * and render-loop shutdown before they read or free bitmaps.
 */
package com.welrevia.android.bestshot.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welrevia.android.bestshot.manifest.BaseActivity;
import com.welrevia.android.bestshot.manifest.BaseItem;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.ThumbnailBitmap;
import com.welrevia.android.bestshot.util.db.SdCardOpenHelper;
import com.welrevia.android.bestshot.util.db.UserAccountOpenHelper;
import com.welrevia.android.bestshot.util.loader.LoaderCallBack;
import com.welrevia.android.bestshot.util.loader.StorageLoadService;
import com.welrevia.android.bestshot.util.preferences.P04Preferences;

import java.io.File;
import java.util.ArrayList;

/**
 * P04のサムネイルビュー.
 * @see ThumbnailBitmap
 */
public class P04ThumbnailView extends SurfaceView implements SurfaceHolder.Callback, Runnable, GestureDetector.OnGestureListener {

	/** ログ表示用のTAG */
	private static final String TAG = "P04(View)";

	/** Surface比較用定数 */
	private static final int BASE_SIZE_H_MIN = 800;
	/**
	 * Both values are subtracted from the surface height to get the spare height that decides how
	 * many extra thumbnail lines fit: 800 in portrait and 480 in landscape. 800 is also the size
	 * at or below which one column (landscape) or one line (portrait) is dropped.
	 */
	private static final int BASE_SIZE_SIDE_H_MIN = 480;

	/** Surface Flag用 */
	private static final int FINISH_SURFACE_CHANGED 	= 1;
	/**
	 * Each bit is a distinct power of two, so the sums below equal bitwise ORs. FINISH_START_INIT
	 * (7) is the exact value onTouchEvent needs before it handles input: created, sized and best
	 * shots copied, with the render-loop bit lowered while run() is active. FINISH_ALL (15),
	 * together with mRun false, is what free() and surfaceDestroyed wait for before they recycle
	 * bitmaps.
	 */
	private static final int FINISH_SURFACE_CREATED 	= 2;
	private static final int FINISH_COPY_BS 			= 4;
	private static final int FINISH_MAIN_THREAD 		= 8;
	private static final int FINISH_START_INIT			= FINISH_SURFACE_CHANGED + FINISH_SURFACE_CREATED + FINISH_COPY_BS;
	private static final int FINISH_ALL 				= FINISH_SURFACE_CHANGED + FINISH_SURFACE_CREATED + FINISH_COPY_BS + FINISH_MAIN_THREAD;
	private static final int FINISH_CLEAN_CACHE			= 16;
	/**
	 * Raised when onTouchEvent starts handling an event and lowered at its end; while it is
	 * raised, mFinishFlg cannot equal FINISH_START_INIT or FINISH_ALL.
	 */
	private static final int FINISH_ON_TOUCH			= 32;

	/** 左端の余白 */
	private static final int LEFT_BLANK_SPACE = -120;

	/** 表示用のサムネイルリスト */
	private static ArrayList<ThumbnailBitmap> mThumbnailList;

	/** ベストショット用のサムネイルリスト */
	private static ArrayList<ThumbnailBitmap> mBestShotItemList;

	/** 画像同期オブジェクト */
	private static final Object BMP_SYNC = new Object();

	/** 処理完了フラグ */
	private int mFinishFlg;

	/** スレッド本体起動/停止用 */
	private boolean mRun;

	/** 親Activityのコンテキスト */
	private BaseActivity mContext;

	/** Handler用インスタンス */
	private Handler mHandler;

	/** サムネイルの縦横最大表示数 */
	private int THUMBNAIL_LINE_MAX = 4;
	/**
	 * These defaults hold until surfaceChanged recomputes them from the mask drawable and the
	 * surface size. LINE_MAX is the number of thumbnails stacked in one column before doDraw
	 * starts the next column, and ROW_MAX is the number of columns that fit across the screen.
	 */
	private int THUMBNAIL_ROW_MAX  = 4;

	/** ベストショットエリアの最大表示数 */
	private int BESTSHOT_ITEM_AREA_NUM = 5;

	/** メインスレッド停止フラグ */
	private boolean mMainThreadStop;

	/** メインスレッド休止フラグ */
	private boolean mMainThreadSleep;

	/** 描画用スレッド休止フラグ */
	private boolean mSleep;

	/** ベースとなるグラフィックイメージ */
	private Bitmap mBaseBitmap;

	/** フリング中のタッチ抑制用 */
	private boolean mFlingLock;

	/** スクロールフラグ */
	private boolean mScrolling;

	/** タッチ中の画像 */
	private ThumbnailBitmap mTouchBmp;

	/** サムネイルの起点 */
	private static int mThumbnailStartPosX;
	/**
	 * Top-left of the grid at zero scroll, set by createBaseImg or createBaseImgW. Like mMoveX
	 * these are static, so their values are shared by every instance of the view.
	 */
	private static int mThumbnailStartPosY;

	/** 動かした距離 */
	private static long mMoveX;

	/** タッチスクロール判定 */
	private GestureDetector mGestureDetector;

	/** 読み込み中画像 */
	private Bitmap mLoadingBmp;
	/**
	 * Spinner size and top-left, set while the base image is built; doDraw rotates the spinner
	 * about (width/2, height/2) before moving it here, so it turns in place.
	 */
	private int mLoadingBmpWidth;
	private int mLoadingBmpHeight;
	private int mLoadingBmpPosX;
	private int mLoadingBmpPosY;

	/** ベストショットの領域 */
	private int mBestShotAreaPosX;
	/**
	 * Strip rectangle. Its width is always the surface width and its X is 0 in both layouts; Y
	 * sits a little below a quarter of the way down the gap between the grid and the OK button.
	 */
	private int mBestShotAreaPosY;
	private int mBestShotAreWidth;
	private int mBestShotAreHeight;

	/** ベストショットアイテムのサイズ*/
	private int mBestShotItemWidth;
	/**
	 * Size of the slot frame drawable; it sets the slot spacing and the hit rectangles for picking
	 * up and dropping strip items.
	 */
	private int mBestShotItemHeight;

	/** OKボタンの位置とサイズ */
	private int mOkButtonPosX;
	private int mOkButtonPosY;
	private int mOkButtonWidth;
	private int mOkButtonHeight;

	/** Homeボタンの位置とサイズ */
	private int mHomeButtonPosX;
	private int mHomeButtonPosY;
	private int mHomeButtonWidth;
	private int mHomeButtonHeight;
	/**
	 * Copy of the top-right corner of the base bitmap, taken before the Home icon is painted; the
	 * flashing thread draws it first to erase the previous icon frame.
	 */
	private Bitmap mHomeButtonBaseBitmap;

	/** Backボタンの位置とサイズ */
	private int mBackButtonPosX;
	private int mBackButtonPosY;
	private int mBackButtonWidth;
	private int mBackButtonHeight;

	/** SDボタンの位置とサイズ */
	private int mSdButtonPosX;
	private int mSdButtonPosY;
	private int mSdButtonWidth;
	private int mSdButtonHeight;

	/** ストレージボタンの位置とサイズ */
	private int mStorageButtonPosX;
	private int mStorageButtonPosY;
	private int mStorageButtonWidth;
	private int mStorageButtonHeight;

	/** 読み込み中画像のフラグ */
	private boolean mLoadingMarkDraw = true;
	/**
	 * Spinner angle in degrees. It advances by 22.5 once at least 50 ms have passed since
	 * mLoadingMarkTimeStamp and wraps to stay below 360, so 16 steps make one turn.
	 */
	private float mLoadingMarkRotate = 0;
	private long mLoadingMarkTimeStamp = 0;

	/**
	 * Snapshot of the top 70 rows of the base bitmap with both storage buttons in their normal
	 * state; drawing it back clears a highlighted storage button or a pressed Back or Home image.
	 */
	private Bitmap mButtonCashBmp;

	/**
	 * Finger position at ACTION_DOWN, the reference for move and fling distances. During strip
	 * scrolling mScrollX is reset after each step, so every further step needs another item width
	 * of travel.
	 */
	private int mScrollX = 0;
	private int mScrollY = 0;

	/**
	 * The button flags are set when ACTION_DOWN lands on Back, Home or OK and are acted on at
	 * ACTION_UP. mThumbnailAreaScrollMode stays true from the first grid scroll step until
	 * ACTION_UP, so later moves skip the strip and drag checks.
	 */
	private boolean mOkButton = false;
	private boolean mHomeButton = false;;
	private boolean mBackButton = false;
	private boolean mThumbnailAreaScrollMode = false;

	/**
	 * Used by the surfaceChanged worker thread to start this view's run() as the render thread.
	 */
	private P04ThumbnailView mThis = this;

	/** 親から渡されたアイテム */
	private BaseItem mBean;	

	/** ネットストレージのアルバム一覧 */
	private ArrayList<ThumbnailBitmap> mNetstorageAlbumList = new ArrayList<ThumbnailBitmap>();

	/** ベストショットエリアの表示開始位置 */
	private static int mBestShotItemNum;

	/** ベストショットで選択中の画像位置 */
	private int mBestShotItemSelectNum;

	/** 移動中の画像 */
	private ThumbnailBitmap mMoveBmp;

	/** 移動中の画像の描画座標 */
	private int mMovePosX, mMovePosY;

	/** ベストショットから削除する為のアニメーション表示操作用画像 */
	private ThumbnailBitmap mAnimationBmp;

	/** Homeボタン点滅フラグ */
	private boolean mHomeFlashing = false;

	/** 現在選択中のストレージ (0:SDカード 2:ネットストレージ) */
	private int mNowStorageType = 0;

	/**
	 * Surface size copied in surfaceChanged; all layout, visibility and scroll calculations use
	 * these values.
	 */
	private int mDispWidth, mDispHeight;

	/** 描画中断フラグ */
	private boolean mDrawCancel;
	/**
	 * Time and position of the last grid touch-down. onFling acts only within 200 ms of
	 * mTouchDownTime, grid drags pick the thumbnail under (mTouchDownX, mTouchDownY), and
	 * mTouchDownX moves forward with each grid scroll step.
	 */
	private long mTouchDownTime;
	private int mTouchDownX, mTouchDownY;

	/** 画面の向き */
	private int mOrientation;

	/**
	 * Guards replacing mBaseBitmap and painting it between the render loop, the layout builders
	 * and the Home flashing thread; BMP_SYNC covers the lists and the drag state.
	 */
	private Object DRAW_SYNC = new Object();

	
	/**
	 * コンストラクタ.
	 * @param context コンテキスト
	 * @param bean 親から渡されたアイテム
	 */
	public P04ThumbnailView(Activity context, BaseItem bean) {

		super(context);
		BLog.d(TAG, "P04ThumbnailView(Context)");

		mBean = bean;
		mContext = (BaseActivity) context;

		// 引数:コンテキスト, 同一機能コールバック
		mGestureDetector = new GestureDetector(mContext, this);

		// The view registers itself as the SurfaceHolder callback, and the surface callbacks then
		// drive all setup; the GestureDetector above sends fling and tap results back to this
		// view.
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
		requestFocus();

		// Handler bound to the looper of the thread that runs the constructor; every SDCallBack is
		// given this handler.
		mHandler = new Handler();
		
		/** OutOfMemory対応 */
		ThumbnailBitmap.setMemoryFreeCallBack(new ThumbnailBitmap.MemoryFreeCallBack() {
			
			@Override
			public void free() {
				// setMemoryFreeCallBack is a static call on ThumbnailBitmap, so the hook is
				// registered on the class and not on this instance; it releases the master images
				// of off-screen thumbnails.
				memoryFree();
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {

		BLog.d(TAG, "surfaceChanged");

		// Lowering FINISH_SURFACE_CHANGED makes a starting run() wait. Setting mMainThreadSleep
		// makes doDraw post blank frames and set mSleep, which the worker below waits for before
		// it rebuilds the base bitmap that the render loop reads.
		flagOff(FINISH_SURFACE_CHANGED);

		BLog.d(TAG, "MainThreadSleep = true");
		mMainThreadSleep = true;

		// The spinner stays hidden while the layout is rebuilt; it is shown again when a loader
		// callback starts.
		mScrollX = 0;
		mLoadingMarkDraw = false;

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Waits until the render loop has acknowledged the pause. surfaceCreated also sets
				// mSleep to true, so before any render loop exists this wait ends at once.
				while (!mSleep) {
					sleep(100);
				}

				mDispWidth 		= width;
				mDispHeight		= height;

				// Devices for which DeviceChecker.isEchoDevice is true always get the landscape
				// layout, whatever the configuration reports.
				int orientation = mContext.getResources().getConfiguration().orientation;
				if (DeviceChecker.isEchoDevice(mContext)) {
					orientation = Configuration.ORIENTATION_LANDSCAPE;
				}
				mOrientation = orientation;

				// Retries the layout when it throws OutOfMemoryError. Each failure broadcasts the
				// out-of-memory action, runs gc and waits 500 ms. The sixth failure, seen when cnt
				// is already 5, is rethrown and ends this worker thread.
				int cnt = 0;
				while (true) {
					try {

						// With inJustDecodeBounds set, only the drawable's size is read into
						// options and no pixels are allocated; the second call reuses the same
						// options and overwrites outWidth.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						Resource.getDrawable(mContext, "p04_02b_mask", options);
						int thumbnailW = options.outWidth;
						int thumbnailH = options.outHeight;

						Resource.getDrawable(mContext, "p04_04b_mini_mask", options);
						int bsItemW = options.outWidth;

						/* UIが横向きの場合 */
						if (Configuration.ORIENTATION_LANDSCAPE == orientation) {

							int remain = mDispHeight - BASE_SIZE_SIDE_H_MIN;
							BESTSHOT_ITEM_AREA_NUM = mDispWidth / bsItemW;
							THUMBNAIL_LINE_MAX = (remain / (thumbnailH - 2)) + 2;
							THUMBNAIL_ROW_MAX  = mDispWidth / (thumbnailW - 2);

							if (width <= BASE_SIZE_H_MIN) {
								THUMBNAIL_ROW_MAX--;
							}

							createBaseImgW();

						} else {
							int remain = mDispHeight - BASE_SIZE_H_MIN;
							BESTSHOT_ITEM_AREA_NUM = mDispWidth / bsItemW;
							THUMBNAIL_LINE_MAX = (remain / (thumbnailH - 2)) + 4;
							THUMBNAIL_ROW_MAX  = mDispWidth / (thumbnailW - 2);

							if (height <= BASE_SIZE_H_MIN) {
								THUMBNAIL_LINE_MAX--;
							}

							createBaseImg();
						}

						BLog.d(TAG, "BESTSHOT_ITEM_AREA_NUM: " + BESTSHOT_ITEM_AREA_NUM);
						BLog.d(TAG, "THUMBNAIL_LINE_MAX: " + THUMBNAIL_LINE_MAX);
						BLog.d(TAG, "THUMBNAIL_ROW_MAX : " + THUMBNAIL_ROW_MAX);

					} catch (OutOfMemoryError e) {

						BLog.d(TAG, "OutOfMemory: createBaseImg()");
						mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_OUT_OF_MEMORY"));

						System.gc();

						sleep(500);

						if (cnt == 5) {
							throw e;
						}
						cnt++;
						continue;
					}
					break;
				}

				// Repaints the selector for the current source over the new base image;
				// surfaceCreated resets mNowStorageType to 0, the SD card.
				drawSelectStorage(mNowStorageType);

				// Only the first surfaceChanged after creation starts the render thread; later
				// size changes reuse the loop that is already running.
				if (!mRun) {
					new Thread(mThis).start();
				}

				// Raising the flag releases a run() that is waiting for it, and clearing
				// mMainThreadSleep lets doDraw paint the rebuilt base image again.
				flagOn(FINISH_SURFACE_CHANGED);

				BLog.d(TAG, "MainThreadSleep = false");
				mMainThreadSleep = false;
			}
		}).start();
	}

	/**
	 * スレッドストッパー.
	 */
	public void stopThread() {		
		// The render loop ends after its current pass; run() then stops StorageLoadService and
		// raises FINISH_MAIN_THREAD. The Home flashing thread polls the same flag and ends too.
		mMainThreadStop = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		BLog.d(TAG, "surfaceCreated");

		// The flashing thread loops until mMainThreadStop becomes true, checking it every 100 ms.
		runHomeFlashingThread();
		// Every flag is reset for a new surface. mSleep starts true so that the first
		// surfaceChanged worker does not wait for a render loop that has not started yet.
		mFinishFlg 			= 0;
		mMainThreadSleep 	= false;
		mSleep 				= true;
		mMainThreadStop 	= false;
		mRun				= false;
		mNowStorageType     = 0;

		BLog.d(TAG, "mBestShotItemSelectNum: " + mBestShotItemSelectNum);

		// -1 means no strip item is being dragged; ACTION_UP uses this value to tell strip drags
		// apart from grid drags.
		mBestShotItemSelectNum = -1;

		// The lists are static and shared by all instances, so each is created once and then only
		// emptied here, under BMP_SYNC like every other list change.
		synchronized (BMP_SYNC) {
			if (mThumbnailList == null) {
				mThumbnailList = new ArrayList<ThumbnailBitmap>();
			}
			mThumbnailList.clear();
			if (mBestShotItemList == null) {
				mBestShotItemList = new ArrayList<ThumbnailBitmap>();
			}
			mBestShotItemList.clear();
		}

		new Thread(new Runnable() {

			@Override
			public void run() {

				// FINISH_COPY_BS stays lowered until the copy ends, and onTouchEvent ignores input
				// until then. The strip list was emptied before this thread started, so a
				// non-empty source always differs in size and is copied. An empty source instead
				// resets the strip's first shown index to 0.
				flagOff(FINISH_COPY_BS);		/** ベストショットリストのコピー開始 */

				synchronized (BMP_SYNC) {
					int size = mBean.getBestShotItemSize();
					if (size == 0) {
						mBestShotItemNum = 0;
					} else if (mBestShotItemList.size() != mBean.getBestShotItemSize()) {
						mBestShotItemList.clear();
						for (int i = 0; i < size; i++) {
							mBestShotItemList.add(mBean.getBestShotItem(i));
						}
					}
				}

				flagOn(FINISH_COPY_BS);
			}			
		}).start();

		// Raised at once, possibly before the copy thread has finished.
		flagOn(FINISH_SURFACE_CREATED);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// Locking the activity makes this wait for any createBaseImg or createBaseImgW call in
		// progress, because both lock the same object.
		synchronized (mContext) {

			BLog.d(TAG, "surfaceDestroyed");

			mMainThreadStop = true;

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Waits until all four setup bits are raised and no other bit is set, and
					// until run() has returned. After that no frame can draw the master images
					// that are recycled below.
					while (mFinishFlg != FINISH_ALL || mRun) {
						sleep(10);
					}

					mBaseBitmap = null;

					synchronized (BMP_SYNC) {
						if (mBestShotItemList != null) {
							synchronized (mBestShotItemList) {
								for (ThumbnailBitmap bmp : mBestShotItemList) {
									bmp.recycleMasterImg();
								}
							}
						}
						if (mThumbnailList != null) {
							for (ThumbnailBitmap bmp : mThumbnailList) {
								bmp.recycleMasterImg();
							}
						}
					}

					System.gc();
				}				
			}).start();
		}
	}

	/**
	 * Homeボタン点滅設定.
	 */
	public void setHomeFlashing(boolean flashing) {
		mHomeFlashing = flashing;
	}

	/**
	 * ストレージコマンド描画.
	 * @param type ストレージ種別
	 * @return 描画したか
	 */
	private boolean drawSelectStorage(int type) {
		// The type is recorded before the switch, so even a type other than 0 or 2, which draws
		// nothing, becomes the current storage type.
		mNowStorageType = type;

		synchronized (BMP_SYNC) {

			Bitmap bmp 	= null;
			int x 		= 0;
			int y 		= 0;

			switch (type) {
			case 0:
				/** SDカード */
				bmp = Resource.getDrawable(mContext, "sdcard2");
				x 	= mSdButtonPosX;
				y 	= mSdButtonPosY;
				break;
			case 2:
				/** ネットストレージ */
				bmp = Resource.getDrawable(mContext, "netstorage2");
				x 	= mStorageButtonPosX;
				y 	= mStorageButtonPosY;
				break;
			default:
				return false;
			}

			Canvas canvas = new Canvas(mBaseBitmap);

			// Drawing the cached header first erases the previous highlight, and then the selected
			// drawable is stamped over the chosen button. The drawable is recycled straight away
			// because its pixels are now part of mBaseBitmap.
			canvas.drawBitmap(mButtonCashBmp, 0.0f, 0.0f, null);
			canvas.drawBitmap(bmp, x, y, null);
			bmp.recycle();
			return true;
		}
	}

	/**
	 * SDカード選択時に実行させる.
	 */
	public synchronized void selectSdCard() {

		drawSelectStorage(0);

		// Cancels pending loads and queues two SD jobs. Type 1 clears the grid when it starts and
		// records nothing; type 0 keeps the list and inserts each loaded file into the SD card
		// database.
		StorageLoadService.cancelAll();
		StorageLoadService.addQueue(1, new SDCallBack(mContext, mHandler, 1, false));
		StorageLoadService.addQueue(0, new SDCallBack(mContext, mHandler, 0, true));
	}

	/**
	 * NetStrage選択時に実行させる.
	 * @param albumID アルバムID文字列
	 * @param albumName アルバム名文字列
	 */
	public synchronized void selectNetStorage(String albumID, String albumName) {

		UserAccountOpenHelper helper = new UserAccountOpenHelper(mContext);
		UserAccountOpenHelper.DataSet set = helper.select();
		helper.close();

		// An account row whose netstorage value is 0 only broadcasts an error dialog request with
		// finish=false; the current source and its highlight stay as they were.
		if (set.netstorage == 0) {
			Intent err = new Intent("com.welrevia.android.bestshot.ACTION_ERROR_DIALOG_SHOW");
			err.putExtra("MSG", Resource.getString(mContext, "error_select_netstorage"));
			err.putExtra("finish", false);
			mContext.sendBroadcast(err);
			return;
		}

		drawSelectStorage(2);

		// A type-2 callback clears the grid when it starts. With a non-empty album name it first
		// inserts that album as an open-album entry; with an empty name it refills the grid with
		// the album entries collected by earlier net storage loads.
		SDCallBack callBack = new SDCallBack(mContext, mHandler, 2, false);
		callBack.setOpenAlbum(albumName);

		StorageLoadService.cancelAll();
		// The album ID is passed with the job; the storage button and the open-album entry both
		// call this with empty strings to return to the top level.
		StorageLoadService.addQueue(2, callBack, albumID);
	}

	@Override
	public void run() {

		BLog.d(TAG, "Thread start.");

		// FINISH_MAIN_THREAD stays lowered while the loop runs. The busy wait makes sure both
		// surface callbacks have finished, so layout fields and mBaseBitmap are set before the
		// first frame and before any load starts.
		mMainThreadStop = false;
		mRun = true;
		flagOff(FINISH_MAIN_THREAD);
		while (!isFlag(FINISH_SURFACE_CREATED) || !isFlag(FINISH_SURFACE_CHANGED)) {
			sleep(10);
		}

		// Loading starts on this thread, with the SD card as the default source.
		StorageLoadService.start(mContext);
		selectSdCard();

		// Restores the grid offset that was saved for this orientation when a movie was opened,
		// then stores 0 so the saved value is used only once.
		mMoveX = P04Preferences.getMoveX(mContext, mOrientation);
		P04Preferences.saveMoveX(mContext, 0, mOrientation);

		// One frame per pass, until stopThread, a Back, Home or OK release, or surfaceDestroyed
		// sets mMainThreadStop.
		while (!mMainThreadStop) {
			doDraw();
		}

		// FINISH_MAIN_THREAD is raised last, which releases the threads in free() and
		// surfaceDestroyed that wait for FINISH_ALL with mRun false.
		StorageLoadService.stop();
		BLog.d(TAG, "Thread stop.");
		mRun = false;
		flagOn(FINISH_MAIN_THREAD);
	}

	/**
	 * サムネイルリストを取得.
	 * @return サムネイルリスト
	 */
	public ArrayList<ThumbnailBitmap> getThumbnailList() {
		// Returns the live shared list, not a copy; the render and loader threads change it under
		// BMP_SYNC.
		return mThumbnailList;
	}

	/**
	 * ベストショットリストを取得.
	 * @return ベストショットリスト
	 */
	public ArrayList<ThumbnailBitmap> getBestShotItemList() {
		BLog.d(TAG, "getBestShotItemList");
		return mBestShotItemList;
	}

	/**
	 * 視点を起点にして画像を描く.
	 */
	private void doDraw() {
		// Nothing is drawn after free() has set the list to null. lockCanvas returns null while
		// the surface is not available.
		if (mThumbnailList != null) {
			Canvas canvas = getHolder().lockCanvas();
			if (null != canvas) {
				canvas.save();
				canvas.drawARGB(0, 0, 0, 0);

				// While a layout rebuild is pending, posts a cleared frame and sets mSleep so the
				// surfaceChanged worker knows this loop is not reading mBaseBitmap.
				if (mMainThreadSleep) {
					canvas.restore();
					getHolder().unlockCanvasAndPost(canvas);
					mSleep = true;
				} else {
					// Layers are painted back to front: base image, spinner, grid, strip, dragged
					// item, full-screen image and delete animation. Clearing mSleep marks the loop
					// as reading the base image again.
					synchronized (DRAW_SYNC) {
						if (mBaseBitmap != null) {
							canvas.drawBitmap(mBaseBitmap, 0, 0, null);
						}
						mSleep = false;
					}

					if (mLoadingMarkDraw) {
						// The rotation pivots on the spinner's own centre before the translation
						// moves it into place, so it spins without drifting.
						Matrix matrix = new Matrix();
						matrix.postRotate(mLoadingMarkRotate, mLoadingBmpWidth / 2, mLoadingBmpHeight / 2);
						matrix.postTranslate(mLoadingBmpPosX, mLoadingBmpPosY);
						canvas.drawBitmap(mLoadingBmp, matrix, null);

						long time = System.currentTimeMillis();
						if (50 <= (time - mLoadingMarkTimeStamp)) {
							mLoadingMarkTimeStamp = time;
							mLoadingMarkRotate += 22.5f;
							if (360 <= mLoadingMarkRotate) {
								mLoadingMarkRotate -= 360;
							}
						}
					}

					// Thumbnails are laid out column by column. y grows by each thumbnail's height
					// until THUMBNAIL_LINE_MAX items are placed, then x moves right by the width
					// minus 2 and y returns to the top. With 3 lines, items 0-2 form column 0 and
					// item 3 starts column 1. mMoveX is 0 or negative and shifts every column
					// left.
					int line    		= 0;
					int x       		= mThumbnailStartPosX;
					int y   			= mThumbnailStartPosY;
					boolean drawFreeLock = false;

					/** ------------------------- */
					/** サムネイル領域の描画      */
					/** ------------------------- */
					synchronized (BMP_SYNC) {
						if (mThumbnailList != null) {
							for (int cnt = 0; cnt < mThumbnailList.size(); cnt++) {

								if (mDrawCancel) {
									return;
								}

								ThumbnailBitmap thumbnail = mThumbnailList.get(cnt);

								if (thumbnail != null) {							

									// Items more than two surface widths left or right of the view
									// are not drawn and get resetPos instead. At most one master
									// image that has not been loaded yet is loaded per frame
									// (drawFreeLock), so decoding is spread over several frames
									// while scrolling.
									if (x + mMoveX < mDispWidth * 2 * -1 || mDispWidth * 2 < x + mMoveX) {
										thumbnail.resetPos();

									} else {

										/** 未画像読込の場合、サムネイルを読込 */
										if (!thumbnail.isLoadImg() && !drawFreeLock) {
											drawFreeLock = true;
											thumbnail.loadMasterImg(mContext);
										}
										thumbnail.doDraw(canvas, (int) (x + mMoveX), y, mContext);
									}

									line++;
									if (line < THUMBNAIL_LINE_MAX) {
										y += thumbnail.getHeight();

									} else {
										x += (thumbnail.getWidth() - 2);
										y  = mThumbnailStartPosY;
										line = 0;
									}
								}
							}
						}
					}

					/** -------------------------------- */
					/** ベストショットエリアの描画       */
					/** -------------------------------- */
					drawBestShot(canvas);

					/** -------------------------------- */
					/** ムーブ画像の描画(最前面)         */
					/** -------------------------------- */
					synchronized (BMP_SYNC) {
						if (mMoveBmp != null) {
							mMoveBmp.doMoveDraw(canvas, mMovePosX, mMovePosY, mContext);
						}
					}

					/** ------------------------- */
					/** 画像データの描画(全面)    */
					/** ------------------------- */
					synchronized (BMP_SYNC) {
						if (mTouchBmp != null) {
							mTouchBmp.doBigScalDraw(canvas, mDispWidth, mDispHeight, mContext);
						}
					}

					/** ------------------------- */
					/** 削除アニメーションの描画  */
					/** ------------------------- */
					if (mAnimationBmp != null) {
						// doDeleteAnimation returns false once it has finished, which clears
						// mAnimationBmp; the animation runs at mMovePosX/mMovePosY, the last drag
						// position.
						if (!mAnimationBmp.doDeleteAnimation(canvas, mMovePosX, mMovePosY)) {
							mAnimationBmp = null;
						}
					}

					canvas.restore();
					getHolder().unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * ベストショットエリアの描画.
	 * @param canvas キャンバスオブジェクト
	 */
	private void drawBestShot(Canvas canvas) {

		// mBestShotItemNum is the index of the strip item shown in the leftmost slot; it is read
		// under the lock because touch handling changes it.
		int itemNum = 0;
		synchronized (BMP_SYNC) {
			itemNum = mBestShotItemNum;
		}
		if (0 <= itemNum) {
			// Slots are spaced evenly. With a 720-pixel strip, 120-pixel items and 5 slots, space
			// = (720-600)/6 = 20, so slot i starts at 20 + 140*i. The same formula appears in
			// onTouchEvent and in both layout builders, so all of them must change together.
			int space = (mBestShotAreWidth - mBestShotItemWidth * BESTSHOT_ITEM_AREA_NUM) / (BESTSHOT_ITEM_AREA_NUM + 1);
			int y = mBestShotAreaPosY + (mBestShotAreHeight - ThumbnailBitmap.getMiniHeight()) / 2;

			for (int i = 0; i < BESTSHOT_ITEM_AREA_NUM; i++) {
				if (mDrawCancel) {
					return;
				}

				int x = mBestShotAreaPosX + (mBestShotItemWidth + space) * i + space;
				// Slots past the end of the list stay empty, showing only the frame that was
				// painted into the base image.
				int num = itemNum + i;

				/** 画像を描画 */
				synchronized (BMP_SYNC) {
					if (mBestShotItemList != null) {

						int size = mBestShotItemList.size();
						if (num < size) {

							ThumbnailBitmap thum = mBestShotItemList.get(num);
							if (thum != null) {
								thum.doMiniScalDraw(canvas, x - 6, y - 1, mContext);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * ストレージ上のアイテムを削除.
	 * @param fileName プルパス文字列
	 */
	public void removeItem(String fileName) {
		// Removes only the first grid entry with a matching path; the strip list is not touched.
		synchronized (BMP_SYNC) {
			if (mThumbnailList != null) {
				for (int i = 0; i < mThumbnailList.size(); i++) {
					ThumbnailBitmap bitmap = mThumbnailList.get(i);
					if (bitmap.getFilePath().equals(fileName)) {
						BLog.d(TAG, "removeItem file=" + fileName);
						mThumbnailList.remove(i);
						break;
					}
				}
			}
		}
	}

	/**
	 * 画像を解放.
	 */
	public void memoryFree() {

		synchronized (BMP_SYNC) {
			if (mThumbnailList != null) {

				BLog.d(TAG, "memoryFree");

				// Keeps the master images of thumbnails whose last draw X is between -120 and the
				// surface width, and recycles all others. It runs when ThumbnailBitmap reports low
				// memory and before each base image rebuild; doDraw reloads images one per frame
				// once they come back into range.
				for (ThumbnailBitmap bitmap : mThumbnailList) {
					if (LEFT_BLANK_SPACE <= bitmap.getDrawPosX() && bitmap.getDrawPosX() <= mDispWidth) {
						continue;
					}
					bitmap.recycleMasterImg();
				}
			}
		}
	}

	/**
	 * スレッド休止 t:休止時間 0以下は1ミリ秒.
	 * @param time 待ちミリ秒
	 */
	private void sleep(int time) {
		try {
			// Zero or negative times become 1 ms. An interrupt is printed and ends the wait early.
			Thread.sleep(time <= 0 ? 1 : time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * 全体描画の画像判定.
	 * @return 表示状態フラグ
	 */
	public boolean isShowBigScalImg() {
		synchronized (BMP_SYNC) {
			return mTouchBmp != null ? true : false;
		}
	}

	/**
	 * 全体描画の画像消去.
	 */
	public void clearShowBigScalImg() {
		synchronized (BMP_SYNC) {
			// Recycles the full-screen bitmap and clears the reference, so doDraw stops painting
			// it and isShowBigScalImg returns false.
			if (mTouchBmp != null) {
				mTouchBmp.recycleBigScalImg();
				mTouchBmp = null;			
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean callSuper = true;

		// Input is ignored until setup is exactly complete and while a fling animation runs.
		// Returning true keeps the rest of the gesture coming to this view.
		if (mFinishFlg != FINISH_START_INIT || mMainThreadStop || !mRun || mFlingLock) {
			return callSuper;
		}

		boolean callDetector = true;
		flagOn(FINISH_ON_TOUCH);

		int x = (int) event.getX();
		int y = (int) event.getY();

		/** NULL判定用にBestShotリストを一時保持 */
		ArrayList<ThumbnailBitmap> bmpList = mBestShotItemList;
		// The strip index, size and selection are read once per event; the ACTION_UP drop logic
		// works from these values.
		if (bmpList == null) {
			return callSuper;
		}

		int bestShotItemNum = mBestShotItemNum;
		int bestShotItemSize = bmpList.size();
		int bestShotItemSelectNum = mBestShotItemSelectNum;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			mScrolling = false;

			mTouchDownX = x;
			mTouchDownY = y;

			// The Back and Home hit areas are widened by 10 pixels on every side; the storage and
			// OK buttons use their exact bounds. All comparisons are strict.
			int scropw = 10, scroph = 10;

			if (mBackButtonPosX - scropw < x && x < mBackButtonPosX + mBackButtonWidth + scropw &&
					mBackButtonPosY - scroph < y && y < mBackButtonPosY + mBackButtonHeight + scroph) {

				// The pressed image is stamped onto the base bitmap at once; the press only takes
				// effect at ACTION_UP.
				Bitmap bmp = Resource.getDrawable(mContext, "p04_01b_backclick");
				Canvas canvas = new Canvas(mBaseBitmap);

				canvas.drawBitmap(bmp, mBackButtonPosX, mBackButtonPosY, null);

				bmp.recycle();
				mBackButton = true;

				callDetector = false;

			} else if (mHomeButtonPosX - scropw < x && x < mHomeButtonPosX + mHomeButtonWidth + scropw &&
					mHomeButtonPosY - scroph < y && y < mHomeButtonPosY + mHomeButtonHeight + scroph) {

				Bitmap bmp = Resource.getDrawable(mContext, "p03_08b_home");
				Canvas canvas = new Canvas(mBaseBitmap);

				canvas.drawBitmap(bmp, mHomeButtonPosX, mHomeButtonPosY, null);

				bmp.recycle();	
				mHomeButton = true;

				callDetector = false;

			} else if (mSdButtonPosX < x && x < mSdButtonPosX + mSdButtonWidth && 
					mSdButtonPosY < y && y < mSdButtonPosY + mSdButtonHeight) {
				// The storage buttons act on touch-down and skip the gesture detector.
				callDetector = false;

				selectSdCard();

			} else if(mStorageButtonPosX < x && x < mStorageButtonPosX + mStorageButtonWidth && 
					mStorageButtonPosY < y && y < mStorageButtonPosY + mStorageButtonHeight) {
				callDetector = false;

				selectNetStorage("", "");

			} else if (mOkButtonPosX < x && x < mOkButtonPosX + mOkButtonWidth && 
					mOkButtonPosY < y && y < mOkButtonPosY + mOkButtonHeight) {

				Bitmap bmp = Resource.getDrawable(mContext, "p04_07b_okbtn");
				Canvas canvas = new Canvas(mBaseBitmap);

				canvas.drawBitmap(bmp, mOkButtonPosX, mOkButtonPosY, null);

				bmp.recycle();
				mOkButton = true;

				callDetector = false;

			} else {

				// Any other touch-down can start a scroll, a drag or a tap. If a full-screen image
				// is showing, this touch only closes it, and returning false stops the rest of the
				// gesture from being delivered.
				mScrollX = x;
				mScrollY = y;

				/** 手前の画像を閉じる */
				synchronized (BMP_SYNC) {
					if (mTouchBmp != null) {
						mTouchBmp.recycleBigScalImg();
						mTouchBmp = null;	
						callDetector = false;
						callSuper = false;
						break;
					}
				}

				/** タッチ開始時間を記録 */
				mTouchDownTime = System.currentTimeMillis();
			}
			break;
		case MotionEvent.ACTION_MOVE:

			/** 移動画像を移動 */
			if (mMoveBmp != null) {
				// While an item is being dragged, moves only update its draw position.
				mMovePosX = x;
				mMovePosY = y;
				break;
			}

			// A positive movX means the finger has moved left of the reference point, and a
			// positive movY means it has moved up.
			int movX = mScrollX - x;
			int movY = mScrollY - y;

			if (!mThumbnailAreaScrollMode) {

				/** ベストショットエリア内の操作 */
				if (mBestShotAreaPosX < x && x < mBestShotAreaPosX + mBestShotAreWidth && 
						mBestShotAreaPosY < y && y < mBestShotAreaPosY + mBestShotAreHeight) {

					int size = 0;
					synchronized (BMP_SYNC) {
						size = mBestShotItemList.size();
					}

					if (-(mBestShotItemWidth / 2) > movY || mBestShotItemWidth / 2 < movY) {

						// Inside the strip, a vertical move of more than half an item width (over
						// 60 pixels for 120-pixel items) picks up the item under the finger. Its
						// mini drawing is turned off so that only the dragged copy shows, and its
						// index is kept for ACTION_UP. The slot rectangles are raised 5 pixels,
						// matching the frames drawn by the layout builders.
						int space = (mBestShotAreWidth - mBestShotItemWidth * BESTSHOT_ITEM_AREA_NUM) / (BESTSHOT_ITEM_AREA_NUM + 1);
						int ay = mBestShotAreaPosY + (mBestShotAreHeight - mBestShotItemHeight) / 2 - 5;

						for (int i = 0; i < BESTSHOT_ITEM_AREA_NUM; i++) {
							int ax  = mBestShotAreaPosX + (mBestShotItemWidth + space) * i + space;

							/** タッチ位置のアイテム */
							if (ax < x && x < ax + mBestShotItemWidth && ay < y && y < ay + mBestShotItemHeight) {
								int num = bestShotItemNum + i;
								if (num < bestShotItemSize) {
									mMovePosX = (int)event.getX();
									mMovePosY = (int)event.getY();

									synchronized (BMP_SYNC) {
										mMoveBmp = mBestShotItemList.get(num);
										mMoveBmp.setMiniDrawOff(true);
									}

									/** ベストショットリスト上の選択の位置を記憶 */
									synchronized (BMP_SYNC) {
										mBestShotItemSelectNum = num;
									}
								}
								break;
							}
						}
					} else if (size != 0) {
						// Otherwise, horizontal travel of more than one item width moves the strip
						// by one item and resets the reference X. Example: with 120-pixel items, a
						// 130-pixel move left gives movX 130 and raises the first shown index by
						// one, capped at size-1 so the last item stays visible; moving right
						// lowers it, but never below 0.
						if (-mBestShotItemWidth > movX) {
							mBestShotItemNum--;
							if (mBestShotItemNum < 0) {
								mBestShotItemNum = 0;
							}
							mScrollX = x;
						}
						if (mBestShotItemWidth < movX) {
							mBestShotItemNum++;
							if (size <= mBestShotItemNum) {
								mBestShotItemNum = size - 1;
							}
							mScrollX = x;
						}
					}

					// Every move inside the strip is used up here and never scrolls the grid.
					callDetector = false;
					callSuper = false;
					break;
				}

				/** 上下に反応 */
				if (-40 > movY || 40 < movY) {
					if (mScrolling) {
						break;
					}

					// A vertical move beyond 40 pixels outside the strip starts dragging the
					// visible grid thumbnail under the original touch-down point, not under the
					// current finger position; the event is then used up without any scrolling.
					synchronized (BMP_SYNC) {
						for(int i = 0; i < mThumbnailList.size(); i++) {
							ThumbnailBitmap bitmap = mThumbnailList.get(i);
							if (LEFT_BLANK_SPACE <= bitmap.getDrawPosX() && bitmap.getDrawPosX() <= mDispWidth) {

								if (bitmap.isTouch(mTouchDownX, mTouchDownY)) {
									mMovePosX = (int)event.getX();
									mMovePosY = (int)event.getY();

									/** 移動画像をセット */
									synchronized (BMP_SYNC) {
										mMoveBmp = bitmap;
									}
									break;
								}
							}
						}
					}
					callSuper = false;
					break;
				}

				/** BestShotエリアより下部は無視 */
				if (mBestShotAreaPosY <= y) {
					break;
				}

				synchronized (BMP_SYNC) {
					// Moves at or below the strip's top edge never scroll the grid. The dead zone
					// is half a thumbnail width, or 50 pixels when the grid is empty. Once a move
					// leaves it, mTouchDownX becomes the current X, so that first step adds
					// nothing to mMoveX.
					int MIN = 50;
					if (mThumbnailList.size() != 0) {
						MIN = mThumbnailList.get(0).getWidth() / 2;
					}

					/** 微妙な動きを認識しない */
					if (-MIN < movX && movX < MIN && -MIN < movY && movY < MIN) {
						break;
					}
					mTouchDownX = x;
				}
			}

			synchronized (BMP_SYNC) {
				if (mThumbnailList != null) {
					if (mThumbnailList.size() == 0) {
						break;
					}

					// From here until ACTION_UP, later moves skip the strip and drag checks.
					mThumbnailAreaScrollMode = true;

					// Example: 30 thumbnails in 3 lines and 6 columns leave 12 items over;
					// ceil(12/3) = 4 extra columns times (200-2) gives a limit of -792. A list
					// that fits on screen gets a limit of 0 and cannot scroll.
					int MAX = 0;
					if (mThumbnailList.size() <= THUMBNAIL_ROW_MAX * THUMBNAIL_LINE_MAX) {
						MAX = 0;
					} else {
						ThumbnailBitmap thumbnail = mThumbnailList.get(0);
						int w = thumbnail.getWidth() - 2;
						int size = mThumbnailList.size() - THUMBNAIL_LINE_MAX * THUMBNAIL_ROW_MAX;
						MAX = (int)Math.ceil(size / (1.0f * THUMBNAIL_LINE_MAX)) * w;
						if (thumbnail != null) {
							// A limit smaller than one thumbnail width is raised to one column
							// step.
							if (MAX < thumbnail.getWidth()) {
								MAX = w;
							}
						}
					}

					MAX *= -1;

					// Doubling the change makes the grid move twice as far as the finger; the
					// result is held between the limit and 0.
					mMoveX += (x - mTouchDownX) * 2;

					mTouchDownX = x;
					if (0 < mMoveX) {
						mMoveX = 0;
					}
					if (mMoveX < MAX) {
						mMoveX = MAX;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:

			mScrolling = false;
			mThumbnailAreaScrollMode = false;

			// Releasing after pressing Back or Home restores the header, stops the render loop and
			// broadcasts the matching action, wherever the finger is lifted.
			if (mBackButton) {
				Canvas canvas = new Canvas(mBaseBitmap);
				canvas.drawBitmap(mButtonCashBmp, 0.0f, 0.0f, null);
				mMainThreadStop = true;

				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
			}
			if (mHomeButton) {
				Canvas canvas = new Canvas(mBaseBitmap);
				canvas.drawBitmap(mButtonCashBmp, 0.0f, 0.0f, null);
				mMainThreadStop = true;

				mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_HOME_BUTTON_DOWN"));
			}
			// OK goes back to its normal image and only proceeds when the strip holds at least one
			// item.
			if (mOkButton) {

				Bitmap bmp = Resource.getDrawable(mContext, "p04_07a_okbtn");
				Canvas canvas = new Canvas(mBaseBitmap);

				canvas.drawBitmap(bmp, mOkButtonPosX, mOkButtonPosY, null);
				bmp.recycle();

				synchronized (BMP_SYNC) {
					if (mBestShotItemList.size() != 0) {
						mMainThreadStop = true;
						mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_OK_BUTTON_DOWN"));
					}
				}
			}

			// A button release ends the event here, without any drop handling or gesture
			// detection.
			if (mBackButton || mHomeButton || mOkButton) {
				mBackButton = false;
				mHomeButton = false;
				mOkButton = false;
				callDetector = false;
				callSuper = false;
				break;
			}

			/** 移動画像を降ろす */
			if (mMoveBmp != null) {
				mMoveBmp.setMiniDrawOff(false);

				/** 選択した画像がベストショットの時は入れ替える */
				if (bestShotItemSelectNum != -1) {

					// For a drag that began in the strip, a drop inside the strip moves the item
					// to the slot under the finger. A drop anywhere else unselects the item,
					// removes it from the strip and starts its falling animation at the drop
					// point.
					if (mBestShotAreaPosX <= x && x <= mBestShotAreaPosX + mBestShotAreWidth && 
							!(y < mBestShotAreaPosY || mBestShotAreaPosY + mBestShotAreHeight < y)) {

						int space = (mBestShotAreWidth - mBestShotItemWidth * BESTSHOT_ITEM_AREA_NUM) / (BESTSHOT_ITEM_AREA_NUM + 1);
						int ay = mBestShotAreaPosY + (mBestShotAreHeight - mBestShotItemHeight) / 2;

						/** 補正をかける */
						ay -= 5;

						for (int i = 0; i < BESTSHOT_ITEM_AREA_NUM; i++) {
							int ax  = mBestShotAreaPosX + (mBestShotItemWidth + space) * i + space;

							if (ax < x && x < ax + mBestShotItemWidth && ay < y && y < ay + mBestShotItemHeight) {

								int num = bestShotItemNum + i;
								/** 空きエリアに降ろした場合は末尾へ移動 */
								if (bestShotItemSize <= num) {
									// A drop on an empty slot moves the item to the end. Example:
									// with 3 items, first shown index 0, a drop on slot 4 gives
									// num 4, which is at least 3.
									synchronized (BMP_SYNC) {
										ThumbnailBitmap move = mBestShotItemList.get(bestShotItemSelectNum);
										mBestShotItemList.remove(bestShotItemSelectNum);
										mBestShotItemList.add(move);
									}
									break;
								}

								/** 降ろした位置へ移動 */
								synchronized (BMP_SYNC) {
									// Removing and then inserting at num shifts the items between
									// the two positions by one place.
									ThumbnailBitmap move = mBestShotItemList.get(mBestShotItemSelectNum);
									mBestShotItemList.remove(mBestShotItemSelectNum);
									mBestShotItemList.add(num, move);
								}
								break;
							}
						}
					} else {
						synchronized (BMP_SYNC) {
							mBestShotItemList.get(bestShotItemSelectNum).selected(false);
							mBestShotItemList.remove(bestShotItemSelectNum);
							/** 移動画像の落ちアニメーション */
						}
						mAnimationBmp = mMoveBmp;
					}

				} else {
					/** ベストショットとかぶっているか判定 */
					if (mBestShotAreaPosX < x && x < mBestShotAreaPosX + mBestShotAreWidth && 
							mBestShotAreaPosY < y && y < mBestShotAreaPosY + mBestShotAreHeight) {

						// A grid item dropped on the strip is marked selected, and a copy is
						// inserted at the slot under the finger. It goes to the end when the
						// finger is over an empty slot or between slots.
						mMoveBmp.selected(true);

						int space = (mBestShotAreWidth - mBestShotItemWidth * BESTSHOT_ITEM_AREA_NUM) / (BESTSHOT_ITEM_AREA_NUM + 1);
						int ay = mBestShotAreaPosY + (mBestShotAreHeight - mBestShotItemHeight) / 2;

						/** 補正をかける */
						ay -= 5;

						// num starts as the list size, which means append.
						int num = bestShotItemSize;
						for (int i = 0; i < BESTSHOT_ITEM_AREA_NUM; i++) {
							int ax  = mBestShotAreaPosX + (mBestShotItemWidth + space) * i + space;

							if (ax < x && x < ax + mBestShotItemWidth && ay < y && y < ay + mBestShotItemHeight) {
								if (bestShotItemNum + i < bestShotItemSize) {
									num = bestShotItemNum + i;
								}	
								break;
							}
						}

						synchronized (BMP_SYNC) {
							mBestShotItemList.add(num, mMoveBmp.copy());
						}
					}
				}
			}

			// Clearing the drag state ends every drag, including drops that matched no slot, which
			// leave the lists unchanged.
			synchronized (BMP_SYNC) {
				mMoveBmp = null;
			}

			synchronized (BMP_SYNC) {
				mBestShotItemSelectNum = -1;
			}
			break;
		}

		// Only plain grid and strip touches reach the gesture detector, which then calls onFling
		// and onSingleTapUp.
		if (callDetector) {
			mGestureDetector.onTouchEvent(event);
		}

		flagOff(FINISH_ON_TOUCH);
		return callSuper;
	}

	@Override
	public boolean onDown(MotionEvent event) { return false; }

	@Override
	public boolean onFling(MotionEvent lastEvent, MotionEvent currentEvent, final float x, final float y) {

		// Only short flicks act: within 200 ms of touch-down, with at most 80 pixels of travel
		// from the down point on each axis, and above the strip. Anything else returns false and
		// does nothing.
		long timePass = System.currentTimeMillis() - mTouchDownTime;
		int movX = (int)currentEvent.getX();
		int movY = (int)currentEvent.getY();

		final int aveX = mScrollX - movX;
		int aveY = mScrollY - movY;

		if (200 < timePass) {
			return false;
		}
		if (-80 > aveX || 80 < aveX) {
			return false;
		}
		if (-80 > aveY || 80 < aveY) {
			return false;
		}
		
		/** ベストショットエリアより下では発動させない */
		if (mBestShotAreaPosY <= movY) {
			return false;
		}

		// Animates the grid on a worker thread with mFlingLock set, so onTouchEvent ignores input
		// meanwhile. A flick to the left (aveX > 0) makes mMoveX more negative and shows later
		// columns.
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				mFlingLock = true;

				int MAX = 0;
				int time;
				int add;

				synchronized (BMP_SYNC) {
					/** スクロールの最大値設定 */
					if (mThumbnailList.size() <= THUMBNAIL_ROW_MAX * THUMBNAIL_LINE_MAX) {
						MAX = 0;
					} else {
						ThumbnailBitmap thumbnail = mThumbnailList.get(0);
						int w = thumbnail.getWidth() - 2;
						int size = mThumbnailList.size() - THUMBNAIL_LINE_MAX * THUMBNAIL_ROW_MAX;
						MAX = (int)Math.ceil(size / (1.0f * THUMBNAIL_LINE_MAX)) * w;
						if (MAX < w) {
							MAX = w;
						}					
					}
					MAX *= -1;

					time = 50;
					add = 8;
				}

				// Moves in steps of 8 pixels for up to one surface width and stops early at either
				// scroll limit. The delay counter falls from 50 only while i is below 49 (7
				// steps), then stays at 1 and rises near the end. The sleep is time/10 ms, so
				// early steps wait 4 ms and later steps 1 ms.
				for (int i = 0; i < mDispWidth; i += add) {
					synchronized (BMP_SYNC) {
						mMoveX += (aveX > 0 ? -add : add);
						if (i < 49) {
							time--;
						} else if (mDispWidth - 50 <= i) {
							time++;
						} else {
							time = 1;
						}
						if (0 < mMoveX) {
							mMoveX = 0;
							break;
						}
						if (mMoveX < MAX) {
							mMoveX = MAX;
							break;
						}
					}
					sleep(time / 10);
				}

				mFlingLock = false;
			}
		}).start();
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) { ; }

	@Override
	public boolean onScroll(MotionEvent lastEvent, MotionEvent currentEvent, float x, float y) { return false; }

	@Override
	public void onShowPress(MotionEvent event) { ; }

	@Override
	public boolean onSingleTapUp(MotionEvent event) {

		/** ベストショット画像セレクト */
		int bestShotItemNum;
		int btmSize;

		// Visible strip items are tested first, then visible grid thumbnails; the first hit wins,
		// and the method returns false in every case.
		synchronized (BMP_SYNC) {
			bestShotItemNum = mBestShotItemNum;
			btmSize         = mBestShotItemList.size();
		}

		for(int i = 0; i < BESTSHOT_ITEM_AREA_NUM; i++) {
			int num = bestShotItemNum + i;
			if (btmSize <= num) {
				break;
			}
			synchronized (BMP_SYNC) {
				if (mBestShotItemList.get(num).isTouchForMini(event)) {

					BLog.d(TAG, "Touch: " + mBestShotItemList.get(num).getFilePath());

					mTouchBmp = mBestShotItemList.get(num);

					/** 1:画像ファイル */
					if (1 == mTouchBmp.getFileType()) {

						// File type 1 (an image) opens the full-screen image that doDraw paints;
						// where DeviceChecker.isEchoDevice is true, the path is broadcast instead.
						// Any other type starts movie playback: the parameters go into the parent
						// item, the grid offset is saved for run() to restore, and the position is
						// broadcast.
						if (DeviceChecker.isEchoDevice(mContext)) {

							Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_IMG_FILE_CLICK");
							intent.putExtra("file_path", mTouchBmp.getFilePath());

							mContext.sendBroadcast(intent);
							mTouchBmp = null;

						} else {
							mTouchBmp.createBigScalImg(mDispWidth, mDispHeight, mContext);
						}

					} else {
						BLog.d(TAG, "P05 Start request: " + mTouchBmp.getFilePath());

						// 再生パラメータの設定 
						mBean.setP05Param(mTouchBmp.getNumber(), mTouchBmp.getFilePath(), mTouchBmp.getBestShotTime());

						// Saved per orientation so that the next run() can put the grid back where
						// the user left it.
						P04Preferences.saveMoveX(mContext, mMoveX, mOrientation);

						final Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_MOVIE_FILE_CLICK");
						intent.putExtra("POS", mTouchBmp.getBestShotTime());
						mContext.sendBroadcast(intent);

						mTouchBmp = null;
					}

					return false;
				}
			}
		}

		synchronized (BMP_SYNC) {
			for(int i = 0; i < mThumbnailList.size(); i++) {
				ThumbnailBitmap bitmap = mThumbnailList.get(i);
				if (LEFT_BLANK_SPACE <= bitmap.getDrawPosX() && bitmap.getDrawPosX() <= mDispWidth) {
					if (bitmap.isTouch((int)event.getX(), (int)event.getY())) {						

						BLog.d(TAG, "Touch: " + bitmap.getFilePath());

						mTouchBmp = bitmap;

						/** 1:画像ファイル 3:開いているアルバム 4:閉じているアルバム */
						if (1 == mTouchBmp.getFileType()) {

							if (DeviceChecker.isEchoDevice(mContext)) {

								Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_IMG_FILE_CLICK");
								intent.putExtra("file_path", mTouchBmp.getFilePath());

								mContext.sendBroadcast(intent);
								mTouchBmp = null;

							} else {
								mTouchBmp.createBigScalImg(mDispWidth, mDispHeight, mContext);
							}
						} else if (3 == mTouchBmp.getFileType()) {
							// Type 3, the open album entry, goes back to the net storage top
							// level; type 4 opens that album using its URL and name.
							BLog.d(TAG, "Touch is album open thumbnail.");
							selectNetStorage("", "");
							mTouchBmp = null;
						} else if (4 == mTouchBmp.getFileType()) {
							BLog.d(TAG, "Touch is album close thumbnail.");
							selectNetStorage(mTouchBmp.getUrl(), mTouchBmp.getAlbumName());
							mTouchBmp = null;
						} else {
							BLog.d(TAG, "P05 Start request: " + mTouchBmp.getFilePath());

							// 再生パラメータの設定 
							mBean.setP05Param(-1, mTouchBmp.getFilePath(), mTouchBmp.getBestShotTime());

							// Grid items pass -1 as the number, while strip items pass their own
							// getNumber().
							P04Preferences.saveMoveX(mContext, mMoveX, mOrientation);

							final Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_MOVIE_FILE_CLICK");
							intent.putExtra("POS", mTouchBmp.getBestShotTime());
							mContext.sendBroadcast(intent);

							mTouchBmp = null;
						}

						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * フラグをオンにする.
	 */
	private synchronized void flagOn(int flag) {
		// The bit is added only when it is absent, so repeated calls never carry into a
		// neighbouring bit; flagOff likewise subtracts only a bit that is set. Both are
		// synchronized on the view, but isFlag reads without locking.
		if ((mFinishFlg & flag) != flag) {
			mFinishFlg += flag;
		}
	}

	/**
	 * フラグをオフにする.
	 */
	private synchronized void flagOff(int flag) {
		if ((mFinishFlg & flag) == flag) {
			mFinishFlg -= flag;
		}
	}

	/**
	 * フラグが立っているか.
	 */
	private boolean isFlag(int flag) {
		return (mFinishFlg & flag) == flag ? true : false;
	}

	public void free() {

		BLog.d(TAG, "free");

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Waits, like surfaceDestroyed, for all four setup bits and for run() to return.
				// It then recycles every master image and sets both static lists to null, which
				// makes doDraw and the loader callbacks skip their list work.
				while (mFinishFlg != FINISH_ALL || mRun) {
					sleep(10);
				}

				synchronized (BMP_SYNC) {
					if (mBestShotItemList != null) {
						for (ThumbnailBitmap bmp : mBestShotItemList) {
							bmp.recycleMasterImg();
						}
						mBestShotItemList.clear();
						mBestShotItemList = null;
					}
					if (mThumbnailList != null) {
						for (ThumbnailBitmap bmp : mThumbnailList) {
							bmp.recycleMasterImg();
						}
						mThumbnailList.clear();
						mThumbnailList = null;
					}
				}

				System.gc();
			}
		}).start();
	}

	/**
	 * ベース画像生成.
	 */
	private void createBaseImg() {

		// Builds the portrait base image: the scaled background, the Home, Back, SD and net
		// storage buttons, a cached header, the OK button, the strip background and the empty slot
		// frames. It also sets every position used for hit tests. If the activity is finishing it
		// returns early between steps, and the positions not reached keep their previous values.
		synchronized (mContext) {

			BLog.d(TAG, "createBaseImg");

			// Frees off-screen thumbnails and the previous base image first. The allocations that
			// follow can throw OutOfMemoryError, which surfaceChanged catches and retries.
			memoryFree();
			System.gc();

			synchronized (DRAW_SYNC) {
				if (null != mBaseBitmap) {
					mBaseBitmap.recycle();
				}
				mBaseBitmap = CustomBitmapFactory.createBitmap(mDispWidth, mDispHeight, Bitmap.Config.RGB_565);
			}

			if (mContext.isFinishing()) {
				return;
			}

			Canvas canvas = null;

			synchronized (DRAW_SYNC) {
				canvas = new Canvas(mBaseBitmap);

				Bitmap bg = Resource.getDrawable(mContext, "p01_02_back");
				Rect src = new Rect(0, 0, bg.getWidth(), bg.getHeight());
				Rect dst = new Rect(0, 0, mBaseBitmap.getWidth(), mBaseBitmap.getHeight());

				canvas.drawBitmap(bg, src, dst, null);

				bg.recycle();
			}

			if (mContext.isFinishing()) {
				return;
			}

			System.gc();

			/** サムネイルの幅高さを計測する */
			int thumbnailW = 0;
			int thumbnailH = 0;

			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				Resource.getDrawable(mContext, "p04_02b_mask", options);
				thumbnailW = options.outWidth;
				thumbnailH = options.outHeight;
			}

			// Centres the grid, whose columns each step by the width minus 2. Example: a 720-pixel
			// surface with 3 columns of 200 gives (720-600+6)/2 = 63.
			mThumbnailStartPosX = (mDispWidth - THUMBNAIL_ROW_MAX * thumbnailW + THUMBNAIL_ROW_MAX * 2) / 2;
			mThumbnailStartPosY = 67;

			if (mContext.isFinishing()) {
				return;
			}

			{
				/** Homeボタン配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "p03_08a_home");
				mHomeButtonWidth = bmp.getWidth();
				mHomeButtonHeight = bmp.getHeight();
				mHomeButtonPosX = mDispWidth - mHomeButtonWidth;
				mHomeButtonPosY = 0;
				// Copies the corner under the Home button before the icon is drawn there, for use
				// by the flashing thread.
				mHomeButtonBaseBitmap = Bitmap.createBitmap(mHomeButtonWidth, mHomeButtonHeight, Bitmap.Config.RGB_565);
				Canvas backC = new Canvas(mHomeButtonBaseBitmap);
				Rect src = new Rect(0, 0, mHomeButtonWidth, mHomeButtonHeight);
				Rect dst = new Rect(0, 0, mHomeButtonWidth, mHomeButtonHeight);
				backC.drawBitmap(mBaseBitmap, src, dst, null);

				canvas.drawBitmap(bmp, mHomeButtonPosX, mHomeButtonPosY, null);

				bmp.recycle();
			}

			if (mContext.isFinishing()) {
				return;
			}

			{
				/** Backボタン配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "p04_01_back");
				mBackButtonWidth = bmp.getWidth();
				mBackButtonHeight = bmp.getHeight();
				mBackButtonPosX = 0;
				mBackButtonPosX = 0;

				canvas.drawBitmap(bmp, mBackButtonPosX, mBackButtonPosY, null);

				bmp.recycle();
			}

			System.gc();

			{
				/** SDボタンを配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "sdcard1");
				mSdButtonWidth = bmp.getWidth();
				mSdButtonHeight = bmp.getHeight();
				mSdButtonPosX = mDispWidth / 2 - mSdButtonWidth - 30;
				mSdButtonPosY = 5;

				canvas.drawBitmap(bmp, mSdButtonPosX, mSdButtonPosY, null);

				bmp.recycle();
			}

			{
				/** 読み込み中を配置　*/
				mLoadingBmp = Resource.getDrawable(mContext, "loading_05").copy(Bitmap.Config.ARGB_8888, true);
				mLoadingBmpWidth = mLoadingBmp.getWidth();
				mLoadingBmpHeight = mLoadingBmp.getHeight();
				mLoadingBmpPosX = mDispWidth / 2 - mLoadingBmpWidth / 2;
				mLoadingBmpPosY = 5;
			}

			{
				/** NetStrageボタンを配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "netstorage1");
				mStorageButtonWidth = bmp.getWidth();
				mStorageButtonHeight = bmp.getHeight();
				mStorageButtonPosX = mDispWidth / 2 + 30;
				mStorageButtonPosY = 5;

				canvas.drawBitmap(bmp, mStorageButtonPosX, mStorageButtonPosY, null);
				bmp.recycle();
			}

			{
				/** ボタン領域をキャッシュする */
				mButtonCashBmp = CustomBitmapFactory.createBitmap(mDispWidth, 70, Bitmap.Config.ARGB_8888);
				// Taken after both storage buttons are drawn in their normal state and before the
				// OK button and strip; only the top 70 rows are captured.
				Rect s = new Rect(0, 0, mButtonCashBmp.getWidth(), mButtonCashBmp.getHeight());
				Rect d = new Rect(0, 0, mButtonCashBmp.getWidth(), mButtonCashBmp.getHeight());
				Canvas c = new Canvas(mButtonCashBmp);
				c.drawBitmap(mBaseBitmap, s, d, null);
			}
			
			if (mContext.isFinishing()) { return; }			

			{
				/** OKボタン配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "p04_07a_okbtn");
				mOkButtonWidth = bmp.getWidth();
				mOkButtonHeight = bmp.getHeight();
				mOkButtonPosX = (mDispWidth - mOkButtonWidth) / 2;
				// The OK button sits centred, 5 pixels above the bottom edge.
				mOkButtonPosY = mDispHeight - mOkButtonHeight - 5;
				canvas.drawBitmap(bmp, mOkButtonPosX, mOkButtonPosY, null);
				bmp.recycle();
			}

			if (mContext.isFinishing()) {
				return;
			}

			{
				/** ベストショット領域配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "p04_03_graybase");
				mBestShotAreWidth = mDispWidth;
				mBestShotAreHeight = bmp.getHeight();

				/** サムネイルエリア下部からOKボタンの上までの間の位置とする */
				int h = mDispHeight;
				// The strip goes a quarter of the way down the gap between the grid bottom and the
				// OK button. Example: height 1280, start 67, 7 lines of 150 and an 80-pixel OK
				// button give h = 1280-1117-85 = 78, so the strip top is 1117+19 = 1136.
				h -= mThumbnailStartPosY + THUMBNAIL_LINE_MAX * thumbnailH;
				h -= (mOkButtonHeight + 5);

				mBestShotAreaPosX = 0;
				mBestShotAreaPosY = mThumbnailStartPosY + THUMBNAIL_LINE_MAX * thumbnailH + h / 4;

				/** サイズ指定描画 */
				Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				Rect dst = new Rect(mBestShotAreaPosX, mBestShotAreaPosY, mBestShotAreaPosX + mBestShotAreWidth, mBestShotAreaPosY + mBestShotAreHeight);
				canvas.drawBitmap(bmp, src, dst, null);
				bmp.recycle();
			}

			if (mContext.isFinishing()) {
				return;
			}

			{
				/** ベストショット領域配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "p04_03_graybase");
				mBestShotAreWidth = mDispWidth;
				mBestShotAreHeight = bmp.getHeight();

				/** サムネイルエリア下部からOKボタンの上までの間の位置とする */
				int h = mDispHeight;
				// This block repeats the placement 5 pixels higher (1131 in the example above) and
				// overwrites mBestShotAreaPosY, so this later value is the one used by drawing and
				// hit tests.
				h -= mThumbnailStartPosY + THUMBNAIL_LINE_MAX * thumbnailH;
				h -= (mOkButtonHeight + 5);

				mBestShotAreaPosX = 0;
				mBestShotAreaPosY = mThumbnailStartPosY + THUMBNAIL_LINE_MAX * thumbnailH + h / 4 - 5;

				/** サイズ指定描画 */
				Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				Rect dst = new Rect(mBestShotAreaPosX, mBestShotAreaPosY, mBestShotAreaPosX + mBestShotAreWidth, mBestShotAreaPosY + mBestShotAreHeight);
				canvas.drawBitmap(bmp, src, dst, null);
				bmp.recycle();
			}

			if (mContext.isFinishing()) {
				return;
			}

			{
				/** ベストショットアイテム配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "p04_04_iconbase");

				mBestShotItemWidth = bmp.getWidth();
				mBestShotItemHeight = bmp.getHeight();

				if (mContext.isFinishing()) {
					return;
				}

				/** サムネイルエリア下部からOKボタンの上までの間の位置とする */
				int space = (mBestShotAreWidth - mBestShotItemWidth * BESTSHOT_ITEM_AREA_NUM) / (BESTSHOT_ITEM_AREA_NUM + 1);
				// The slot frames are drawn 5 pixels above the strip's vertical centre, the same
				// offset the touch code uses for slot hit tests.
				int y = mBestShotAreaPosY + (mBestShotAreHeight - mBestShotItemHeight) / 2;

				/** 補正をかける */
				y -= 5;

				for (int i = 0; i < BESTSHOT_ITEM_AREA_NUM; i++) {
					int x  = mBestShotAreaPosX + (mBestShotItemWidth + space) * i + space;
					canvas.drawBitmap(bmp, x, y, null);
				}

				bmp.recycle();
			}
		}
		System.gc();
	}

	/**
	 * ベース画像生成(横向き).
	 */
	private void createBaseImgW() {

		// Landscape version of createBaseImg. It uses a different background, a grid fixed at (2,
		// 52), header buttons on the top edge, an OK button whose top is 10 pixels below the
		// surface height minus its own height, and a single strip placed 35 pixels above the
		// quarter-gap position.
		synchronized (mContext) {

			BLog.d(TAG, "createBaseImgW");

			memoryFree();
			System.gc();

			synchronized (DRAW_SYNC) {
				if (null != mBaseBitmap) {
					mBaseBitmap.recycle();
				}
				mBaseBitmap = CustomBitmapFactory.createBitmap(mDispWidth, mDispHeight, Bitmap.Config.RGB_565);
			}

			if (mContext.isFinishing()) {
				return;
			}

			Canvas canvas = null;

			synchronized (DRAW_SYNC) {
				canvas = new Canvas(mBaseBitmap);

				Bitmap bg = Resource.getDrawable(mContext, "p01w_02_back");
				Rect src = new Rect(0, 0, bg.getWidth(), bg.getHeight());
				Rect dst = new Rect(0, 0, mBaseBitmap.getWidth(), mBaseBitmap.getHeight());

				canvas.drawBitmap(bg, src, dst, null);

				bg.recycle();
			}

			if (mContext.isFinishing()) {
				return;
			}

			System.gc();

			/** サムネイルの幅高さを計測する */
			int thumbnailW = 0;
			int thumbnailH = 0;

			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				Resource.getDrawable(mContext, "p04_02b_mask", options);
				thumbnailW = options.outWidth;
				thumbnailH = options.outHeight;
			}

			// In landscape the grid is not centred; it starts at a fixed offset.
			mThumbnailStartPosX = 2;
			mThumbnailStartPosY = 52;

			if (mContext.isFinishing()) {
				return;
			}

			{
				/** Homeボタン配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "p03_08a_home");
				mHomeButtonWidth = bmp.getWidth();
				mHomeButtonHeight = bmp.getHeight();
				mHomeButtonPosX = mDispWidth - mHomeButtonWidth;
				mHomeButtonPosY = 0;
				mHomeButtonBaseBitmap = Bitmap.createBitmap(mHomeButtonWidth, mHomeButtonHeight, Bitmap.Config.RGB_565);
				Canvas backC = new Canvas(mHomeButtonBaseBitmap);
				Rect src = new Rect(0, 0, mHomeButtonWidth, mHomeButtonHeight);
				Rect dst = new Rect(0, 0, mHomeButtonWidth, mHomeButtonHeight);
				backC.drawBitmap(mBaseBitmap, src, dst, null);

				canvas.drawBitmap(bmp, mHomeButtonPosX, mHomeButtonPosY, null);

				bmp.recycle();
			}

			if (mContext.isFinishing()) {
				return;
			}

			{
				/** Backボタン配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "p04_01_back");
				mBackButtonWidth = bmp.getWidth();
				mBackButtonHeight = bmp.getHeight();
				mBackButtonPosX = 0;
				mBackButtonPosX = 0;

				canvas.drawBitmap(bmp, mBackButtonPosX, mBackButtonPosY, null);

				bmp.recycle();
			}

			{
				/** SDボタンを配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "sdcard1");
				mSdButtonWidth = bmp.getWidth();
				mSdButtonHeight = bmp.getHeight();
				mSdButtonPosX = mDispWidth / 2 - mSdButtonWidth - 30;
				mSdButtonPosY = 0;

				canvas.drawBitmap(bmp, mSdButtonPosX, mSdButtonPosY, null);

				bmp.recycle();
			}

			{
				/** 読み込み中を配置　*/
				mLoadingBmp = Resource.getDrawable(mContext, "loading_05").copy(Bitmap.Config.ARGB_8888, true);
				mLoadingBmpWidth = mLoadingBmp.getWidth();
				mLoadingBmpHeight = mLoadingBmp.getHeight();
				mLoadingBmpPosX = mDispWidth / 2 - mLoadingBmpWidth / 2;
				mLoadingBmpPosY = 0;			
			}

			{
				/** NetStrageボタンを配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "netstorage1");
				mStorageButtonWidth = bmp.getWidth();
				mStorageButtonHeight = bmp.getHeight();
				mStorageButtonPosX = mDispWidth / 2 + 30;
				mStorageButtonPosY = 0;

				canvas.drawBitmap(bmp, mStorageButtonPosX, mStorageButtonPosY, null);
				bmp.recycle();
			}

			if (mContext.isFinishing()) {
				return;
			}
			
			{
				/** ボタン領域をキャッシュする */
				mButtonCashBmp = CustomBitmapFactory.createBitmap(mDispWidth, 70, Bitmap.Config.ARGB_8888);
				Rect s = new Rect(0, 0, mButtonCashBmp.getWidth(), mButtonCashBmp.getHeight());
				Rect d = new Rect(0, 0, mButtonCashBmp.getWidth(), mButtonCashBmp.getHeight());
				Canvas c = new Canvas(mButtonCashBmp);
				c.drawBitmap(mBaseBitmap, s, d, null);
			}

			if (mContext.isFinishing()) {
				return;
			}

			{
				/** OKボタン配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "p04_07a_okbtn");
				mOkButtonWidth = bmp.getWidth();
				mOkButtonHeight = bmp.getHeight();
				mOkButtonPosX = (mDispWidth - mOkButtonWidth) / 2;
				mOkButtonPosY = mDispHeight - mOkButtonHeight + 10;
				canvas.drawBitmap(bmp, mOkButtonPosX, mOkButtonPosY, null);
				bmp.recycle();
			}

			if (mContext.isFinishing()) {
				return;
			}

			{
				/** ベストショット領域配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "p04_03_graybase");
				mBestShotAreWidth = mDispWidth;
				mBestShotAreHeight = bmp.getHeight();

				/** サムネイルエリア下部からOKボタンの上までの間の位置とする */
				int h = mDispHeight;
				h -= mThumbnailStartPosY + THUMBNAIL_LINE_MAX * thumbnailH;
				h -= (mOkButtonHeight + 5);

				mBestShotAreaPosX = 0;
				mBestShotAreaPosY = mThumbnailStartPosY + THUMBNAIL_LINE_MAX * thumbnailH + h / 4 - 35;

				/** サイズ指定描画 */
				Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				Rect dst = new Rect(mBestShotAreaPosX, mBestShotAreaPosY, mBestShotAreaPosX + mBestShotAreWidth, mBestShotAreaPosY + mBestShotAreHeight);
				canvas.drawBitmap(bmp, src, dst, null);
				bmp.recycle();
			}

			if (mContext.isFinishing()) {
				return;
			}

			{
				/** ベストショットアイテム配置 */
				Bitmap bmp = Resource.getDrawable(mContext, "p04_04_iconbase");

				mBestShotItemWidth = bmp.getWidth();
				mBestShotItemHeight = bmp.getHeight();			

				if (mContext.isFinishing()) {
					return;
				}

				/** サムネイルエリア下部からOKボタンの上までの間の位置とする */
				int space = (mBestShotAreWidth - mBestShotItemWidth * BESTSHOT_ITEM_AREA_NUM) / (BESTSHOT_ITEM_AREA_NUM + 1);
				int y = mBestShotAreaPosY + (mBestShotAreHeight - mBestShotItemHeight) / 2;

				/** 補正をかける */
				y -= 5;

				for (int i = 0; i < BESTSHOT_ITEM_AREA_NUM; i++) {
					int x  = mBestShotAreaPosX + (mBestShotItemWidth + space) * i + space;
					canvas.drawBitmap(bmp, x, y, null);
				}

				bmp.recycle();
			}
		}
		System.gc();
	}

	/**
	 * Homeボタン点滅用スレッドを起動.
	 */
	private void runHomeFlashingThread() {

		// Flashing is off until setHomeFlashing(true). While it is on, the thread redraws the
		// saved corner and then alternates the normal and pressed Home images every 400 ms,
		// checking for stop every 100 ms.
		mHomeFlashing = false;

		new Thread(new Runnable() {

			@Override
			public void run() {

				/** 通常画像と押下画像を交互に描画する */
				boolean normal = true;

				while (!mMainThreadStop) {
					if (mHomeFlashing) {
						synchronized (DRAW_SYNC) {
							Canvas canvas = new Canvas(mBaseBitmap);

							String resID = normal ? "p03_08a_home" : "p03_08b_home";
							Bitmap bmp = Resource.getDrawable(mContext, resID);

							canvas.drawBitmap(mHomeButtonBaseBitmap, mHomeButtonPosX, mHomeButtonPosY, null);
							canvas.drawBitmap(bmp, mHomeButtonPosX, mHomeButtonPosY, null);

							bmp.recycle();
							normal = !normal;
						}
					}

					for (int i = 0; i < 4; i++) {
						if (mMainThreadStop) {
							return;
						}
						sleep(100);
					}
				}
			}
		}).start();
	}

	/**
	 * サムネイル読込のLoaderCallBack拡張.
	 */
	private class SDCallBack extends LoaderCallBack {

		/** データベースに登録するかの判断 */
		private boolean mAddDB;

		/** 読込種別 */
		private int mType;

		/** オープン中のアルバム名 */
		private String mAlbumName;

		/**
		 * コンストラクタ.
		 * @param context 親コンテキスト
		 * @param handler ハンドラ(サブスレッド連携)
		 * @param type 読込種別
		 * @param addDb データベースに登録するかの判断
		 */
		public SDCallBack(Context context, Handler handler, int type, boolean addDb) {
			super(context, handler);
			BLog.d(TAG, "new SDCallBack(type=" + type + ", addDb=" + addDb + ")");
			mAddDB  = addDb;
			mType 	= type;
			mAlbumName = "";
		}

		/**
		 * 開くアルバムを設定.
		 * @param name アルバム名文字列
		 */
		public void setOpenAlbum(String name) {
			mAlbumName = name;
		}

		@Override
		public void start() {
			// Runs when the loader begins a job and shows the spinner. Types 1 and 2 also reset
			// the grid scroll and recycle and clear the grid. A named album then gets an
			// open-album entry at the top; type 2 with no album re-adds the album entries
			// remembered from earlier loads.
			super.start();

			mLoadingMarkDraw = true;

			if (mType == 1 || mType == 2) {
				mMoveX = 0;
				synchronized (BMP_SYNC) {
					if (mThumbnailList != null) {
						for (ThumbnailBitmap bmp : mThumbnailList) {
							bmp.recycleMasterImg();
						}
						mThumbnailList.clear();
					}

					if (!mAlbumName.equals("")) {
						loadAlbum(mAlbumName, "", true);
					} else {
						if (mType == 2 && mNetstorageAlbumList.size() > 0) {
							synchronized (BMP_SYNC) {
								for (ThumbnailBitmap bmp : mNetstorageAlbumList) {
									mThumbnailList.add(bmp);
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void finish() {
			super.finish();
			// Hides the spinner when the job ends.
			mLoadingMarkDraw = false;
		}

		@Override
		public synchronized void load(File newFile, String url, boolean movieCheck, boolean lastModifiedCheck) {

			// Adds one loaded file to the grid. It returns at once when the render loop is
			// stopping or after free() has set the lists to null.
			if (mMainThreadStop) {
				return;
			}

			if (mBestShotItemList == null || mThumbnailList == null) {
				return;
			}

			ThumbnailBitmap thumbnail = null;

			if (newFile == null) {
				// A null file adds a blank image-type placeholder with an empty path; a later
				// unsorted load replaces it in place.
				thumbnail = new ThumbnailBitmap(mContext, "", 1, "", "");
			} else {
				String filePath = newFile.getAbsolutePath();

				/** 同一ファイルが無いか確認する */
				synchronized (BMP_SYNC) {
					// A path already in the grid is skipped, so loading the same folder twice adds
					// nothing.
					for (ThumbnailBitmap item : mThumbnailList) {
						if (item.getFilePath().equals(filePath)) {
							return;
						}
					}
				}

				// A type of -1 skips the file.
				int type = getFileType(filePath, movieCheck);

				if (-1 == type) {
					return;
				}

				thumbnail = new ThumbnailBitmap(mContext, filePath, type, url, "");
				thumbnail.setLastModified(newFile.lastModified());

				/** ベストショットアイテムとの関連付け */
				synchronized (BMP_SYNC) {
					// Strip items with the same path are linked to the new grid thumbnail and
					// marked selected.
					if (mBestShotItemList != null) {
						for (ThumbnailBitmap bs : mBestShotItemList) {
							if (bs.getFilePath().equals(thumbnail.getFilePath())) {
								bs.setCopyMain(thumbnail);
								bs.selected(true);
							}
						}
					}
				}

			}

			synchronized (BMP_SYNC) {

				/** 最終更新時間で順番を割り振る */
				if (lastModifiedCheck) {

					// With lastModifiedCheck set, the list stays newest-first after the album
					// entries. The insert index counts type 3 and 4 entries and every item at
					// least as new, and stops at the first older one. Example: album A, then files
					// at 9, 7 and 4; a new file at 7 is inserted at index 3.
					int cnt = 0;
					long time = thumbnail.getLastModified();

					if (mThumbnailList != null) {
						for (ThumbnailBitmap item : mThumbnailList) {
							if (item.getFileType() == 3 || item.getFileType() == 4) {
								cnt++;
							} else if (item.getLastModified() >= time) {
								cnt++;
							} else {
								break;
							}
						}
						mThumbnailList.add(cnt, thumbnail);
					}
				} else {

					if (mThumbnailList != null) {										

						/** ファイルパスが空の画像があった場合置き換える */
						boolean ret = false;
						// Otherwise a real file takes the place of the first blank image
						// placeholder, or is appended when there is none.
						if (!thumbnail.getFilePath().equals("")) {
							for (int i = 0; i < mThumbnailList.size(); i++) {
								if (mThumbnailList.get(i).getFileType() == 1) {
									if (mThumbnailList.get(i).getFilePath().equals("")) {
										mThumbnailList.remove(i);
										mThumbnailList.add(i, thumbnail);
										ret = true;
										break;
									}
								}
							}
						}

						// 無かったら最後に追加
						if (!ret) {
							mThumbnailList.add(thumbnail);
						}
					}
				}
			}

			if (newFile != null) {
				// DBに登録する
				if (mAddDB) {

					// Only callbacks created with addDb set record the file; selectSdCard sets
					// this for its type-0 job.
					BLog.d(TAG, "Insert " + newFile.getAbsolutePath());

					SdCardOpenHelper helper = new SdCardOpenHelper(mContext);
					helper.insert(newFile);
					helper.close();
				}
			}
		}

		@Override
		public synchronized void loadAlbum(String name, String url, boolean open) {

			BLog.d(TAG, "loadAlbum: name=" + name + " url=" + url);

			// Open albums (type 3) go to the top of the grid. Closed albums (type 4) are appended
			// and also kept in mNetstorageAlbumList, which start() reuses to rebuild the top
			// level. A closed album whose name and URL match an existing entry is ignored.
			int type = open ? 3 : 4;

			/** 同一名確認 */
			if (!open) {
				synchronized (BMP_SYNC) {
					for (ThumbnailBitmap bmp : mThumbnailList) {
						if (bmp.getAlbumName().equals(name) && bmp.getUrl().equals(url)) {
							return;
						}
					}
				}
			}

			ThumbnailBitmap thumbnail = new ThumbnailBitmap(mContext, "", type, url, name);

			if (mBestShotItemList == null || mThumbnailList == null) {
				return;
			}

			synchronized (BMP_SYNC) {
				if (open) {
					mThumbnailList.add(0, thumbnail);
				} else {
					mThumbnailList.add(thumbnail);
					mNetstorageAlbumList.add(thumbnail);
				}
			}

		}

	}
}
