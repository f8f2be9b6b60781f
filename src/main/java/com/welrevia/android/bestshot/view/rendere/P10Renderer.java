package com.welrevia.android.bestshot.view.rendere;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;

import com.welrevia.android.bestshot.jni.BestShotThumbnail;
import com.welrevia.android.bestshot.manifest.BaseActivity;
import com.welrevia.android.bestshot.manifest.BaseItem;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.util.preferences.P10Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Gallery of the movies in movies_path: one row of items that scrolls sideways.
 * The item layout and the touch rules are plain Java (getItemIndex, getItemRect, onTouchEvent), so
 * they work without a GL surface; the GL side only draws that layout.
 *
 * Touches (surface pixels): a tap on an item chooses it; dragging an item up by DELETE_DRAG or more
 * asks to delete it; a sideways drag scrolls. While an item is held, p10_02_up is shown above it.
 *
 * Cache entry of a movie (writeCashFile), in [external storage]/[thumbnails_path]:
 * ".p10_" + hex(hashCode of the movie's absolute path) + ".png" (thumbnail) and + ".txt" (sender id,
 * empty for the user's own movies).
 */
public class P10Renderer implements GLSurfaceView.Renderer {

    private static final String TAG = "P10";

    /** item size, distance between item lefts, left margin and top of the row, in pixels. */
    private static final int ITEM_W = 240;
    private static final int ITEM_H = 180;
    private static final int PITCH = 260;
    private static final int MARGIN_X = 20;
    private static final int TOP = 80;
    /** size of the p10_02_up hint drawn above a held item. */
    private static final int HINT_SIZE = 64;
    /** a touch moving less than this is a tap. */
    private static final int TAP_SLOP = 16;
    /** an upward drag of this length deletes the item. */
    private static final int DELETE_DRAG = 80;

    /** texture size of an item, and the shadow's border inside it. */
    private static final int TEX_SIZE = 256;
    private static final int SHADOW_PAD = 8;
    /** longest side of a cached thumbnail, and the movie time it is taken at (0 when shorter). */
    private static final int THUMB_SIZE = TEX_SIZE - SHADOW_PAD * 2;
    private static final int THUMB_MSEC = 1000;

    private BaseActivity mContext;
    private BaseItem mBean;
    private int mDialogGravity = Gravity.TOP;

    /** movies, newest first. Locked by the touch (UI) and drawing (GL) threads. */
    private final List<Item> mItems = new ArrayList<Item>();
    private final List<Integer> mDeadTex = new ArrayList<Integer>();
    private int mHintTex;

    private int mScroll;
    private int mViewW;
    private float mDownX;
    private float mDownY;
    private int mDownScroll;
    private int mPressed = -1;
    private int mDragY;
    private boolean mFinished;

    private final FloatBuffer mVertex = P06Renderer.makeFloatBuffer(new float[8]);
    private final FloatBuffer mTextureVertex = P06Renderer.makeFloatBuffer(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 });

    private static class Item {
        File file;
        int tex;

        Item(File f) {
            file = f;
        }
    }

    public P10Renderer(BaseActivity context, BaseItem bean) {
        mContext = context;
        mBean = bean;
        mViewW = context.getResources().getDisplayMetrics().widthPixels;
        addMovies(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + Resource.getString(context, "movies_path")), true);
        Collections.sort(mItems, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                long d = b.file.lastModified() - a.file.lastModified();
                return (d != 0) ? (d < 0 ? -1 : 1) : a.file.getPath().compareTo(b.file.getPath());
            }
        });
        mScroll = P10Preferences.getStartPos(context);
        clampScroll();
    }

    /**
     * Movies directly in movies_path and, one level down, in the senders' folders.
     */
    private void addMovies(File dir, boolean sub) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        String ext = Resource.getString(mContext, "movie_file_extension");
        for (File f : files) {
            if (f.isDirectory()) {
                if (sub) {
                    addMovies(f, false);
                }
            } else if (f.getName().matches(".+\\.(" + ext + ")$")) {
                mItems.add(new Item(f));
            }
        }
    }

    public void setDialogGravity(int gravity) {
        mDialogGravity = gravity;
    }

    /**
     * Keeps the scroll position for the next visit. Safe to call more than once.
     */
    public void onSave() {
        P10Preferences.saveStartPos(mContext, mScroll);
    }

    /**
     * Saves the position and stops drawing. Safe to call more than once.
     */
    public void finish() {
        onSave();
        mFinished = true;
    }

    // ------------------------------------------------------------------
    // cache entry
    // ------------------------------------------------------------------

    private static File getCashFile(Context context, String movie, String ext) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + Resource.getString(context, "thumbnails_path"));
        return new File(dir, ".p10_" + Integer.toHexString(new File(movie).getAbsolutePath().hashCode()) + ext);
    }

    /**
     * Writes the gallery's cache entry of a movie: its thumbnail and the sender's id.
     * @param movie path of the movie
     * @param senderId the sender's id, "" for the user's own movies
     */
    public static void writeCashFile(Context context, String movie, String senderId) {
        File png = getCashFile(context, movie, ".png");
        png.getParentFile().mkdirs();
        Bitmap bmp = BestShotThumbnail.initializeAndLoad(movie, THUMB_SIZE, THUMB_MSEC);
        if (bmp == null) {
            bmp = BestShotThumbnail.initializeAndLoad(movie, THUMB_SIZE, 0);
        }
        try {
            if (bmp != null) {
                FileOutputStream out = new FileOutputStream(png);
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
                bmp.recycle();
            }
            Writer w = new OutputStreamWriter(new FileOutputStream(getCashFile(context, movie, ".txt")), "UTF-8");
            try {
                w.write(senderId);
            } finally {
                w.close();
            }
        } catch (Exception e) {
            BLog.e(TAG, e);
        }
    }

    private static String readSender(Context context, String movie) {
        String ret = "";
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(getCashFile(context, movie, ".txt")), "UTF-8"));
            String line = r.readLine();
            r.close();
            if (line != null) {
                ret = line;
            }
        } catch (Exception e) {
            // no entry: shown as the user's own movie
        }
        return ret;
    }

    // ------------------------------------------------------------------
    // layout and touches (no GL)
    // ------------------------------------------------------------------

    private void clampScroll() {
        int max = Math.max(0, MARGIN_X * 2 + (mItems.size() - 1) * PITCH + ITEM_W - mViewW);
        mScroll = Math.max(0, Math.min(mScroll, max));
    }

    private Rect getItemRect(int index) {
        int left = MARGIN_X + index * PITCH - mScroll;
        int top = TOP + ((index == mPressed) ? mDragY : 0);
        return new Rect(left, top, left + ITEM_W, top + ITEM_H);
    }

    /**
     * @return the item under (x, y), or -1
     */
    private int getItemIndex(float x, float y) {
        int xx = (int) x + mScroll - MARGIN_X;
        if (y < TOP || TOP + ITEM_H <= y || xx < 0 || ITEM_W <= xx % PITCH) {
            return -1;
        }
        int index = xx / PITCH;
        return (index < mItems.size()) ? index : -1;
    }

    public boolean onTouchEvent(MotionEvent event) {
        synchronized (mItems) {
            float dx = event.getX() - mDownX;
            float dy = event.getY() - mDownY;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDownScroll = mScroll;
                mPressed = getItemIndex(mDownX, mDownY);
                mDragY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                moveTo(dx, dy);
                break;
            case MotionEvent.ACTION_UP:
                moveTo(dx, dy);
                int index = mPressed;
                mPressed = -1;
                mDragY = 0;
                if (Math.abs(dx) <= TAP_SLOP && Math.abs(dy) <= TAP_SLOP) {
                    mScroll = mDownScroll;
                    if (index >= 0) {
                        select(index);
                    }
                } else if (index >= 0 && DELETE_DRAG <= -dy && Math.abs(dx) < -dy) {
                    confirmDelete(mItems.get(index));
                }
                break;
            default:
                mPressed = -1;
                mDragY = 0;
                break;
            }
        }
        return true;
    }

    /** a sideways drag scrolls, an upward one lifts the held item. */
    private void moveTo(float dx, float dy) {
        if (Math.abs(dy) <= Math.abs(dx)) {
            mScroll = mDownScroll - (int) dx;
            clampScroll();
            mDragY = 0;
        } else {
            mScroll = mDownScroll;
            mDragY = Math.min(0, (int) dy);
        }
    }

    private void select(int index) {
        mBean.setCreateMoviePath(mItems.get(index).file.getAbsolutePath());
        if (DeviceChecker.isEchoDevice(mContext)) {
            mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P10_UPDATE"));
        } else {
            mContext.sendBroadcast(new Intent("com.welrevia.bestshot.P07"));
        }
    }

    private void confirmDelete(final Item item) {
        new AlertDialogEx(mContext).setGravity(mDialogGravity)
                .setTitle(Resource.getString(mContext, "title_confirmation"))
                .setMessage(Resource.getString(mContext, "msg_movie_delete"))
                .setPositiveButton(Resource.getString(mContext, "yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        delete(item);
                    }
                })
                .setNegativeButton(Resource.getString(mContext, "no"), null).show();
    }

    private void delete(Item item) {
        String path = item.file.getAbsolutePath();
        item.file.delete();
        getCashFile(mContext, path, ".png").delete();
        getCashFile(mContext, path, ".txt").delete();
        // a sender's folder goes with its last movie (delete() leaves a folder that is not empty)
        File moviesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + Resource.getString(mContext, "movies_path"));
        if (!item.file.getParentFile().equals(moviesDir)) {
            item.file.getParentFile().delete();
        }
        boolean nothing;
        synchronized (mItems) {
            mItems.remove(item);
            if (item.tex != 0) {
                mDeadTex.add(item.tex);
            }
            clampScroll();
            nothing = mItems.isEmpty();
        }
        mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P10_FILE_DELETE"));
        if (nothing) {
            mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_P10_ITEM_NOTHING"));
        }
    }

    // ------------------------------------------------------------------
    // GL
    // ------------------------------------------------------------------

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_BLEND);
        // GLUtils uploads premultiplied alpha
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // a new context: the old texture ids are gone
        synchronized (mItems) {
            for (Item item : mItems) {
                item.tex = 0;
            }
            mDeadTex.clear();
            mHintTex = 0;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        BLog.d(TAG, "onSurfaceChanged w=" + width + " h=" + height);
        synchronized (mItems) {
            mViewW = width;
            clampScroll();
        }
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // pixels with y downwards, as the touches
        GLU.gluOrtho2D(gl, 0, width, height, 0);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        if (mFinished) {
            return;
        }
        synchronized (mItems) {
            for (Integer tex : mDeadTex) {
                gl.glDeleteTextures(1, new int[] { tex }, 0);
            }
            mDeadTex.clear();
            for (int i = 0; i < mItems.size(); i++) {
                Rect r = getItemRect(i);
                if (mViewW <= r.left) {
                    break;
                }
                if (r.right < 0) {
                    continue;
                }
                Item item = mItems.get(i);
                if (item.tex == 0) {
                    item.tex = loadTexture(gl, createItemBitmap(item));
                }
                drawQuad(gl, item.tex, r);
            }
            if (0 <= mPressed) {
                if (mHintTex == 0) {
                    mHintTex = loadTexture(gl, padBitmap(Resource.getDrawable(mContext, "p10_02_up"), HINT_SIZE));
                }
                Rect r = getItemRect(mPressed);
                int x = r.centerX() - HINT_SIZE / 2;
                drawQuad(gl, mHintTex, new Rect(x, r.top - HINT_SIZE - 8, x + HINT_SIZE, r.top - 8));
            }
        }
    }

    /**
     * An item's picture: shadow, the thumbnail cut by the mask (the mask itself when there is no
     * cache entry), the glass over it, and the sender's id.
     */
    private Bitmap createItemBitmap(Item item) {
        String path = item.file.getAbsolutePath();
        Bitmap ret = CustomBitmapFactory.createBitmap(TEX_SIZE, TEX_SIZE, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(ret);
        Rect all = new Rect(0, 0, TEX_SIZE, TEX_SIZE);
        Rect inner = new Rect(SHADOW_PAD, SHADOW_PAD, TEX_SIZE - SHADOW_PAD, TEX_SIZE - SHADOW_PAD);
        drawBitmap(c, Resource.getDrawable(mContext, "p10_01a_shadow"), all, null);

        Bitmap mask = Resource.getDrawable(mContext, "p10_01b_mask");
        Bitmap thumb = CustomBitmapFactory.decodeFile(getCashFile(mContext, path, ".png").getAbsolutePath());
        if (thumb == null) {
            drawBitmap(c, mask, inner, null);
        } else {
            Bitmap pic = CustomBitmapFactory.createBitmap(inner.width(), inner.height(), Bitmap.Config.ARGB_8888);
            Canvas pc = new Canvas(pic);
            Rect picRect = new Rect(0, 0, inner.width(), inner.height());
            drawBitmap(pc, thumb, picRect, null);
            if (mask != null) {
                Paint p = new Paint();
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                drawBitmap(pc, mask, picRect, p);
            }
            drawBitmap(c, pic, inner, null);
        }
        drawBitmap(c, Resource.getDrawable(mContext, "p10_01c_glass"), inner, null);

        String sender = readSender(mContext, path);
        if (!sender.equals("")) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.WHITE);
            p.setTextSize(20);
            p.setShadowLayer(2, 0, 0, Color.BLACK);
            c.drawText(sender, inner.left + 8, inner.bottom - 8, p);
        }
        return ret;
    }

    /** draws src stretched over dst and recycles it; a missing drawable draws nothing. */
    private static void drawBitmap(Canvas c, Bitmap src, Rect dst, Paint p) {
        if (src != null) {
            c.drawBitmap(src, null, dst, p);
            src.recycle();
        }
    }

    /** a size x size (power of two) copy of src, as GL ES 1.x textures want. */
    private static Bitmap padBitmap(Bitmap src, int size) {
        Bitmap ret = CustomBitmapFactory.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        drawBitmap(new Canvas(ret), src, new Rect(0, 0, size, size), null);
        return ret;
    }

    private static int loadTexture(GL10 gl, Bitmap bmp) {
        int[] tex = new int[1];
        gl.glGenTextures(1, tex, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        bmp.recycle();
        return tex[0];
    }

    private void drawQuad(GL10 gl, int tex, Rect r) {
        mVertex.put(new float[] { r.left, r.top, r.right, r.top, r.left, r.bottom, r.right, r.bottom });
        mVertex.position(0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertex);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureVertex);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
}

/* EOF */
