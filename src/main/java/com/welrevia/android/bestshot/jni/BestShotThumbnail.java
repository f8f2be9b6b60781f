/*
 * Wraps a native video frame extractor behind static methods that manage two separate native
 * sessions chosen by a type code. Type 0 is a long-lived session for one movie whose frames,
 * duration and frame size are queried repeatedly. Type 1 is opened, read once and closed inside
 * initializeAndLoad. Each session has its own Thumbnail holding an init flag and a reusable pixel
 * buffer sized from mPicW and mPicH. The static initializer prepares a temporary directory on
 * external storage, and mPrefix, a path inside it, is passed to GetThumbnail and
 * FileSaveThumbnails. getCashFileOfJog reads tmp_*.bmp files from the same directory and
 * deleteCashFile empties it; most entry points lock the class, while file access in the directory
 * is serialized on SD_SYNC.
 */
package com.welrevia.android.bestshot.jni;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;

import java.io.File;

public class BestShotThumbnail {
    private final static String TAG = "JNI";
    private static final Object INITIALIZE_LOCK = new Object();
    /**
     * Frame dimensions used to size the pixel buffers; both sessions share them, which is why
     * initializeAndLoad restores them.
     */
    private static int mPicW;
    private static int mPicH;
    public static final int TYPE_ONE_THUMBNAIL = 0;
    public static final int TYPE_SAVE_THUMBNAILS = 1;

    /**
     * Guards listing, deleting and reading files in mSaveDir so that deleteCashFile and
     * getCashFileOfJog do not interleave.
     */
    private final static Object SD_SYNC = new Object();

    private static class Thumbnail {
        public byte[] bmp = null;
        private int mW = 0;
        private int mH = 0;

        public volatile boolean init = false;

        /**
         * Reallocates only when the size changes or the buffer was dropped, at 4 bytes per pixel,
         * so 640x360 gives 921600 bytes; repeated requests at the same size reuse the array.
         */
        public void CreateBytes(int w, int h) {
            if (mW != w ||
                    mH != h ||
                    bmp == null) {
                mW = w;
                mH = h;
                bmp = new byte[mW * mH * 4];
            }
        }

        /**
         * Decodes whatever the native call wrote into bmp through CustomBitmapFactory, and returns
         * null when no buffer exists yet.
         */
        public Bitmap GetBitmap() {
            if (bmp != null) {
                return CustomBitmapFactory.decodeByteArray(bmp, 0, bmp.length);
            }

            return null;
        }
    }

    private final static Thumbnail mThumbnail1 = new Thumbnail();
    private final static Thumbnail mThumbnail2 = new Thumbnail();

    private static File mSaveDir;
    private static String mPrefix;

    static {
        // Runs once when the class loads, before any native call, so mSaveDir and mPrefix are set
        // for the first getThumbnail; mkdirs also creates missing parent folders.
        File root = Environment.getExternalStorageDirectory();
        mSaveDir = new File(root.getAbsoluteFile() + "/.bestshot/tmp");

        if (mSaveDir.exists() == false) {
            mSaveDir.mkdirs();
        }
        mPrefix = mSaveDir.getAbsolutePath() + "/tmp";
    }

    private BestShotThumbnail() {
    }

    /**
     * Calling this again tears down the running type 0 session first. init becomes true only if
     * both native steps succeed. The save setup is skipped when loading fails.
     */
    public static synchronized boolean initialize(final String path, final int w, final int h) {
        if (mThumbnail1.init) {
            deinitialize();
        }

        BLog.d(TAG, "Initialize");

        // mSaveDir is rebuilt here, as in getCashFileOfJog, if it is null, using the same path as
        // the static initializer.
        if (mSaveDir == null) {
            File root = Environment.getExternalStorageDirectory();
            mSaveDir = new File(root.getAbsoluteFile() + "/.bestshot/tmp");

            if (mSaveDir.exists() == false) {
                mSaveDir.mkdirs();
            }
        }

        // Stored before the native setup and kept even when that setup fails; getThumbnail sizes
        // its buffer from these values.
        mPicW = w;
        mPicH = h;
        if (InitializeLoadFrame(TYPE_ONE_THUMBNAIL, path)) {
            if (InitializeSaveFrame(TYPE_ONE_THUMBNAIL, w, h)) {
                mThumbnail1.init = true;
            } else {
                Deinitialize(TYPE_ONE_THUMBNAIL);
            }
        }

        return mThumbnail1.init;
    }

