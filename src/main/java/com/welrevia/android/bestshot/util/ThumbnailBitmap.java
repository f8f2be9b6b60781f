/*
 * Builds, caches and draws framed thumbnail tiles for images, videos and album folders on an
 * Android canvas. Each instance loads a master bitmap lazily through loadMasterImg. Folder icons
 * get the album name stamped on them. Images are decoded down-sampled, EXIF-rotated, cropped
 * square, saved as a JPEG cache and then masked. Videos read the cache or start a single
 * background thread that grabs a frame and writes the cache for a later draw to pick up. Static
 * mask pixel arrays and overlay bitmaps are loaded by the first constructor and shared by every
 * instance, while the draw methods record the positions that the touch tests read. A copy keeps a
 * link to its main instance through mCopyMain, so selection and best-shot changes reach both.
 */
package com.welrevia.android.bestshot.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;

import com.welrevia.android.bestshot.util.db.BestShotTimeOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One tile per file or folder; each draw path calls checkMasterImg first, so bitmaps are created
 * on demand and can be dropped at any time with recycleMasterImg.
 */
public class ThumbnailBitmap {
    /** ロードフラグ */
    private static boolean mLoadThumbnailRun = false;
    /**
     * Lock for the check-and-set of mLoadThumbnailRun, so that at most one video-frame extraction
     * thread is started at a time across all instances.
     */
    private static final Object LOAD_SYNC = new Object();

    /** Log表示フラグ */
    private boolean mLog = true;
    /** アイテム作成中フラグ */
    private boolean mCreating = false;
    /** アイテム選択フラグ */
    private boolean mItemSelected = false;
    /**
     * Net count of selected(true) minus selected(false) calls, floored at zero; mItemSelected is
     * true while the count is positive.
     */
    private int mItemSelectCnt = 0;

    /** アイテムNo総数 */
    private static int mNumberTotal = 0;
    /**
     * Shared callback invoked after an OutOfMemoryError while decoding, resizing or masking, so
     * the owner can release memory.
     */
    private static MemoryFreeCallBack mMemoryFreeCallBack = null;
    /**
     * Default type; loadMasterImg builds nothing for it, so such an item never gets a master
     * image.
     */
    public static final int TYPE_NONE = 0;
    /** 画像 */
    public static final int TYPE_IMG = 1;
    /** 動画 */
    public static final int TYPE_MOVIE = 2;
    /** 空フォルダ */
    public static final int TYPE_ALBUM_OPEN = 3;
    /** (非空)フォルダ */
    public static final int TYPE_ALBUM_CLOSE = 4;

    private int mFileType = TYPE_NONE;
    /** 表示対象のファイルパス */
    private String mFilePath = null;
    /** 画像の実体ファイルパス */
    private String mRealPath = null;

    /**
     * Instance this one was copied from, or the one given through setCopyMain; selected and
     * setBestShotTime repeat their change on it.
     */
    private ThumbnailBitmap mCopyMain = null;

    /**
     * Unique number taken from the static counter mNumberTotal at construction; the counter only
     * grows.
     */
    private long mNumber = 0;
    /**
     * Masked full-size thumbnail, built lazily by loadMasterImg and released by recycleMasterImg;
     * null means it is not loaded yet or could not be built.
     */
    private Bitmap mMasterImg = null;
    /**
     * -500 places the tile off screen, so isTouch and isTouchForMini miss until the tile is drawn;
     * resetPos restores these values.
     */
    private int mMasterDrawPosX = -500;
    private int mMasterDrawPosY = -500;
    private int mMiniDrawPosX = -500;
    private int mMiniDrawPosY = -500;
    /**
     * Best-shot time in msec for videos. It is part of the cache file name, so each time has its
     * own cache file.
     */
    private int mBSTime;
    /**
     * True when a best-shot row was found in the database or setBestShotTime was called. It shows
     * the best-shot icon and skips the dark-frame search in loadThumbnail.
     */
    private boolean mItemBS = false;
    /** レイヤ合成用マスク配列 */
    private static int[] mMaskPixels = null;
    /**
     * ARGB pixels of the mini mask; mask() uses only their alpha channel.
     */
    private static int[] mMaskMiniPixels = null;
    /**
     * Size of the main mask, which is also the master thumbnail size, the touch area and the value
     * of getWidth/getHeight.
     */
    private static int mMaskWidth = 0;
    private static int mMaskHeight = 0;
    private static int mMaskMiniWidth = 0;
    private static int mMaskMiniHeight = 0;
    /**
     * Fully transparent value written to every pixel that lies outside the mask area.
     */
    private static final int MASK_COLOR = Color.argb(0, 0, 0, 0);

    /**
     * Overlay bitmaps loaded once from resources and drawn over every tile at its top-left corner.
     */
    private static Bitmap mShadowBitmap = null;
    private static Bitmap mMiniShadowBitmap = null;
    private static Bitmap mBevelBitmap = null;
    private static Bitmap mFrameBitmap = null;
    private static Bitmap mFrameMarkBitmap = null;
    private static Bitmap mFrameBSBitmap = null;
    private static Bitmap mMiniFrameBitmap = null;
    private static Bitmap mMiniFrameMarkBitmap = null;
    private static Bitmap mMiniFrameBSBitmap = null;

    /**
     * File time in msec, only stored and returned here.
     */
    private long mLastModified = 0;
    private Context mContext;
    /**
     * Passed on to copies through setCopyParam; not otherwise used in this class.
     */
    private int mCorrectionTime = 0;
    /**
     * JPEG cache of the unmasked square thumbnail; its path is set by setCashFileInfo from the
     * file path and mBSTime.
     */
    private File mCashFile;
    /**
     * Remembered existence of mCashFile, so readCashBitmap and writeCashBitmap do not check the
     * disk each time.
     */
    private boolean mCashFileExists;
    private String mUrl = "";
    /** アルバムフォルダ名 */
    private String mAlbumName = "";

    /** 画像取得失敗 */
    private boolean mImageFailed = false;

    /**
     * Enlarged preview built by createBigScalImg and drawn with a zoom-in animation by
     * doBigScalDraw.
     */
    private Bitmap mBigScalBmp;
    /**
     * Current zoom step, from 0 up to BIG_SCAL_ZOOM_MAX_CNT.
     */
    private int mBigScalZoomCnt;
    /**
     * Size added per zoom step, equal to the preview size divided by BIG_SCAL_ZOOM_MAX_CNT.
     */
    private int mBigScalZoomWidth;
    private int mBigScalZoomHeight;
    /**
     * Time of the last zoom step, used to space steps more than 10 ms apart.
     */
    private long mBigScalZoomCntTime;
    /**
     * Enlargement used while dragging (doMoveDraw) and as the starting scale of the delete
     * animation.
     */
    private static float MOVE_SCAL = 1.5f;
    /**
     * Current scale of the delete animation; it shrinks by 0.1 per call.
     */
    private float mDeleteAnimationScal;
    private static final int BIG_SCAL_ZOOM_MAX_CNT = 5;

    /**
     * Masked mini-size copy of the master, built on first doMiniScalDraw and freed with the
     * master.
     */
    private Bitmap mMiniScalBmp;
    /**
     * When true, doMiniScalDraw only records its position and draws nothing.
     */
    private boolean mMiniDrawOff;
    /** 動画が見つからない */
    private boolean mMovieNotFound;

    /** ログ表示用 */
    private static final String TAG = "Thumbnail";