    public static synchronized Bitmap initializeAndLoad(final String path, int max_scale_w, int s) {
        Bitmap b = null;
        int picW = mPicW;
        int picH = mPicH;
        // initializeBySize overwrites mPicW and mPicH with the scaled size of this other file, so
        // they are saved and restored around it to keep an open type 0 session's buffer size
        // intact. Type 1 is torn down right after the one frame is read.
        if (initializeBySize(path, max_scale_w)) {
            b = getThumbnailToNoCash(s);
            deinitialize(1);
        }
        mPicW = picW;
        mPicH = picH;

        return b;
    }

    private static synchronized boolean initializeBySize(final String path, int max_scale) {
        int w = 0, h = 0;
        if (mThumbnail2.init) {
            deinitialize(1);
        }

        BLog.d(TAG, "InitializeBySize");
        if (InitializeLoadFrame(TYPE_SAVE_THUMBNAILS, path)) {
            int[] ret = new int[2];
            // The native call writes the width into ret[0] and the height into ret[1]; a zero in
            // either means the size could not be read, and the native load is undone.
            getMovieSize(TYPE_SAVE_THUMBNAILS, ret);
            w = ret[0];
            h = ret[1];
            if (w == 0 ||
                    h == 0) {

                BLog.e(TAG, "Movie size failed. W=" + w + " H=" + h);
                Deinitialize(TYPE_SAVE_THUMBNAILS);
                return false;
            }
            float scale;

            // Scales so that the longer side is at most max_scale while keeping the aspect ratio,
            // and the compound *= truncates to int. For 1920x1080 with max_scale 640, scale =
            // 640/1920, w = 640 and h = 360. A 480x640 portrait with max_scale 640 is left
            // unchanged.
            if (h < w) {
                if (max_scale < w) {
                    scale = (float) max_scale / (float) w;
                    w = max_scale;
                    h *= scale;
                }
            } else {
                if (max_scale < h) {
                    scale = (float) max_scale / (float) h;
                    w *= scale;
                    h = max_scale;
                }
            }
            mPicW = w;
            mPicH = h;
            if (InitializeSaveFrame(TYPE_SAVE_THUMBNAILS, w, h)) {
                mThumbnail2.init = true;
            } else {
                Deinitialize(TYPE_SAVE_THUMBNAILS);
            }
        }

        return mThumbnail2.init;
    }

    public static synchronized void deinitialize() {
        deinitialize(0);
    }

    /**
     * Not synchronized itself, but it is only called from synchronized methods. Any type other
     * than 0 selects the type 1 slot, and a slot that is not initialized is left alone, so
     * repeated calls are no-ops. Dropping bmp forces CreateBytes to allocate again.
     */
    private static void deinitialize(int type) {
        Thumbnail t;
        if (type == TYPE_ONE_THUMBNAIL) {
            t = mThumbnail1;
        } else {
            t = mThumbnail2;
        }
        if (t.init == false) {
            return;
        }

        BLog.d(TAG, "Deinitialize ");
        Deinitialize(type);
        t.init = false;
        if (t.bmp != null) {
            t.bmp = null;
        }
    }

    /**
     * Works like getThumbnail but on the type 1 session, and passes a null prefix where
     * getThumbnail passes mPrefix.
     */
    private static Bitmap getThumbnailToNoCash(final int s) {
        if (mThumbnail2.init == false || s < 0) {
            return null;
        }

        BLog.d(TAG, "getThumbnailToNoCash prefix=null s=" + s);
        mThumbnail2.CreateBytes(mPicW, mPicH);
        if (GetThumbnail(TYPE_SAVE_THUMBNAILS, s, mThumbnail2.bmp, null)) {
            return mThumbnail2.GetBitmap();
        }
        return null;
    }

    /**
     * Returns null when no type 0 session is open or the time is negative; the buffer is resized
     * to mPicW by mPicH before the native call fills it.
     */
    public static synchronized Bitmap getThumbnail(final int s) {
        if (mThumbnail1.init == false || s < 0) {
            return null;
        }

        BLog.d(TAG, "getThumbnail prefix=" + mPrefix + " s=" + s);
        mThumbnail1.CreateBytes(mPicW, mPicH);
        if (GetThumbnail(TYPE_ONE_THUMBNAIL, s, mThumbnail1.bmp, mPrefix)) {
            return mThumbnail1.GetBitmap();
        }

        return null;
    }

    /**
     * Returns 0 when no type 0 session is open.
     */
    public static synchronized int getDuration() {
        if (mThumbnail1.init == false) {
            return 0;
        }

        BLog.d(TAG, "GetDuration");
        return GetDuration(TYPE_ONE_THUMBNAIL);
    }