    /**
     * コンストラクタ.
     * 
     * ユニークNoはシステムで生成する.
     * 
     * @param con
     *            アプリケーションコンテキスト
     * @param filePath
     *            画像表示対象のファイルパス
     * @param fileType
     *            ファイルタイプ (アルバムフォルダ:TYPE_ALBUM_OPEN, アルバムフォルダ(非空):
     *            TYPE_ALBUM_CLOSE, 画像:TYPE_IMG, 動画:TYPE_MOVIE)
     * @param url
     *            フォルダーパス
     * @param albumName
     *            フォルダー名
     */
    public ThumbnailBitmap(Context con, String filePath, int fileType, String url, String albumName) {
        mContext = con;
        // ユニークNo
        mNumberTotal++;
        // The static counter is incremented first, so the first instance gets number 1.
        mNumber = mNumberTotal;
        mFilePath = filePath;
        // The real path starts equal to the display path; setRealPath can replace it later.
        mRealPath = filePath;
        // ファイルタイプ
        mFileType = fileType;
        // 画像フォルダーパス
        mUrl = url;
        // フォルダー名
        mAlbumName = albumName;

        mMovieNotFound = false;

        // The main mask is read once into a shared pixel array and its bitmap recycled; later
        // instances reuse the array.
        if (mMaskPixels == null) {
            Bitmap bitmap = Resource.getDrawable(mContext, "p04_02b_mask");
            mMaskWidth = bitmap.getWidth();
            mMaskHeight = bitmap.getHeight();
            mMaskPixels = new int[mMaskWidth * mMaskHeight];
            bitmap.getPixels(mMaskPixels, 0, mMaskWidth, 0, 0, mMaskWidth, mMaskHeight);
            bitmap.recycle();
        }
        // The mini mask pixels are likewise read once and shared by all instances.
        if (mMaskMiniPixels == null) {
            Bitmap bitmap = Resource.getDrawable(mContext, "p04_04b_mini_mask");
            mMaskMiniWidth = bitmap.getWidth();
            mMaskMiniHeight = bitmap.getHeight();
            mMaskMiniPixels = new int[mMaskMiniWidth * mMaskMiniHeight];
            bitmap.getPixels(mMaskMiniPixels, 0, mMaskMiniWidth, 0, 0, mMaskMiniWidth, mMaskMiniHeight);
        }

        // Overlay resources load on the first construction only; the null checks make later
        // constructors reuse the static bitmaps.
        if (mShadowBitmap == null) {
            mShadowBitmap = Resource.getDrawable(mContext, "p04_02a_shadow");
        }
        if (mBevelBitmap == null) {
            mBevelBitmap = Resource.getDrawable(mContext, "p04_02c_bevel");
        }
        if (mFrameBitmap == null) {
            mFrameBitmap = Resource.getDrawable(mContext, "p04_02d_flame");
        }
        if (mFrameMarkBitmap == null) {
            mFrameMarkBitmap = Resource.getDrawable(mContext, "p04_02e_movieicon");
        }
        if (mFrameBSBitmap == null) {
            mFrameBSBitmap = Resource.getDrawable(mContext, "p04_02f_bsicon");
        }

        if (mMiniFrameBitmap == null) {
            mMiniFrameBitmap = Resource.getDrawable(mContext, "p04_04c_mini_frame");
        }
        if (mMiniShadowBitmap == null) {
            mMiniShadowBitmap = Resource.getDrawable(mContext, "p04_04a_mini_shadow");
        }
        if (mMiniFrameMarkBitmap == null) {
            mMiniFrameMarkBitmap = Resource.getDrawable(mContext, "p04_04d_mini_movieicon");
        }
        if (mMiniFrameBSBitmap == null) {
            mMiniFrameBSBitmap = Resource.getDrawable(mContext, "p04_04e_mini_bsicon");
        }

        // Creates the cache directory on external storage before setCashFileInfo builds a file
        // path inside it.
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + Resource.getString(mContext, "thumbnails_path"));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Videos look up a stored best-shot time by path; a found row sets the time used in the
        // cache name and turns on the best-shot icon. Other items keep time 0.
        mBSTime = 0;
        if (TYPE_MOVIE == mFileType) {
            BestShotTimeOpenHelper openHelper = new BestShotTimeOpenHelper(mContext);
            BestShotTimeOpenHelper.DataSet data = openHelper.select(mFilePath);
            if (data != null) {
                mBSTime = data.getTime();
                mItemBS = true;
            }
            openHelper.close();
        }

        // ベストショット時間でキャッシュファイル設定
        setCashFileInfo(mBSTime, false);
        // 削除レイアウト アニメーション倍率（1.0で原寸倍率）
        mDeleteAnimationScal = MOVE_SCAL;
    }

    /**
     * Noの取得
     * 
     * @return
     */
    public long getNumber() {
        return mNumber;
    }

    /**
     * 動画サムネイルのベストショットを変更する.
     * 
     * シンクロナイズされる.
     * 
     * @param time
     *            msec 指定秒
     */
    public synchronized void resetMovieThumbnail(int time) {
        // Uses the passed time, not the stored one; the database lookup only decides whether the
        // best-shot icon shows. Recycling the master makes the next draw load from the cache file
        // for the new time.
        if (TYPE_MOVIE == mFileType) {
            // DBからベストショットを再取得する
            BestShotTimeOpenHelper openHelper = new BestShotTimeOpenHelper(mContext);
            BestShotTimeOpenHelper.DataSet data = openHelper.select(mFilePath);
            openHelper.close();

            mBSTime = time;
            mItemBS = (data != null);
            setCashFileInfo(mBSTime, false);
            recycleMasterImg();

        }
    }

    /**
     * ファイルタイプを取得する.
     * 
     * @return see TYPE_*
     */
    public int getFileType() {
        return mFileType;
    }

    /**
     * 表示画像のファイルパスを取得する.
     * 
     * @return パス（null の時は空白）
     */
    public String getFilePath() {
        // Never returns null, so callers can compare the result directly.
        return (null == mFilePath) ? "" : mFilePath;
    }

    /**
     * 実体ファイルパスを設定する.
     * 
     * @param path
     *            パス
     */
    public void setRealPath(String path) {
        mRealPath = path;
    }

    public String getRealPath() {
        return mRealPath;
    }

    /**
     * 座標位置を画面外に設定する.
     */
    public void resetPos() {
        // Moving the tile off screen also frees the master and mini bitmaps, so the next draw
        // reloads them from the cache.
        mMasterDrawPosX = -500;
        mMasterDrawPosY = -500;
        mMiniDrawPosX = -500;
        mMiniDrawPosY = -500;
        recycleMasterImg();
    }

    /**
     * 画像をフレームと一緒に描画する.
     * 
     * シンクロナイズされる.
     * 
     * @param canvas
     *            表示先キャンバス
     * @param xxx
     *            座標X
     * @param yyy
     *            座標Y
     * @param context
     *            描画に利用するコンテキスト
     */
    public synchronized void doDraw(Canvas canvas, int xxx, int yyy, Activity context) {
        // The position is recorded before loading, so isTouch works even while the image is still
        // missing.
        mMasterDrawPosX = xxx;
        mMasterDrawPosY = yyy;
        // For a video this can return false on the first calls while its frame is extracted in the
        // background; the bevel and icons still draw so the tile stays visible.
        boolean result = checkMasterImg(context); // マスタ画像を読み込む
        // Media layers are drawn in this order: shadow, masked image, bevel, selection frame,
        // movie icon, best-shot icon, all at the same top-left corner.
        if ((TYPE_ALBUM_OPEN != mFileType) && (TYPE_ALBUM_CLOSE != mFileType)) {

            if (result) {
                canvas.drawBitmap(mShadowBitmap, xxx, yyy, null);
                canvas.drawBitmap(mMasterImg, xxx, yyy, null);
            }
            canvas.drawBitmap(mBevelBitmap, xxx, yyy, null);

            if (mItemSelected) {
                canvas.drawBitmap(mFrameBitmap, xxx, yyy, null);
            }

            if (TYPE_MOVIE == mFileType) {
                canvas.drawBitmap(mFrameMarkBitmap, xxx, yyy, null);
            }
            if (mItemBS) {
                canvas.drawBitmap(mFrameBSBitmap, xxx, yyy, null);
            }
        } else {
            // アルバム画像はそのまま描画
            if (result) {
                // The folder image already carries its name text and gets no frame layers.
                canvas.drawBitmap(mMasterImg, xxx, yyy, null);
            }
        }
    }

    /**
     * シンクロナイズされた画像のムーブ描画.
     * 
     * @param canvas
     *            表示先キャンバス
     * @param xxx
     *            中央X座標
     * @param yyy
     *            中央Y座標
     * @param context
     *            描画に利用するコンテキスト
     */
    public synchronized void doMoveDraw(Canvas canvas, int xxx, int yyy, Activity context) {
        // Folders are never drawn in the dragged state.
        if ((TYPE_ALBUM_OPEN == mFileType) || (TYPE_ALBUM_CLOSE == mFileType)) {
            return;
        }

        // baseW is five sixths of the mask width. For example, a 120-wide mask gives 120 - 20 =
        // 100, and subtracting it from the given point places the enlarged tile up and to the left
        // of it.
        int baseW = (mMaskWidth - mMaskWidth / 6); // 余白の分を引く
        int baseH = (mMaskHeight - mMaskHeight / 6);

        // フレーム画像は左上に寄って余白ができているので
        int wxxx = xxx - baseW;
        int wyyy = yyy - baseH;

        // Alpha 100 of 255 makes the dragged tile semi-transparent.
        Paint paint = new Paint();
        paint.setAlpha(100);
        // オリジナル幅
        int oW = mFrameBitmap.getWidth();
        int oH = mFrameBitmap.getHeight();

        // レイアウトサイズで取り出し
        Rect src = new Rect(0, 0, oW, oH);
        // 指定座標
        Rect dst = new Rect(wxxx, wyyy, (int) (oW * MOVE_SCAL) + wxxx, (int) (oH * MOVE_SCAL) + wyyy);
        boolean result = checkMasterImg(context); // マスタ画像を読み込む
        if (result) {
            canvas.drawBitmap(mMasterImg, src, dst, paint);
        }
        canvas.drawBitmap(mBevelBitmap, src, dst, paint);

        if (mItemSelected) {
            canvas.drawBitmap(mFrameBitmap, src, dst, paint);
        }

        if (TYPE_MOVIE == mFileType) {
            canvas.drawBitmap(mFrameMarkBitmap, src, dst, paint);
        }
        if (mItemBS) {
            canvas.drawBitmap(mFrameBSBitmap, src, dst, paint);
        }
    }

    /**
     * 拡大イメージを生成する.
     * 
     * @param dispW
     *            表示エリア幅
     * @param dispH
     *            表示エリア高さ
     * @param context
     *            描画に利用するコンテキスト
     */
    public synchronized void createBigScalImg(int dispW, int dispH, Activity context) {
        // Folders have no enlarged view.
        if ((TYPE_ALBUM_OPEN == mFileType) || (TYPE_ALBUM_CLOSE == mFileType)) {
            return;
        }

        // The master thumbnail must exist, so a video whose cache is not ready yet produces no
        // enlarged image.
        boolean result = checkMasterImg(context); // マスタ画像を読み込む
        if (!result) {
            return;
        }

        // Videos take a fresh frame at the best-shot time with size argument 512. Images are
        // decoded again from the file at display size instead of reusing the small thumbnail.
        Bitmap bmp = (TYPE_MOVIE == mFileType) ? VideoThumbnailLoader.create(mFilePath, 512, mBSTime) : createBitmap(mFilePath, dispW, dispH);
        // Fitted inside the display without square cropping, and the decoded source is recycled.
        mBigScalBmp = resizeBitmap(bmp, dispW, dispH, false, true);
        if (mBigScalBmp != null) {
            // Zoom restarts at step 0, and each step adds one fifth of the final size; a 600x400
            // preview grows by 120x80 per step.
            mBigScalZoomCnt = 0;
            mBigScalZoomWidth = (mBigScalBmp.getWidth()) / BIG_SCAL_ZOOM_MAX_CNT;
            mBigScalZoomHeight = (mBigScalBmp.getHeight()) / BIG_SCAL_ZOOM_MAX_CNT;
        }
    }

    /**
     * 拡大イメージを破棄する.
     */
    public synchronized void recycleBigScalImg() {
        // Called when the enlarged view closes; doBigScalDraw draws nothing afterwards.
        if (mBigScalBmp != null) {
            mBigScalBmp.recycle();
            mBigScalBmp = null;
        }
    }

    /**
     * 拡大イメージを表示する.
     * 
     * 拡大率は内部制御に従う.
     * 
     * @param canvas
     *            表示先キャンバス
     * @param dispW
     *            表示エリア幅
     * @param dispH
     *            表示エリア高さ
     * @param context
     *            描画に利用するコンテキスト
     */
    public synchronized void doBigScalDraw(Canvas canvas, int dispW, int dispH, Activity context) {
        // Draws only after createBigScalImg has succeeded; otherwise not even the dimming layer
        // appears.
        if (mBigScalBmp != null) {
            // 画面をクリア
            Paint p = new Paint();
            // Semi-opaque black (alpha 200) dims the whole display area behind the preview.
            p.setColor(Color.BLACK);
            p.setAlpha(200);
            canvas.drawRect(new Rect(0, 0, dispW, dispH), p);

            // イメージ生成
            if (mBigScalBmp == null) {
                createBigScalImg(dispW, dispH, context);
            }

            if (mBigScalBmp != null) {
                // The drawn size is step times per-step size, centred. At step 2 of a 600x400
                // preview on an 800x480 display, 240x160 is drawn at (280,160).
                int drawWidth = mBigScalZoomWidth * mBigScalZoomCnt;
                int drawHeight = mBigScalZoomHeight * mBigScalZoomCnt;
                int x = (dispW - drawWidth) / 2;
                int y = (dispH - drawHeight) / 2;
                Rect src = new Rect(0, 0, mBigScalBmp.getWidth(), mBigScalBmp.getHeight());
                Rect dst = new Rect(x, y, x + drawWidth, y + drawHeight);
                canvas.drawBitmap(mBigScalBmp, src, dst, null);

                // 拡大アニメーション
                if (mBigScalZoomCnt < BIG_SCAL_ZOOM_MAX_CNT) {
                    // Advances at most one step per call, and only when more than 10 ms passed
                    // since the last step. Full size therefore needs at least five more redraws,
                    // and the very first draw has zero size.
                    long now = System.currentTimeMillis();
                    if (10 < (now - mBigScalZoomCntTime)) {
                        mBigScalZoomCntTime = System.currentTimeMillis();
                        mBigScalZoomCnt++;
                    }
                }
            }
        }
    }

    /**
     * ミニスケール表示.
     * 
     * @param setting
     *            true:表示しない
     */
    public void setMiniDrawOff(boolean setting) {
        // Lets the caller hide the mini tile while keeping its recorded position current.
        mMiniDrawOff = setting;
    }

    /**
     * ミニスケールで描画する.
     * 
     * シンクロナイズされる.
     * 
     * @param canvas
     *            表示先キャンバス
     * @param xxx
     *            座標X
     * @param yyy
     *            座標Y
     * @param context
     *            描画に利用するコンテキスト
     */
    public synchronized void doMiniScalDraw(Canvas canvas, int xxx, int yyy, Activity context) {
        if ((TYPE_ALBUM_OPEN == mFileType) || (TYPE_ALBUM_CLOSE == mFileType)) {
            return;
        }

        // The position is recorded even when drawing is off, so isTouchForMini keeps following the
        // tile.
        mMiniDrawPosX = xxx;
        mMiniDrawPosY = yyy;

        if (!mMiniDrawOff) {

            // 枠
            Rect src = new Rect(0, 0, mMaskMiniWidth, mMaskMiniHeight);
            Rect dst = new Rect(xxx, yyy, xxx + mMaskMiniWidth, yyy + mMaskMiniHeight);

            // Built once from the master: fitted and square-cropped to mini size, then masked. The
            // master is kept (recycle false) because doDraw still uses it.
            if (mMiniScalBmp == null) {
                boolean result = checkMasterImg(context); // マスタ画像を読み込む
                if (result) {
                    Bitmap wideBmp = resizeBitmap(mMasterImg, mMaskMiniWidth, mMaskMiniHeight, true, false);
                    mMiniScalBmp = maskMini(wideBmp, true);
                }
            }
            if (mMiniScalBmp != null) {
                canvas.drawBitmap(mMiniShadowBitmap, xxx, yyy, null);
                canvas.drawBitmap(mMiniScalBmp, xxx, yyy, null);
            }
            canvas.drawBitmap(mBevelBitmap, src, dst, null);

            if (mItemSelected) {
                canvas.drawBitmap(mMiniFrameBitmap, xxx, yyy, null);
            }

            if (TYPE_MOVIE == mFileType) {
                canvas.drawBitmap(mMiniFrameMarkBitmap, xxx, yyy, null);
            }
            if (mItemBS) {
                canvas.drawBitmap(mMiniFrameBSBitmap, xxx, yyy, null);
            }
        }
    }

    /**
     * 座標を取得する.
     * 
     * @return
     */
    public int getDrawPosX() {
        return mMasterDrawPosX;
    }

    /**
     * 座標を取得する.
     * 
     * @return
     */
    public int getDrawPosY() {
        return mMasterDrawPosY;
    }

    /**
     * 引数で指定した位置が描画領域の範囲内にあるか判定する.
     * 
     * @param x
     *            X座標
     * @param y
     *            Y座標
     * @return 範囲内ならtrue
     */
    public boolean isTouch(int x, int y) {
        // The hit area is the main mask rectangle at the last doDraw position, with inclusive
        // edges. Unlike the mini test, folders are included.
        long centerStartX = mMasterDrawPosX;
        long centerEndX = mMasterDrawPosX + mMaskWidth;
        long centerStartY = mMasterDrawPosY;
        long centerEndY = mMasterDrawPosY + mMaskHeight;
        return ((centerStartX <= x) && (x <= centerEndX) && (centerStartY <= y) && (y <= centerEndY));
    }

    /**
     * ミニ座標でのタッチを判定する.
     * 
     * @param event
     * @return
     */
    public boolean isTouchForMini(MotionEvent event) {
        // Folders never draw in mini form, so they never report a mini touch.
        if ((TYPE_ALBUM_OPEN == mFileType) || (TYPE_ALBUM_CLOSE == mFileType)) {
            return false;
        }
        long centerStartX = mMiniDrawPosX;
        long centerEndX = mMiniDrawPosX + mMaskMiniWidth;
        long centerStartY = mMiniDrawPosY;
        long centerEndY = mMiniDrawPosY + mMaskMiniHeight;
        return ((centerStartX <= event.getX()) && (event.getX() <= centerEndX) && (centerStartY <= event.getY()) && (event.getY() <= centerEndY));
    }

    /**
     * ベストショット時間を設定する.
     * 
     * @param time
     *            msec
     */
    public void setBestShotTime(int time, boolean clearCashFile) {
        // Sets the icon and time, frees the current bitmaps and points the cache at the file for
        // the new time. When clearCashFile is true, that file is deleted so the frame is extracted
        // again. The same change is then repeated on the main instance.
        BLog.d(TAG, "setBestShotTime: " + time);

        mBSTime = time;
        mItemBS = true;
        recycleMasterImg();
        setCashFileInfo(mBSTime, clearCashFile);

        if (mCopyMain != null) {
            BLog.d(TAG, "setBestShotTime CopyMain: " + time);
            mCopyMain.setBestShotTime(time, clearCashFile);
        }

    }

    /**
     * アルバム名を取得する.
     * 
     * @return アルバム名（フォルダ名）
     */
    public String getAlbumName() {
        return mAlbumName;
    }

    /**
     * ベストショットアイテムか.
     * 
     * @return true:ベストショットアイテムである
     */
    public boolean isItemBS() {
        return mItemBS;
    }

    /**
     * ベストショットの時間を取得する.
     * 
     * @return msec, 非動画は0
     */
    public int getBestShotTime() {
        // Images and folders report 0 even if mBSTime was set.
        return (TYPE_MOVIE == mFileType) ? mBSTime : 0;
    }

    /**
     * マスター画像をチェックする.
     * 
     * @param context
     *            フレーム画像ロードに利用するコンテキスト
     * @return true:マスター画像あり false:マスター画像なし
     */
    public synchronized boolean checkMasterImg(Activity context) {
        // Tries to load first, so the result reflects the state after this call.
        loadMasterImg(context);
        return mMasterImg != null;
    }

    // 画像以外は常に読み込み済みとみなす
    public synchronized boolean isLoadImg() {
        // Only an image without a master counts as not loaded; videos and folders report true even
        // before their bitmap exists.
        return !((TYPE_IMG == mFileType) && (mMasterImg == null));
    }

    /**
     * マスタ画像を読み込む.
     * 
     * @param context
     */
    public synchronized void loadMasterImg(Activity context) {
        // mCreating blocks re-entry while the image is being built. mImageFailed is set when an
        // image file cannot be decoded, and it stops any further attempts for this instance.
        if (mMasterImg == null) {
            if (!mCreating && !mImageFailed) {
                mCreating = true;
                switch (mFileType) {
                case TYPE_ALBUM_OPEN:
                    // 空フォルダ
                    Bitmap ic = Resource.getDrawable(mContext, "p04_folder2");
                    // Copied as mutable ARGB so the album name can be drawn on it without changing
                    // the resource bitmap.
                    mMasterImg = ic.copy(Bitmap.Config.ARGB_8888, true);
                    break;
                case TYPE_ALBUM_CLOSE:
                    // 非空フォルダ
                    ic = Resource.getDrawable(mContext, "p04_folder1");
                    mMasterImg = ic.copy(Bitmap.Config.ARGB_8888, true);
                    break;
                case TYPE_IMG: // 画像
                case TYPE_MOVIE: // 動画
                    // For a video without a cache this returns null and starts the background
                    // extraction; a later call retries.
                    mMasterImg = createBitmapByMask(mFilePath, context);
                    break;
                default:
                    break;
                }

                // アルバムはフォルダ名を描画する
                if ((TYPE_ALBUM_OPEN == mFileType) || (TYPE_ALBUM_CLOSE == mFileType)) {
                    // The name texture is centred on the folder icon; a 100x100 icon and a 60x40
                    // texture put it at (20,30).
                    Bitmap txBmp = makeTextTexture(mAlbumName);
                    if (txBmp != null) {
                        if (mMasterImg != null) {
                            int x = (mMasterImg.getWidth() - txBmp.getWidth()) / 2;
                            int y = (mMasterImg.getHeight() - txBmp.getHeight()) / 2;
                            Canvas offScreen = new Canvas(mMasterImg);
                            offScreen.drawBitmap(txBmp, x, y, null);
                            txBmp.recycle();
                        }
                    }
                }
                mCreating = false;

            }
        }
    }

    /**
     * マスタ画像を削除する.
     */
    public synchronized void recycleMasterImg() {
        // Also clears mMovieNotFound, so a video whose frame could not be read is tried again on
        // the next load.
        if (mMasterImg != null) {
            mMasterImg.recycle();
            mMasterImg = null;
        }
        if (mMiniScalBmp != null) {
            mMiniScalBmp.recycle();
            mMiniScalBmp = null;
        }
        mMovieNotFound = false;
    }

    /**
     * 動画のサムネイル画像を読み込み、キャッシュファイルに書き込む.
     * 
     * @param fileName
     *            動画パス
     * @param context
     *            コンテキスト
     */
    private void loadThumbnail(String fileName, Context context) {
        // Runs on the background thread started by createBitmapByMask. A null frame at mBSTime
        // marks the movie as not found, so no new thread is started for it until recycleMasterImg.
        try {
            Bitmap bmp;
            try {
                bmp = VideoThumbnailLoader.create(fileName, 512, mBSTime);
                if (null == bmp) {
                    BLog.e(TAG, "Movie thumbnail load fialed. file=" + fileName);
                    mMovieNotFound = true;
                    return;
                }
            } catch (OutOfMemoryError e) {
                BLog.e(TAG, e.toString());
                return;
            }

            try {
                // ベストショット未設定の時：開始から15秒以内に最初に黒以外の状態になった画像にする
                if (!mItemBS) {
                    // Without a best-shot time, up to 15 frames are tested in turn: the one at
                    // mBSTime, then 1 s, 2 s and so on. The first whose average brightness is
                    // above 12 is kept, and if none is, the first frame stays.
                    Bitmap nowBfBmp = bmp;
                    int nowBSTime = 1000;
                    for (int btmIdx = 0; btmIdx < 15; btmIdx++) {
                        int nowW = nowBfBmp.getWidth();
                        int nowH = nowBfBmp.getHeight();
                        int[] pixArray = new int[nowW * nowH];

                        nowBfBmp.getPixels(pixArray, 0, nowW, 0, 0, nowW, nowH);
                        // For each pixel the integer mean of R, G and B is summed; a pixel of
                        // 30,12,0 adds 14.
                        long aveRgbTotal = 0;
                        // 各ピクセルをRGB分解し、その平均を合計する
                        for (int y = 0; y < nowH; y++) {
                            for (int x = 0; x < nowW; x++) {
                                // 各要素を個別取得
                                int total = 0;
                                int nowR = ((pixArray[(y * nowW + x)] & 0xff0000) >> 16);
                                int nowG = ((pixArray[(y * nowW + x)] & 0x00ff00) >> 8);
                                int nowB = ((pixArray[(y * nowW + x)] & 0x0000ff) >> 0);
                                total += nowR;
                                total += nowG;
                                total += nowB;
                                aveRgbTotal += (total / 3);
                            }
                        }

                        // Mean over the whole frame, from 0 to 255, so a value over 12 means the
                        // frame is not near black.
                        aveRgbTotal = aveRgbTotal / pixArray.length;
                        // 閾値：12
                        if (12 < aveRgbTotal) {
                            // 終了
                            if (bmp != nowBfBmp) {
                                // Keeps the bright frame and frees the first one, unless both are
                                // the same bitmap.
                                bmp.recycle();
                            }
                            bmp = nowBfBmp;
                            break;
                        }

                        // A dark later frame is freed before the next is fetched; the first frame
                        // is kept as the fallback.
                        if (bmp != nowBfBmp) {
                            nowBfBmp.recycle();
                            System.gc();
                        }

                        LOGD("!!!!!! KURO KURO: " + nowBSTime + ", " + fileName);
                        // A null frame ends the search, and bmp still holds the first frame.
                        nowBfBmp = VideoThumbnailLoader.create(fileName, 512, nowBSTime);
                        if (null == nowBfBmp) {
                            break;
                        }
                        nowBSTime += 1000;
                    }
                }
            } catch (OutOfMemoryError e) {
                BLog.e(TAG, e.toString());
            }

            // Writes the chosen frame, square-cropped to mask size, to the cache. The mask is
            // applied later when createBitmapByMask reads the cache, and mMasterImg is not set
            // here.
            writeCashBitmap(resizeBitmap(bmp, mMaskWidth, mMaskHeight, true, true));
        } catch (OutOfMemoryError e) {
            BLog.e(TAG, "OutOfMemory: resizeBitmap method");
            // On memory exhaustion the owner is asked to free memory; no cache is written, so a
            // later draw starts the extraction again.
            if (mMemoryFreeCallBack != null) {
                mMemoryFreeCallBack.free();
            }
        }
    }

    /**
     * マスク付きBitmapを生成する.
     * 
     * @param fileName
     *            画像パス
     * @param view
     *            コンテキスト
     * @return マスク付きBitmap（取得できない時はnull）
     */
    private Bitmap createBitmapByMask(final String fileName, Activity view) {
        try {
            Bitmap outBitmap = null;
            if (fileName != null && !fileName.equals("")) {
                // readCashBitmap returns mMasterImg if one is set, otherwise it decodes the cache
                // file.
                Bitmap bitmap = readCashBitmap(); // キャッシュから取り出し
                Bitmap scalBitmap = null;
                if (bitmap != null) {
                    // Redrawing at the same size gives a fresh mutable ARGB bitmap and recycles
                    // the decoded one.
                    scalBitmap = resizeBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true, true);
                }
                if (scalBitmap == null) { // キャッシュ無し
                    if (TYPE_MOVIE == mFileType) {
                        // No thread is started once a frame read has failed for this item.
                        if (!mMovieNotFound) {
                            // キャッシュにはない場合は動画サムネイルをThreadで読み込む
                            synchronized (LOAD_SYNC) {
                                // Only one extraction thread runs at a time for all items; other
                                // videos return null now and retry on a later draw.
                                if (!mLoadThumbnailRun) {
                                    mLoadThumbnailRun = true;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                loadThumbnail(fileName, mContext);
                                            } finally {
                                                // Cleared in finally, so a failed extraction does
                                                // not block later ones.
                                                mLoadThumbnailRun = false;
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                        return outBitmap;
                    } else {
                        // Images are decoded near mask size, square-cropped and cached without the
                        // mask; later loads reuse that cached copy.
                        Bitmap bmp = createBitmap(fileName, mMaskWidth, mMaskHeight);
                        scalBitmap = resizeBitmap(bmp, mMaskWidth, mMaskHeight, true, true);
                        // A null decode also makes scalBitmap null, so nothing is cached or
                        // masked.
                        if (bmp == null) {
                            LOGD("resizeBitmap is null.");
                            return outBitmap;
                        } else {
                            writeCashBitmap(scalBitmap);
                        }
                    }
                }

                // Masks in place when the bitmap is mutable; recycle true frees the unmasked one
                // only when a copy was needed.
                outBitmap = mask(scalBitmap, true);
            }

            return outBitmap;
        } catch (OutOfMemoryError e) {
            BLog.e(TAG, "OutOfMemory: resizeBitmap method");
            if (mMemoryFreeCallBack != null) {
                mMemoryFreeCallBack.free();
            }
            return null;
        }
    }

    /**
     * キャッシュファイルから画像を読み込む.
     * 
     * @return
     */
    private Bitmap readCashBitmap() {
        // Returns null when no cache is known, the file is empty or decoding fails; callers then
        // rebuild the thumbnail.
        try {
            Bitmap bitmap = null;
            if (mCashFileExists) {
                if (mMasterImg != null) {
                    LOGD("Not null is master img");
                    bitmap = mMasterImg;
                } else {
                    // A zero-length cache file is deleted and treated as missing, so the thumbnail
                    // is generated again.
                    if (0 == mCashFile.length()) {
                        LOGD("Delete cash file.");
                        mCashFile.delete();
                        mCashFileExists = false;
                    } else {
                        // The whole file is read into a byte array sized from its length, then
                        // decoded as ARGB_8888.
                        byte[] byte_array = new byte[(int) mCashFile.length()];
                        InputStream in = null;
                        try {
                            FileInputStream fis = new FileInputStream(mCashFile);
                            fis.read(byte_array); // byte_arrayに読み込む
                            fis.close(); // 閉じる
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = CustomBitmapFactory.decodeByteArray(byte_array, 0, byte_array.length, options);
                    }
                }
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            BLog.e(TAG, "OutOfMemory: resizeBitmap method");
            if (mMemoryFreeCallBack != null) {
                mMemoryFreeCallBack.free();
            }
            return null;
        }
        
    }

    /**
     * キャッシュファイルに書き込む.
     * 
     * @param outBitmap
     */
    private synchronized void writeCashBitmap(Bitmap outBitmap) {
        // Writes only when no cache is known and a bitmap is given. When createNewFile returns
        // false because the file already exists, the cache is just marked present.
        if (!mCashFileExists && (null != outBitmap)) {
            try {
                if (!mCashFile.createNewFile()) {
                    BLog.w(TAG, "It fails in making the cache file.");
                    mCashFileExists = true;
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG at quality 80 stores no alpha, so the cache holds the unmasked picture and
            // mask() runs on each load.
            outBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            try {
                FileOutputStream fos = new FileOutputStream(mCashFile);
                try {
                    bos.writeTo(fos);
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Set after any write attempt; readCashBitmap deletes the file if it ended up empty.
            mCashFileExists = true;
        } else {
            LOGD("No write cash bitmap");
        }
    }

    /**
     * 画像ファイルからBitmapを生成する.
     * 
     * @param fileName
     * @param dispWidth
     * @param dispHeight
     * @return
     */
    private Bitmap createBitmap(String fileName, int dispWidth, int dispHeight) {
        // Decodes near the requested size, applies the EXIF rotation and returns null when the
        // file cannot be decoded.
        Bitmap bitmap = null;
        try {
            int orientation = 0;

            // sdkversion 5 以降のみEXIFを取得する
            if (Build.VERSION.SDK_INT >= 5) {
                PhotoExif exif = new PhotoExif();
                orientation = exif.getOrientation(fileName);

                if (orientation != 0) {
                    int tmp = dispWidth;
                    dispWidth = dispHeight;
                    dispHeight = tmp;
                }
            }

            // save original image size
            // ファイルサイズ取得の為のデータ保持
            BitmapFactory.Options options = new BitmapFactory.Options();

            // オリジナルサイズの取得
            // これ以下の処理でBitmapの実体が生成されないことを保証する。
            options.inJustDecodeBounds = true;
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            CustomBitmapFactory.decodeFile(fileName, options);

            // 表示サイズ
            final float scalSrcWidth = dispWidth / 1.0F;
            final float scalSrcHeight = dispHeight / 1.0F;
            // ここに縮小率を設定
            int scale = 1;
            // The sample size comes only from the shorter side. A 3000x2000 photo for a 120x120
            // target gives round(2000/120) = 17, while a square image keeps 1.
            int scaleWidth = 1;
            if (options.outWidth < options.outHeight) {
                scaleWidth = Math.round(options.outWidth / scalSrcWidth);
            }
            int scaleHeight = 1;
            if (options.outHeight < options.outWidth) {
                scaleHeight = Math.round(options.outHeight / scalSrcHeight);
            }
            scale = Math.max(scaleWidth, scaleHeight);

            // リサイズしてから読み込むための設定
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale; // 縮小率を代入
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = CustomBitmapFactory.decodeFile(fileName, options);
            // On failure the decode is retried at half the sample size, at least 1. If that also
            // fails, the item is marked failed and an ACTION_REMOVE_ITEM broadcast carrying its
            // path is sent.
            if (bitmap == null) {
                // フェイルセーフとして、縮小率を1/2にして再試行。
                options.inSampleSize = (scale / 2 == 0) ? 1 : scale / 2;
                bitmap = CustomBitmapFactory.decodeFile(fileName, options);
                if (bitmap == null) {
                    mImageFailed = true;
                    Intent i = new Intent("com.welrevia.android.bestshot.ACTION_REMOVE_ITEM");
                    i.putExtra("file_path", fileName);
                    mContext.sendBroadcast(i);
                    return null;
                }
            }

            // Rotating by the EXIF angle makes a new bitmap, and the unrotated one is recycled.
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap rotateBmp = CustomBitmapFactory.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                bitmap.recycle(); // 念のためリサイクル
                bitmap = rotateBmp;
                System.gc();
            }
            if (bitmap == null) {
                LOGD("createBitmap scale=" + scale + " orientation=" + orientation + " bmp=" + bitmap + " file=" + fileName);
            }
        } catch (OutOfMemoryError e) {
            // The owner is asked to free memory, and null is returned like any failed decode.
            BLog.e(TAG, "OutOfMemory: resizeBitmap method");
            bitmap = null;
            if (mMemoryFreeCallBack != null) {
                mMemoryFreeCallBack.free();
            }
        }
        return bitmap;
    }

    /**
     * Applies the main mask.
     */
    private Bitmap mask(Bitmap bitmap, boolean recycle) {
        return mask(bitmap, mMaskPixels, mMaskWidth, mMaskHeight, recycle);
    }

    /**
     * Applies the mini mask.
     */
    private Bitmap maskMini(Bitmap bitmap, boolean recycle) {
        return mask(bitmap, mMaskMiniPixels, mMaskMiniWidth, mMaskMiniHeight, recycle);
    }

    /**
     * Instance getter for the shared main mask size, which every tile has.
     */
    public int getWidth() {
        return mMaskWidth;
    }

    public int getHeight() {
        return mMaskHeight;
    }

    /**
     * Mini tile size, shared by all instances and known after the first construction.
     */
    public static int getMiniWidth() {
        return mMaskMiniWidth;
    }

    public static int getMiniHeight() {
        return mMaskMiniHeight;
    }

    /**
     * 選択状態に変更する.
     * 
     * 内部変数の値を変更するだけ
     * 
     * @param flg
     *            true:選択状態 false:選択状態以外
     */
    public void selected(boolean flg) {
        // Calls are counted, so two selects need two deselects, and a deselect at zero stays at
        // zero. For example, true, true, false leaves count 1, so the item is selected. The call
        // is also repeated on the main instance.
        BLog.d(TAG, "selected:" + mFilePath);
        mItemSelectCnt += (flg) ? 1 : -1;
        mItemSelectCnt = (0 > mItemSelectCnt) ? 0 : mItemSelectCnt;
        mItemSelected = (0 < mItemSelectCnt);

        if (mCopyMain != null) {
            mCopyMain.selected(flg);
        }
    }

    /**
     * Sets the main instance that selection and best-shot changes are forwarded to.
     */
    public void setCopyMain(ThumbnailBitmap copyMain) {
        mCopyMain = copyMain;
    }

    /**
     * アイテムが選択状態か
     * 
     * @return アイテムが選択状態
     */
    public boolean isItemSelected() {
        return mItemSelected;
    }

    /**
     * 指定サイズにリサイズしたBitmapを取得する.
     * 
     * シンクロナイズされる
     * 
     * @param src
     *            元画像
     * @param width
     *            目標.幅
     * @param height
     *            目標.高さ
     * @param scroll
     *            中央を正方形に切り出すか
     * @param recycle
     *            srcのリサイクルを行うか
     * @return
     */
    private synchronized Bitmap resizeBitmap(Bitmap src, int width, int height, boolean scroll, boolean recycle) {
        // The scale is the smaller of the width and height ratios, so the result fits inside width
        // x height.
        try {
            Bitmap outBitmap = null;
            if (src == null) {
                return outBitmap;
            }

            float scaleW = (float) width / (float) src.getWidth();
            float scaleH = (float) height / (float) src.getHeight();
            float scale = scaleW;

            if (scaleH < scaleW) {
                scale = scaleH;
            }

            int toWidth = Math.round(src.getWidth() * scale);
            int toHeight = Math.round(src.getHeight() * scale);

            int offsetX = 0;
            int offsetY = 0;
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();
            // With scroll, the centred square of the source is drawn into a square whose side is
            // the longer fitted side. A 300x200 source into 120x120 gives scale 0.4 and a fitted
            // size of 120x80, so offsetX is 50, the source rect spans 50..250 and the output is
            // 120x120.
            if (scroll) {
                if (toHeight < toWidth) {
                    offsetX = Math.round((srcWidth - srcHeight) / 2.0f);
                    srcWidth = srcHeight;
                    toHeight = toWidth;

                    // An odd offset is moved to the next even value, which shifts the crop by one
                    // pixel.
                    if ((offsetX % 2) != 0) {
                        offsetX += 1;
                    }
                } else {
                    offsetY = Math.round((srcHeight - srcWidth) / 2.0f);
                    srcHeight = srcWidth;
                    toWidth = toHeight;

                    if ((offsetY % 2) != 0) {
                        offsetY += 1;
                    }
                }
            }

            // The output is always a new mutable ARGB bitmap; src is recycled only when asked.
            outBitmap = CustomBitmapFactory.createBitmap(toWidth, toHeight, Bitmap.Config.ARGB_8888);
            Rect srcRect = new Rect(offsetX, offsetY, offsetX + srcWidth, offsetY + srcHeight);
            Rect dstRect = new Rect(0, 0, toWidth, toHeight);
            Canvas offScreen = new Canvas(outBitmap);
            offScreen.drawBitmap(src, srcRect, dstRect, null);
            if (recycle) {
                src.recycle();
            }
            return outBitmap;
        } catch (OutOfMemoryError e) {
            BLog.e(TAG, "OutOfMemory: resizeBitmap method");
            if (mMemoryFreeCallBack != null) {
                mMemoryFreeCallBack.free();
            }
            return null;
        }
    }

    /**
     * Copies src to a mutable ARGB bitmap when needed, recycling the original if asked; otherwise
     * it edits src in place, so the returned bitmap may be src itself.
     */
    private Bitmap mask(Bitmap src, int[] maskPixels, int maskWidth, int maskHeight, boolean recycle) {
        try {
            Bitmap outBitmap = null;
            if (src != null) {
                // ミュータブルになってないものがあるので
                outBitmap = src;
                if (!outBitmap.isMutable()) {
                    outBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
                    if (recycle) {
                        src.recycle();
                    }
                }

                int width = outBitmap.getWidth();
                int height = outBitmap.getHeight();
                int[] pixels = new int[width * height];
                outBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Pixels outside the mask become fully transparent. Inside, the mask's
                        // alpha replaces the image alpha and RGB is kept, so mask alpha 0x80 over
                        // 0xFF336699 gives 0x80336699.
                        if ((y >= maskHeight) || (x >= maskWidth)) {
                            pixels[y * width + x] = MASK_COLOR;
                        } else {
                            // マスクのアルファ値と画像のRGBを合成する
                            pixels[y * width + x] = (maskPixels[y * maskWidth + x] & 0xFF000000) | (pixels[y * width + x] & 0x00FFFFFF);
                        }
                    }
                }
                outBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            } else {
                LOGD("Mask is null.");
            }
            return outBitmap;
        } catch (OutOfMemoryError e) {
            BLog.e(TAG, "OutOfMemory: resizeBitmap method");
            if (mMemoryFreeCallBack != null) {
                mMemoryFreeCallBack.free();
            }
            return null;
        }
    }

    /**
     * ログの出力を行う.
     * 
     * mLog が false の時は出力を行わない.
     * 
     * @param log
     *            ログメッセージ
     */
    private void LOGD(String log) {
        // Debug output is routed through BLog only while mLog is true.
        if (mLog) {
            BLog.d(TAG, log);
        }
    }

    /**
     * Builds a new instance with the same path and type, which gets a new number and rereads the
     * best-shot row. It then copies the positions, times and cache flag and links the copy to this
     * one as its main. Bitmaps are not shared, so the copy loads its own.
     */
    public ThumbnailBitmap copy() {
        ThumbnailBitmap cashTh = new ThumbnailBitmap(mContext, mFilePath, mFileType, mUrl, mAlbumName);
        cashTh.setCopyParam(this, mMasterDrawPosX, mMasterDrawPosY, mMiniDrawPosX, mMiniDrawPosY, mBSTime, mCorrectionTime, mCashFileExists);
        return cashTh;
    }

    /**
     * The selection flag is taken from the main's current state; the copy's own counter stays at
     * zero.
     */
    public void setCopyParam(ThumbnailBitmap copyMain, int masterDrawPosX, int masterDrawPosY, int miniDrawPosX, int miniDrawPosY, int BSTime, int correctionTime, boolean cashFileExists) {
        mCopyMain = copyMain;
        mMasterDrawPosX = masterDrawPosX;
        mMasterDrawPosY = masterDrawPosY;
        mMiniDrawPosX = miniDrawPosX;
        mMiniDrawPosY = miniDrawPosY;
        mBSTime = BSTime;
        mCashFileExists = cashFileExists;
        mCorrectionTime = correctionTime;
        mItemSelected = mCopyMain.isItemSelected();
    }

    /**
     * ベストショット時間を元に作成するキャッシュファイルを設定する.
     * 
     * @param time
     *            msec 指定秒
     * @param delete
     *            true:キャッシュファイルの存在に関わらず削除する
     */
    private void setCashFileInfo(int time, boolean delete) {
        // The cache name is a hidden file built from the display path's hashCode and the time;
        // hash 12345 and time 3000 give .12345_3000.bs.
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + Resource.getString(mContext, "thumbnails_path"));
        // ファイルパスのハッシュ値をキャッシュファイル名に使う
        String fileName = mFilePath;
        int cashKey = fileName.hashCode();
        mCashFile = new File(dir, "." + Integer.toString(cashKey) + "_" + time + ".bs");
        if (delete) {
            mCashFile.delete();
        }
        // Existence is checked once here, and the flag is then kept up to date by the read and
        // write methods.
        mCashFileExists = mCashFile.exists();
    }

    /**
     * 削除アニメーション用描画処理を実行する.
     * 
     * 描画するたびに縮小していく.
     * 
     * @param canvas
     *            描画先キャンバス
     * @param x
     *            中央X座標
     * @param y
     *            中央Y座標
     * @return true:アニメーション継続 false:アニメーション終了
     */
    public boolean doDeleteAnimation(Canvas canvas, int x, int y) {
        // Returns false at once, and resets the scale, when there is no master image.
        boolean res = false;
        if (mMasterImg != null) {
            // まずDrawする領域を定義
            int baseW = (mMaskWidth - mMaskWidth / 6); // 余白の分を引く
            int baseH = (mMaskHeight - mMaskHeight / 6);

            // フレーム画像は左上に寄って余白ができているので
            int wxxx = x - baseW;
            int wyyy = y - baseH;

            // 枠の大きさで固定
            int oW = (int) (mMasterImg.getWidth() * MOVE_SCAL);
            int oH = (int) (mMasterImg.getHeight() * MOVE_SCAL);
            int nW = (int) (mDeleteAnimationScal * mMasterImg.getWidth());
            int nH = (int) (mDeleteAnimationScal * mMasterImg.getHeight());

            int baseWxxx = wxxx + (oW - nW) / 2;
            int baseWyyy = wyyy + (oH - nH) / 2;

            // まずサイズ取得
            Rect src = new Rect(0, 0, mMasterImg.getWidth(), mMasterImg.getHeight());
            Rect dst = new Rect(baseWxxx, baseWyyy, baseWxxx + nW, baseWyyy + nH);

            Paint paint = new Paint();
            paint.setAlpha(100);
            // 画像を書き出す
            canvas.drawBitmap(mMasterImg, src, dst, paint);

            // マスク／フレームを書き出す
            canvas.drawBitmap(mBevelBitmap, src, dst, paint);
            canvas.drawBitmap(mFrameBitmap, src, dst, paint);
            if (TYPE_MOVIE == mFileType) {
                canvas.drawBitmap(mFrameMarkBitmap, src, dst, paint);
            }
            if (mItemBS) {
                canvas.drawBitmap(mFrameBSBitmap, src, dst, paint);
            }
            // The scale drops by 0.1 per call from 1.5, so the animation lasts about 15 frames
            // before the result turns false.
            mDeleteAnimationScal -= 0.1f;

            // 最小値調整
            res = (0 < mDeleteAnimationScal) ? true : false;
        }

        // Reset when the animation finishes, so a later animation starts again from full size.
        if (!res) {
            mDeleteAnimationScal = MOVE_SCAL;
        }

        return res;
    }

    /**
     * 日時時刻を設定する.
     * 
     * @param time
     *            1970/1/1 GMT からのミリ秒
     */
    public void setLastModified(long time) {
        mLastModified = time;
    }

    /**
     * 日時時刻を取得する.
     * 
     * @return 1970/1/1 GMT からのミリ秒
     */
    public long getLastModified() {
        return mLastModified;
    }

    /**
     * メモリ解放通知コールバックを設定する.
     * 
     * @param callBack
     */
    public static void setMemoryFreeCallBack(MemoryFreeCallBack callBack) {
        // Static, so one callback serves every instance.
        mMemoryFreeCallBack = callBack;
    }

    /**
     * フォルダーパスを取得する.
     * 
     * @return フォルダーパス
     */
    public String getUrl() {
        // Never returns null.
        return (null == mUrl) ? "" : mUrl;
    }

    /**
     * テキストを描画したBitmapを生成する.
     * 
     * @param text
     *            テキスト文字列
     * @return Bitmap（null 時はエラー）
     */
    private Bitmap makeTextTexture(String text) {
        // Returns null for a null or empty name, or when the first line measures zero width.
        Bitmap outBitmap = null;
        if ((text != null) && !text.equals("")) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(16);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(false);
            // Empty folders use a steeper rotation (14 against 10 degrees) and larger padding than
            // non-empty ones.
            final int ROTATE = (TYPE_ALBUM_OPEN == mFileType) ? 14 : 10;
            final int PADDING_X = (TYPE_ALBUM_OPEN == mFileType) ? 15 : 8;
            final int PADDING_Y = (TYPE_ALBUM_OPEN == mFileType) ? 20 : 8;

            // 2行まで対応して表示
            String firstLine = StringUtil.split(text, 0, 10);
            // The second line starts where the first line ends; an empty second line yields no
            // bitmap and is skipped.
            String secondLine = StringUtil.split(text, firstLine.length(), 20);
            Bitmap firstBmp = getTextLineBmp(firstLine, paint);
            if (null == firstBmp) {
                return null;
            }
            // The canvas is as wide as the wider line plus PADDING_X, and as tall as both lines
            // plus PADDING_Y.
            int allWidth = firstBmp.getWidth() + PADDING_X;
            int allHeight = firstBmp.getHeight() + PADDING_Y;
            Bitmap secondBmp = getTextLineBmp(secondLine, paint);
            if (null != secondBmp) {
                if (allWidth < (secondBmp.getWidth() + PADDING_X)) {
                    allWidth = secondBmp.getWidth() + PADDING_X;
                }
                allHeight += secondBmp.getHeight();
            }

            outBitmap = CustomBitmapFactory.createBitmap(allWidth, allHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outBitmap);
            Matrix matrix = new Matrix();
            // Each line is rotated about the canvas centre and then moved down by PADDING_Y; the
            // second line is also moved down by the first line's height.
            matrix.postRotate(ROTATE, outBitmap.getWidth() / 2, outBitmap.getHeight() / 2); // 回転
            matrix.postTranslate(0, PADDING_Y);
            canvas.drawBitmap(firstBmp, matrix, null);
            if (null != secondBmp) {
                matrix = new Matrix();
                matrix.postRotate(ROTATE, outBitmap.getWidth() / 2, outBitmap.getHeight() / 2); // 回転
                matrix.postTranslate(0, firstBmp.getHeight() + PADDING_Y);
                canvas.drawBitmap(secondBmp, matrix, null);
                secondBmp.recycle();
            }
            firstBmp.recycle();
        }
        return outBitmap;
    }

    /**
     * テキスト１行分のBitmapを取得する.
     * 
     * @param text
     *            テキスト
     * @param paint
     * @return Bitmap
     */
    private Bitmap getTextLineBmp(String text, Paint paint) {
        // Width comes from measureText and height from descent minus ascent. An empty string gives
        // width 0, so null is returned. The baseline sits at -ascent, so the tallest glyphs touch
        // the top edge.
        int width = (int) paint.measureText(text);
        int height = (int) (paint.descent() - paint.ascent());

        Bitmap textImage = null;
        if (0 != width && 0 != height) {
            textImage = CustomBitmapFactory.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(textImage);
            canvas.drawText(text, 0, (int) -paint.ascent(), paint);
        }
        return textImage;
    }
    
    /**
     * メモリ解放を通知する.
     */
    public static interface MemoryFreeCallBack {

        /**
         * Called after an OutOfMemoryError inside this class, so the owner can release memory.
         */
        void free();
    }
}