    public static synchronized int getFrameSize() {
        if (mThumbnail1.init == false) {
            return 0;
        }

        BLog.d(TAG, "GetFrameSize");
        return GetFrameSize(TYPE_ONE_THUMBNAIL);
    }

    public static boolean isInitialize() {
        return mThumbnail1.init;
    }

    /**
     * Does not check mThumbnail1.init; the native call receives the type 0 id, mPrefix, a start
     * time and num.
     */
    public static synchronized void saveThumbnailsFile(final int s, final int num) {
        BLog.d(TAG, "saveThumbnailsFile prefix=" + mPrefix + " s=" + s + " n=" + num);
        FileSaveThumbnails(TYPE_ONE_THUMBNAIL, mPrefix, s, num);
    }

    /**
     * Not synchronized, so it can be called while another thread holds the class lock inside one
     * of the synchronized calls.
     */
    public static void cancel() {
        Cancel(TYPE_ONE_THUMBNAIL);
    }

    public static synchronized boolean isFileSaveRun() {
        return IsFileSaveRun(TYPE_ONE_THUMBNAIL);
    }

    private static synchronized void getMovieSize(int[] ret) {
        getMovieSize(TYPE_ONE_THUMBNAIL, ret);
    }

    public static void getMovieSize(int type, int[] ret) {
        BLog.d(TAG, "GetMovieSize");
        GetMovieSize(type, ret);
    }

    public static void deleteCashFile() {

        // Deletion runs on its own thread because it first polls every 10 ms until the type 0
        // session is closed, and interrupts only restart the wait. It then deletes every file in
        // mSaveDir while holding SD_SYNC.
        new Thread(new Runnable(){
            public void run() {

                if (mSaveDir == null ||
                        mSaveDir.exists() == false) {
                    return;
                }

                while (mThumbnail1.init) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }

                synchronized (SD_SYNC) {
                    BLog.d(TAG, "deleteCashFile");

                    File[] files = mSaveDir.listFiles();
                    for (File f : files) {
                        f.delete();
                    }
                }
            }
        }).start();
    }

    public static Bitmap getCashFileOfJog(final int s) {
        synchronized (SD_SYNC) {
            BLog.d(TAG, "getCashFileOfJog msec=" + s);
            if (mSaveDir == null) {
                File root = Environment.getExternalStorageDirectory();
                mSaveDir = new File(root.getAbsoluteFile() + "/.bestshot/tmp");

                if (mSaveDir.exists() == false) {
                    mSaveDir.mkdirs();
                }
            }

            // Negative times are clamped to 0, then rounded up to the next multiple of 500 and
            // divided by 500 to give a slot index written as five hex digits. For s = 1234, 1234 %
            // 500 = 234, value = 1234 - 234 + 500 = 1500, which gives index 3 and file
            // tmp_00003.bmp. s = 1000 stays at index 2, and index 26 becomes tmp_0001a.bmp.
            int msec = s;
            if (msec < 0) {
                msec = 0;
            }

            int value = msec;
            if (value % 500 != 0) {
                value -= msec % 500;
                value += 500;
            }

            value /= 500;
            String str = String.format("%1$05x", value);
            File file = new File(mSaveDir, "tmp_" + str + ".bmp");
            // A missing file, a decode exception or an OutOfMemoryError all end in null; on
            // out-of-memory a garbage collection is requested before returning.
            if (file.exists()) {
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = false;
                    opt.inSampleSize = 1;
                    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    return CustomBitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                } catch (Exception e) {
                    BLog.e(TAG, e.toString());
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
            }
        }

        return null;
    }

    //native

    private static native boolean InitializeLoadFrame(int type, final String path);

    private static native boolean InitializeSaveFrame(int type, int w, int h);

    private static native void Deinitialize(int type);

    /**
     * Fills out for the given session at msec; the Java side treats true as meaning out holds a
     * usable frame.
     */
    private static native boolean GetThumbnail(int type, int msec, byte[] out, final String prefix);

    private static native int GetDuration(int type);

    private static native int GetFrameSize(int type);

    private static native void FileSaveThumbnails(int type, final String path, int msec, int calc_msec);

    private static native void Cancel(int type);

    private static native boolean IsFileSaveRun(int type);

    /**
     * Writes the width into ret[0] and the height into ret[1].
     */
    private static native void GetMovieSize(int type, int[] ret);
}
