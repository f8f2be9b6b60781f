/*
 * Draws an animated progress screen with OpenGL ES 1.0: a background, a pulsing outer ring, an
 * upload circle whose size follows an upload percentage, and a render circle drawn as a pie that
 * fills clockwise from the top with a rendering percentage. Other code drives it through the
 * static setters, which write static fields that the GL thread reads each frame. onFinishAnimation
 * switches to a closing animation, and isFinishAnimation reports when that animation has ended.
 * onSurfaceCreated generates texture names, onSurfaceChanged builds the portrait or landscape set
 * once, and onDrawFrame retries failed uploads, advances animations at most once per BASE_TIME
 * milliseconds and draws the layers. Quad vertices live in mGL10TextureVertexMap keyed by texture
 * name, and a texture is drawn only once its name is in mLoadFinishIDList.
 */
package com.welrevia.android.bestshot.view.rendere;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.Resource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class P06Renderer implements GLSurfaceView.Renderer {

    /**
     * Minimum milliseconds between animation steps in resize(); frames that arrive sooner redraw
     * the previous geometry.
     */
    private static int BASE_TIME = 27;
    private static final int CIRCLE_LENGTH = 360;
    /**
     * Offsets into a 12-float quad buffer of four x,y,z vertices: 0 and 1 are the first corner, 9
     * and 10 the fourth (opposite) corner, and 2 is the z that all corners share.
     */
    private static final int VERTEX_X_1 = 0;
    private static final int VERTEX_Y_1 = 1;
    private static final int VERTEX_X_2 = 9;
    private static final int VERTEX_Y_2 = 10;
    private static final int VERTEX_Z   = 2;

    /**
     * Index into the per-orientation arrays: NORMAL for portrait, SIDE for landscape, and DISP_MAX
     * is their length.
     */
    private static final int DISP_NORMAL = 0;
    private static final int DISP_SIDE = 1;
    private static final int DISP_MAX = 2;

    private static final String TAG = "P06";

    /**
     * Decoded bitmaps are padded up to these widths and heights before upload, and quads are sized
     * from the same values.
     */
    private static final int SIZE_512 = 512;
    private static final int SIZE_1024 = 1024;

    /**
     * Time of the last animation step, compared against BASE_TIME in resize().
     */
    private long mTime = System.currentTimeMillis();
    private Activity mContext;

    private int mOrientation;

    /**
     * Texture coordinates shared by every quad, in the same corner order that
     * createTextureVertexMap and resizePolygon write, so one buffer fits all quads.
     */
    private FloatBuffer mTextureVertex;

    /**
     * OpenGL texture names, one per layer per orientation, generated in onSurfaceCreated.
     */
    private Integer[] mBackgroundTexId = new Integer[DISP_MAX];
    private Integer[] mRenderCircleTexId = new Integer[DISP_MAX];
    private Integer[] mUploadCircleTexId = new Integer[DISP_MAX];
    private Integer[] mOutCircleTexId = new Integer[DISP_MAX];
    private Integer[] mRenderAndUploadTexId = new Integer[DISP_MAX];

    /**
     * Background resource bounds; onSurfaceChanged divides them by the view size to set the ortho
     * range.
     */
    private int[] mBgW = new int[DISP_MAX];
    private int[] mBgH = new int[DISP_MAX];

    private FloatBuffer[] mRenderCircleVertex = new FloatBuffer[DISP_MAX];
    private FloatBuffer[] mRenderCircleTextureVertex = new FloatBuffer[DISP_MAX];
    private FloatBuffer[] mLineBuffer = new FloatBuffer[DISP_MAX];
    /**
     * Current quad vertices per texture name; written by createTextureVertexMap and resizePolygon
     * and read while drawing, always under a lock on the map itself.
     */
    private HashMap<Integer, FloatBuffer> mGL10TextureVertexMap = new HashMap<Integer, FloatBuffer>();
    /**
     * Unscaled quad corners used as the 100 percent base when resizePolygon rescales a layer.
     */
    private PolygonInfo[] mRenderCirclePolygonInfo = new PolygonInfo[DISP_MAX];
    private PolygonInfo[] mUploadCirclePolygonInfo = new PolygonInfo[DISP_MAX];
    private PolygonInfo[] mOutCirclePolygonInfo = new PolygonInfo[DISP_MAX];
    /**
     * Vertex count of the render-circle pie, three per wedge; createRenderCircle recomputes it as
     * 216.
     */
    private int mRenderCircleMaxPoint = 360 * 2;

    /**
     * Reusable padding canvases; creating one recycles the other, so at most one is held at a
     * time.
     */
    private Bitmap mTexture512;
    private Bitmap mTexture1024;
    /**
     * Names of textures whose upload succeeded; isLoaded checks it before every draw, and it is
     * locked on itself.
     */
    private List<Integer> mLoadFinishIDList = new ArrayList<Integer>();

    /**
     * Upload progress written by setUploading; resize() uses it directly as the upload circle's
     * scale percent.
     */
    private static int mUploadPercent;

    private static int mRenderingPercent;

	/**
	 * Scale percent of the closing render-and-upload quad; starts at 100 and drops once the finish
	 * animation is on.
	 */
	private int mRenderCirceScalePercent;

	private static boolean mLineDraw;

    private int mDispId;
    /**
     * Whether textures, quads and the center line of an orientation are built; set at the end of
     * that orientation's first onSurfaceChanged.
     */
    private boolean[] mInit = new boolean[DISP_MAX];
    private int mDispWidth;
    private int mDispHeight;
    
    /**
     * Set by onFinishAnimation; mOutCircleAnimationCnt then indexes the two tables below and ends
     * one past their length.
     */
    private static boolean mFinishAnimationOn;
    private static int mOutCircleAnimationCnt;
    /**
     * Ring scale percent for each closing step, paired index by index with
     * ANIMATION_OUTCIRCLE_ALPHA; 40 steps at least 27 ms apart take at least about 1.1 seconds.
     */
    private static final int[] ANIMATION_OUTCIRCLE_PERCENT = {
    	90, 91, 92, 94, 96, 99, 102, 106, 110, 115, 
    	120, 126, 132, 139, 146, 154, 162, 171, 180, 190, 
    	200, 211, 222, 234, 246, 261, 261, 277, 293, 310, 
    	328, 346, 365, 384, 404, 424, 444, 464, 484, 504
    	};
    /**
     * Ring alpha per closing step: opaque for 20 steps, fading by 0.1 over the next 10, then
     * invisible while the ring keeps growing.
     */
    private static final float[] ANIMATION_OUTCIRCLE_ALPHA = {
    	1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 
    	1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 
    	0.9f, 0.8f, 0.7f, 0.6f, 0.5f, 0.4f, 0.3f, 0.2f, 0.1f, 0.0f,
    	0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f
    	};
    /**
     * Current ring alpha and scale percent, and whether the idle pulse is shrinking (true) or
     * growing.
     */
    private float mOutCircleAlpha;
    private float mOutCirclePercent;
    private boolean mOutCircleTurn;

    /**
     * Also resets the static animation state, because static fields are shared by every instance
     * and outlive any one renderer.
     */
    public P06Renderer(Activity context, int orientation) {
    	mContext = context;
    	mOrientation = orientation;
		mTextureVertex = makeFloatBuffer(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 });
		mRenderCirceScalePercent = 100;
		mUploadPercent = 0;
		mRenderingPercent = 0;
		mLineDraw = false;
		mFinishAnimationOn = false;
		mOutCircleAnimationCnt = 0;
    }

    /**
     * The value takes effect the next time resize() reads it on the GL thread.
     */
    public static void setUploading(int p) {
    	mUploadPercent = p;
    }
    
    public static void setRendering(int p) {
    	mRenderingPercent = p;
    }
    
    public static void setLineDraw(boolean b) {
    	mLineDraw = b;
    }
    
    /**
     * Only switches the draw path; the ring and the combined quad then animate in resize().
     */
    public static void onFinishAnimation() {
    	mFinishAnimationOn = true;
    }
    
    /**
     * Becomes true one animation step after the 40th table entry is applied, when the counter
     * reaches 41; it stays false until onFinishAnimation has started the steps.
     */
    public static boolean isFinishAnimation() {
    	if (ANIMATION_OUTCIRCLE_PERCENT.length < mOutCircleAnimationCnt) {
    		return true;
    	}
    	return false;
    }

    // Surface生成時処理.
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // 射影行列をリセット.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        // Leaves GL_PROJECTION current with an identity matrix, which gluOrtho2D in
        // onSurfaceChanged then multiplies onto.
        gl.glLoadIdentity();

        // シェーディングモデルの設定.
        gl.glShadeModel(GL10.GL_SMOOTH);

        // クリア色を設定.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        // 深度バッファ機能の有効化
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // With default culling only counter-clockwise faces are kept; each quad strip
        // (bottom-left, bottom-right, top-left) and each pie wedge (rim, center, next rim
        // clockwise) is wound counter-clockwise.
        gl.glEnable(GL10.GL_CULL_FACE);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        gl.glColor4f(1.0f, 1.0f, 1.0f, 0.5f);

        // Additive blending: the source colour scaled by its alpha is added to what is already
        // drawn. Blending itself is switched on only in onDrawFrame, after the background.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE); 
        gl.glDisable(GL10.GL_LIGHTING);

        // アンチエイリアスを有効化.
        gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_FOG_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_FASTEST, GL10.GL_NICEST);
        gl.glHint(GL10.GL_NICEST, GL10.GL_NICEST);
        gl.glHint(GL10.GL_DONT_CARE, GL10.GL_NICEST);

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

        // gluOrtho2D maps eye z -1 to depth 1.0, equal to the clear depth. A quad created into an
        // empty map gets z -1, so it passes only because the test is LEQUAL. Larger z values are
        // drawn nearer.
        gl.glDepthFunc(GL10.GL_LEQUAL);

        // 深度バッファをリセットします。
        gl.glClearDepthf(1.0f);

        // 法線の正規化と点・線のスムージングを有効化.
        gl.glEnable(GL10.GL_NORMALIZE);
        gl.glEnable(GL10.GL_POINT_SMOOTH);
        gl.glEnable(GL10.GL_LINE_SMOOTH);

        // テクスチャーを有効化.
        gl.glEnable(GL10.GL_TEXTURE_2D);

        // Names are generated only while neither orientation is built: ten in one pass, five per
        // orientation, so a later rotation reuses them.
        if (!mInit[DISP_NORMAL] && !mInit[DISP_SIDE]) {
            // テクスチャIDを取得する
	        mBackgroundTexId[DISP_NORMAL] = getTextureId(gl);
	        mBackgroundTexId[DISP_SIDE] = getTextureId(gl);

	        // テクスチャIDを取得する
	        mRenderCircleTexId[DISP_NORMAL] = getTextureId(gl);
	        mRenderCircleTexId[DISP_SIDE] = getTextureId(gl);

	        // テクスチャIDを取得する
	        mUploadCircleTexId[DISP_NORMAL] = getTextureId(gl);
	        mUploadCircleTexId[DISP_SIDE] = getTextureId(gl);

	        // テクスチャIDを取得する
	        mOutCircleTexId[DISP_NORMAL] = getTextureId(gl);
	        mOutCircleTexId[DISP_SIDE] = getTextureId(gl);

	        // テクスチャIDを取得する
	        mRenderAndUploadTexId[DISP_NORMAL] = getTextureId(gl);
	        mRenderAndUploadTexId[DISP_SIDE] = getTextureId(gl);
        }
    }

    // Surface変更時処理.また、画面回転時にも呼ばれる.
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
		BLog.d(TAG, "onSurfaceChanged w=" + width + " h=" + height);

        mDispWidth  = width;
        mDispHeight = height;
        // Restarts the idle pulse at its lower bound of 88 percent, growing.
        mOutCirclePercent = 88.0f;
        mOutCircleTurn = false;

        // The orientation comes from the constructor argument, not from the width and height
        // passed here.
        if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
    		BLog.d(TAG, "Configuration.ORIENTATION_LANDSCAPE");
    		mDispId = DISP_SIDE;
        } else {
    		BLog.d(TAG, "Configuration.ORIENTATION_PORTRAIT");
    		mDispId = DISP_NORMAL;
        }

        // Clearing mLoadFinishIDList forgets all uploads, so the loaders below upload this
        // orientation's textures again.
        if (!mInit[mDispId]) {
            mLoadFinishIDList.clear();

            // Order sets depth: the background gets the smallest z, then render circle, upload
            // circle, combined quad, and the ring nearest.
            loadBackgroundTexture(gl);
	        loadRenderAndUploadTexture(gl);
	        loadOutCircleTexture(gl);

	        float width_offset;
	        if (DISP_NORMAL == mDispId) {
		        // A 1080-pixel-wide view gives ends at ±0.125 units, which is 135 pixels apart
		        // when the ortho range is -1..1.
		        width_offset = convPixelValueOfWidth(270) / 2;
		        mLineBuffer[DISP_NORMAL] = makeFloatBuffer(new float[] { -width_offset,  0.04f, 1.0f, width_offset,  0.04f, 1.0f });
	        } else {
		        width_offset = convPixelValueOfWidth(270) / 2;
		        mLineBuffer[DISP_SIDE] = makeFloatBuffer(new float[] { -width_offset, 0.025f, 1.0f, width_offset, 0.025f, 1.0f });
	        }

            mInit[mDispId] = true;
        }

        // ビューポート変換
        gl.glViewport(0, 0, mDispWidth, mDispHeight);

	    // Integer division: a 1080-pixel background on a 1080-pixel view gives 1, and gluOrtho2D
	    // then spans -1..1, so a quad with half-extent w/width covers exactly w pixels.
	    int modeW = mBgW[mDispId] / mDispWidth;
	    int modeH = mBgH[mDispId] / mDispHeight;

        // 正投影変換
        GLU.gluOrtho2D(gl, -modeW, modeW, -modeH, modeH);
    }

    // 毎フレーム呼ばれるドロー関数.
    @Override
    public void onDrawFrame(GL10 gl) {
    	// The loaders retry any texture whose upload failed. Their building branches are skipped
    	// because mInit is already set.
    	loadBackgroundTexture(gl);
        loadRenderAndUploadTexture(gl);
        loadOutCircleTexture(gl);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // The push and pop keep the translate below from accumulating across frames.
        gl.glPushMatrix();

        resize();

        // The background is drawn opaque, without additive blending.
        gl.glDisable(GL10.GL_BLEND);
        drawTexturePolygon(gl, mBackgroundTexId[mDispId]);
        gl.glEnable(GL10.GL_BLEND);

        // Moves every later layer down. -23 divided by a 1920-pixel height is about -0.012 units,
        // which is 11.5 pixels when the ortho range is -1..1.
        gl.glTranslatef(0, convPixelValueOfHeight(-23), 0);
        // Under the default GL_MODULATE texture mode, this colour multiplies the texture, so
        // mOutCircleAlpha fades the ring.
        gl.glColor4f(1.0f, 1.0f, 1.0f, mOutCircleAlpha);
        drawTexturePolygon(gl, mOutCircleTexId[mDispId]);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        if (mLineDraw) {
        	if (null != mLineBuffer) {
        		drawCenterLine(gl);
        	}
        }

        // During the finish animation, the combined quad replaces both the upload circle and the
        // render pie.
        if (mFinishAnimationOn) {
        	drawTexturePolygon(gl, mRenderAndUploadTexId[mDispId]);
        } else {
            drawTexturePolygon(gl, mUploadCircleTexId[mDispId]);
            drawRenderCircle(gl);
        }

        gl.glPopMatrix();
    }

    /**
     * Draws the texture's current quad as a four-vertex strip. Nothing is drawn until the upload
     * has succeeded.
     */
    private void drawTexturePolygon(GL10 gl, int textureId) {
    	if (isLoaded(textureId)) {
		    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		    gl.glEnable(GL10.GL_TEXTURE_2D);
		    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		    // The buffer is fetched under the map lock because resizePolygon replaces entries.
		    synchronized (mGL10TextureVertexMap) {
			    gl.glVertexPointer(3, GL10.GL_FLOAT,	0, mGL10TextureVertexMap.get(textureId));
		    }
		    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureVertex);
		    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0, 4);
		    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		    gl.glDisable(GL10.GL_TEXTURE_2D);
    	}
    }

    private boolean isLoaded(int textureId) {
    	boolean ret = false;
    	synchronized (mLoadFinishIDList) {
	        for (Integer tmp : mLoadFinishIDList) {
	        	// Comparing an Integer with an int unboxes it, so this compares values, not
	        	// references.
	        	if (tmp == textureId) {
	        		ret = true;
	        		break;
	        	}
	        }
    	}
        return ret;
    }

    /**
     * Direct buffer in native byte order, as the GL pointer calls require; rewinding to 0 makes GL
     * read from the start.
     */
    static FloatBuffer makeFloatBuffer(float[] arr) {
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);

        bb.order(ByteOrder.nativeOrder());

        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(arr);
        fb.position(0);
        return fb;
    }

    protected static IntBuffer makeIntBuffer(int[] arr) {
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);

        bb.order(ByteOrder.nativeOrder());

        IntBuffer ib = bb.asIntBuffer();
        ib.put(arr);
        ib.position(0);
        return ib;
    }

    protected static ByteBuffer makeByteBuffer(byte[] arr) {
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);

        bb.order(ByteOrder.nativeOrder());

        bb.put(arr);
        bb.position(0);
        return bb;
    }

    /**
     * In the closing animation, each step applies the next table entry. When idle, the ring grows
     * 1 percent per step from 88 until it passes 100, which is clamped after 13 steps. It then
     * shrinks 0.3 per step for roughly 40 steps back to 88.
     */
    private void resizeOutCircle() {
    	if (mFinishAnimationOn) {
    		if (mOutCircleAnimationCnt < ANIMATION_OUTCIRCLE_PERCENT.length) {
    			mOutCircleAlpha = ANIMATION_OUTCIRCLE_ALPHA[mOutCircleAnimationCnt];
    			resizePolygon(mOutCircleTexId[mDispId], mOutCirclePolygonInfo[mDispId], ANIMATION_OUTCIRCLE_PERCENT[mOutCircleAnimationCnt]);
    			mOutCircleAnimationCnt++;
    		} else if (mOutCircleAnimationCnt == ANIMATION_OUTCIRCLE_PERCENT.length){
    			mOutCircleAnimationCnt++;
    		}
    	} else {
    		mOutCircleAlpha = 1.0f;
        	int value = 88;
            if (mOutCircleTurn) {
                if (mOutCirclePercent == value) {
                    mOutCirclePercent = mOutCirclePercent - 0.3f;
                    return;
                }

                mOutCirclePercent = mOutCirclePercent - 0.3f;
                if (mOutCirclePercent < value) {
                    mOutCircleTurn = false;
                    mOutCirclePercent = value;
                }
            } else {
                mOutCirclePercent = mOutCirclePercent + 1.0f;
                if (100 < mOutCirclePercent) {
                    mOutCircleTurn = true;
                    mOutCirclePercent = 100;
                }
            }
    		// The rescale uses the ring's unscaled corners, so the percent is absolute, not
    		// cumulative.
    		resizePolygon(mOutCircleTexId[mDispId], mOutCirclePolygonInfo[mDispId], mOutCirclePercent);
    	}
    }

    /**
     * The current percent is applied before it is lowered, so steps run 100, 97, …, 1, then it is
     * clamped to 0. The combined texture takes the render circle's base corners and z.
     */
    private void resizeRenderAndUploadCircle() {
    	resizePolygon(mRenderAndUploadTexId[mDispId], mRenderCirclePolygonInfo[mDispId], mRenderCirceScalePercent);
    	if (mFinishAnimationOn) {
    		mRenderCirceScalePercent -= 3;
    		if (mRenderCirceScalePercent < 0) {
    			mRenderCirceScalePercent = 0;
    		}
    	}
    }

    /**
     * Converts pixels to ortho units for half-extents: 512 on a 1080-wide view gives 0.474.
     */
    private float convPixelValueOfWidth(float value) {
        return (value / mDispWidth);
    }

    private float convPixelValueOfHeight(float value) {
        return (value / mDispHeight);
    }

    /**
     * PolygonInfo holds corners divided by 100, so a percent rescales about the origin. 100
     * restores the quad, 0 collapses it to a point, and 504 makes it 5.04 times larger. z is kept,
     * so depth order is unchanged.
     */
    private void resizePolygon(Integer _texId, PolygonInfo info, float resizeScalePercent) {
    	float x1 = info.x1 * resizeScalePercent;
    	float y1 = info.y1 * resizeScalePercent;
    	float x2 = info.x2 * resizeScalePercent;
    	float y2 = info.y2 * resizeScalePercent;
    	float z  = info.z;
    	float[] vertex = new float[] { x1, y1, z, x2, y1, z, x1, y2, z, x2, y2, z };
        synchronized (mGL10TextureVertexMap) {
    	    mGL10TextureVertexMap.put(_texId, makeFloatBuffer(vertex));
        }
    }

    /**
     * Unscaled quad corners with x and y pre-divided by 100; a null buffer leaves every field at
     * zero.
     */
    private class PolygonInfo {
    	public float x1;
    	public float y1;
    	public float x2;
    	public float y2;
    	public float z;

    	public PolygonInfo(FloatBuffer buf) {
    		set(buf);
    	}

    	public void set(FloatBuffer buf) {
        	if (null != buf) {
	        	x1 = buf.get(VERTEX_X_1) / 100;
	        	y1 = buf.get(VERTEX_Y_1) / 100;
	        	x2 = buf.get(VERTEX_X_2) / 100;
	        	y2 = buf.get(VERTEX_Y_2) / 100;
	        	z  = buf.get(VERTEX_Z);
        	}
    	}
    }

    /**
     * Builds 72 separate triangles, one per 5 degrees: rim at angle i, the center, then rim at
     * i+5. x uses sine and y uses cosine, so angle 0 is at the top and angles grow clockwise. The
     * radius uses the same units as createTextureVertexMap, so size 512 fits the 512 quad. It
     * needs the render circle's map entry for z.
     */
    private void createRenderCircle(float size) {
        synchronized (mGL10TextureVertexMap) {
        	FloatBuffer buf = mGL10TextureVertexMap.get(mRenderCircleTexId[mDispId]);
        	float z = buf.get(VERTEX_Z);
            List<Float> vertex = new ArrayList<Float>();
            List<Float> texV = new ArrayList<Float>();
            mRenderCircleMaxPoint = 0;
            float tx, ty, x, y;
            final float SIZE = 0.5f;
            final int INTERVAL = 5;
            for (int i=0; i<CIRCLE_LENGTH; i+=INTERVAL) {
                {
                	mRenderCircleMaxPoint++;
                	// ----------------------------
                	// TRIANGLE 01
                	// ----------------------------
                    x = (float)Math.sin(Math.toRadians(i));
                    y = (float)Math.cos(Math.toRadians(i));
                    vertex.add(convPixelValueOfWidth(size) * x);
                    vertex.add(convPixelValueOfHeight(size) * y);
                    vertex.add(z);
                	tx = x * SIZE + 0.5f;
                	ty = y * SIZE + 0.5f;
                	texV.add(tx);
                	texV.add(ty);

                	mRenderCircleMaxPoint++;
                    vertex.add(0.0f);
                    vertex.add(0.0f);
                    vertex.add(z);
                	texV.add(0.5f);
                	texV.add(0.5f);

                	mRenderCircleMaxPoint++;
                    x = (float)Math.sin(Math.toRadians(i+INTERVAL));
                    y = (float)Math.cos(Math.toRadians(i+INTERVAL));
                    vertex.add(convPixelValueOfWidth(size) * x);
                    vertex.add(convPixelValueOfHeight(size) * y);
                    vertex.add(z);
                	tx = x * SIZE + 0.5f;
                	ty = y * SIZE + 0.5f;
                	texV.add(tx);
                	texV.add(ty);
                }
            }

            // The arrays are sized for 360 wedges, but only the first 216 vertices are written and
            // drawn; the remaining floats stay zero.
            float[] vtxAry = new float[CIRCLE_LENGTH * 9];
            float[] texVAry = new float[CIRCLE_LENGTH * 6];
            for (int i=0; i<vertex.size(); i++) vtxAry[i] = vertex.get(i);
            for (int i=0; i<texV.size(); i++) texVAry[i] = texV.get(i);

            mRenderCircleVertex[mDispId] = makeFloatBuffer(vtxAry);
            mRenderCircleTextureVertex[mDispId] = makeFloatBuffer(texVAry);
        }
    }

    private void drawRenderCircle(GL10 gl) {
    	if (isLoaded(mRenderCircleTexId[mDispId])) {
    		gl.glBindTexture(GL10.GL_TEXTURE_2D, mRenderCircleTexId[mDispId]);
		    gl.glEnable(GL10.GL_TEXTURE_2D);
		    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mRenderCircleVertex[mDispId]);
		    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mRenderCircleTextureVertex[mDispId]);
		    // For 50 percent, 216/100*50 rounds to 108, already a multiple of 3, so 36 wedges fill
		    // a half circle. For 33 percent, 71 is cut to 69, giving 23 wedges.
		    int roundNum = Math.round(mRenderCircleMaxPoint / 100.0f * mRenderingPercent);
		    int percentToPoint = roundNum - (roundNum % 3);
		    int start = mRenderCircleMaxPoint - percentToPoint;
            // i + start < 216 reduces to i < percentToPoint, so wedges are drawn from the top
            // clockwise, one triangle per call.
            for (int i=0; i<mRenderCircleMaxPoint; i+=3) {
            	if ((i + start) < mRenderCircleMaxPoint) {
            		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, i, 3);
            	}
            }
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		    gl.glDisable(GL10.GL_TEXTURE_2D);
    	}
    }

    private void resize() {
		long now = System.currentTimeMillis();
    	if (BASE_TIME <= (now - mTime)) {
    		if (mFinishAnimationOn) {
    			if (mInit[mDispId]) {
            		resizeRenderAndUploadCircle();
    			}
    		} else {
    			if (mInit[mDispId]) {
                	// The upload percent is used directly as a scale: 0 is a point and 100 is the
                	// full 512 quad.
                	resizePolygon(mUploadCircleTexId[mDispId], mUploadCirclePolygonInfo[mDispId], mUploadPercent);
    			}
    		}

			if (mInit[mDispId]) {
	    		resizeOutCircle();
			}

			// mTime is updated only when a step runs, so steps stay at least BASE_TIME apart.
			mTime = now;
    	}
    }

    private void drawCenterLine(GL10 gl) {
	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    // The line uses a translucent tint at alpha 0.5, and the colour is reset to opaque white
	    // afterwards so later textured draws are not tinted.
	    gl.glColor4f(1.0f, 0.98039216f, 0.8039216f, 0.5f);
        gl.glVertexPointer(3,       // 要素数  
                GL10.GL_FLOAT,		// 型  
                0,					// 詰めて格納しているので間隔は0  
                mLineBuffer[mDispId]);			// 頂点バッファ  
        gl.glLineWidth(2.0f);
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);  // GL_LINES
        gl.glLineWidth(1.0f);
	    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Selects the portrait 512x1024 or landscape 1024x512 background. On first build it measures
     * the resource for the ortho range and creates the quad.
     */
    private void loadBackgroundTexture(GL10 gl) {
    	int resourceId = Resource.getDrawableId(mContext, "p06_01_bg");
    	int width = SIZE_512;
    	int height = SIZE_1024;
    	{
			if (DISP_SIDE == mDispId) {
				// 横
		    	resourceId = Resource.getDrawableId(mContext, "p06w_01_bg");
		    	width = SIZE_1024;
		    	height = SIZE_512;
			}
    	}

    	if (!isLoaded(mBackgroundTexId[mDispId])){
    		loadTexture(gl, mBackgroundTexId[mDispId], resourceId);
    	}

        if (!mInit[mDispId]) {
            // A bounds-only decode reads the width and height without pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            CustomBitmapFactory.decodeResource(mContext.getResources(), resourceId, options);

        	createTextureVertexMap(mBackgroundTexId[mDispId], width, height);

        	mBgW[mDispId] = options.outWidth;
	        mBgH[mDispId] = options.outHeight;
        }
    }

    private void loadOutCircleTexture(GL10 gl) {
	    if (!isLoaded(mOutCircleTexId[mDispId])){
			loadTexture(gl, mOutCircleTexId[mDispId], Resource.getDrawableId(mContext, "p06_04_outcircle"));
	    }

        if (!mInit[mDispId]) {
	    	createTextureVertexMap(mOutCircleTexId[mDispId], SIZE_512, SIZE_512);
	    	mOutCirclePolygonInfo[mDispId] = new PolygonInfo(mGL10TextureVertexMap.get(mOutCircleTexId[mDispId]));
    	}
    }

    /**
     * The render circle's quad must exist before createRenderCircle reads its z.
     */
    private void loadRenderAndUploadTexture(GL10 gl) {
	    if (!isLoaded(mRenderCircleTexId[mDispId])){
			loadTexture(gl, mRenderCircleTexId[mDispId], Resource.getDrawableId(mContext, "p06_03_rendercircle"));
	    }

        if (!mInit[mDispId]) {
	    	createTextureVertexMap(mRenderCircleTexId[mDispId], SIZE_512, SIZE_512);
	    	mRenderCirclePolygonInfo[mDispId] = new PolygonInfo(mGL10TextureVertexMap.get(mRenderCircleTexId[mDispId]));

	    	createRenderCircle(SIZE_512);
        }

        if (!isLoaded(mUploadCircleTexId[mDispId])){
			loadTexture(gl, mUploadCircleTexId[mDispId], Resource.getDrawableId(mContext, "p06_02_uploadcircle"));
	    }

        if (!mInit[mDispId]) {
	    	createTextureVertexMap(mUploadCircleTexId[mDispId], SIZE_512, SIZE_512);
	    	mUploadCirclePolygonInfo[mDispId] = new PolygonInfo(mGL10TextureVertexMap.get(mUploadCircleTexId[mDispId]));
	    	// The upload circle starts collapsed at 0 percent until the first animation step.
	    	resizePolygon(mUploadCircleTexId[mDispId], mUploadCirclePolygonInfo[mDispId], 0);
        }

        if (!isLoaded(mRenderAndUploadTexId[mDispId])) {
			loadTexture(gl, mRenderAndUploadTexId[mDispId], Resource.getDrawableId(mContext, "p06_05_render_and_upload"));
		}

        if (!mInit[mDispId]) {
			createTextureVertexMap(mRenderAndUploadTexId[mDispId], SIZE_512, SIZE_512);
        }
    }

    // テクスチャIDを取得する
    private int getTextureId(GL10 gl) {
        int tex[] = new int[1];
        gl.glGenTextures(tex.length, tex, 0);
        return tex[0];
    }

    private void loadTexture(GL10 gl, int textureId, int rId) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = false;
        // This first decode only records the full-size width and height in options.
        CustomBitmapFactory.decodeResource(mContext.getResources(), rId, options);

        int width  = options.outWidth;
        int height = options.outHeight;
        int sizeLevel = 1;

        Runtime rt = Runtime.getRuntime();
    	BLog.d(TAG, "Memory[KB] = " + (int)(rt.freeMemory() / 1024) + "/" + (int)(rt.totalMemory() / 1024));

        // Under 1500 KB free, memory is collected and the bitmap is decoded at half size. The
        // first decode's size still sets the target rectangle, so a half-size bitmap is stretched
        // back to its full footprint.
        if ((rt.freeMemory() / 1024) < 1500) {
        	System.gc();
        	sizeLevel = 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sizeLevel;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = CustomBitmapFactory.decodeResource(mContext.getResources(), rId, options);
        boolean ret = loadTexture(gl, textureId, bmp, width, height);
        // texImage2D has already uploaded the pixels to GL, so the decoded bitmap can be released.
        if (null != bmp) {
            bmp.recycle();
        }

        // Only a successful upload marks the name loaded; otherwise onDrawFrame retries it next
        // frame.
        if (ret) {
        	synchronized (mLoadFinishIDList) {
		        mLoadFinishIDList.add(new Integer(textureId));
        	}
        }
    }

    /**
     * Each side goes to 512 if it fits, else 1024: 480x800 gives 512x1024 and uses mTexture1024.
     * That cached bitmap keeps the size it was first created with.
     */
    private boolean loadTexture(GL10 gl, int textureId, Bitmap bitmap, int width, int height) {
        Bitmap tmp;

    	int tmpWidth;
    	int tmpHeight;
    	if (width <= SIZE_512) {
    		tmpWidth = SIZE_512;
    	} else {
    		tmpWidth = SIZE_1024;
    	}

    	if (height <= SIZE_512) {
    		tmpHeight = SIZE_512;
    	} else {
    		tmpHeight = SIZE_1024;
    	}

    	if ((tmpWidth == SIZE_512) && (tmpHeight == SIZE_512)) {
    		if (null == mTexture512) {
    	        if (null != mTexture1024) {
    	        	mTexture1024.recycle();
    	        	mTexture1024 = null;
    	        }
    			mTexture512 = CustomBitmapFactory.createBitmap(tmpWidth, tmpHeight, Bitmap.Config.ARGB_8888);
    		}
    		tmp = mTexture512;
    	} else {
    		if (null == mTexture1024) {
    	        if (null != mTexture512) {
    	        	mTexture512.recycle();
    	        	mTexture512 = null;
    	        }
    			mTexture1024 = CustomBitmapFactory.createBitmap(tmpWidth, tmpHeight, Bitmap.Config.ARGB_8888);
    		}
    		tmp = mTexture1024;
    	}

    	boolean ret = true;
        if ((null == tmp) || (null == bitmap)) {
        	ret = false;
        } else {
        	// Centers the image: a 480-wide image in a 512-wide canvas starts at x 16.
        	int x = (tmp.getWidth() - width) / 2;
        	int y = (tmp.getHeight() - height) / 2;
	    	Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    	Rect dst = new Rect(x, y, x + width, y + height);
	        Canvas c = new Canvas(tmp);
	        // Clears to black so earlier content does not show around the image.
	        c.drawColor(Color.BLACK);
	        c.drawBitmap(bitmap, src, dst, null);

	        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

	        // Uploads the whole padded canvas. The quad is sized to the same bucket, so the image
	        // appears centered at native pixel size.
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tmp, 0);
        }
        return ret;
    }

    private void createTextureVertexMap(int id, int w, int h) {
        float xr = convPixelValueOfWidth(w);
        float yr = convPixelValueOfHeight(h);
        float x1 = -xr;
        float y1 = -yr;
        float x2 = xr;
        float y2 = yr;
        synchronized (mGL10TextureVertexMap) {
	    	if (null != mGL10TextureVertexMap.get(id)) {
	    		mGL10TextureVertexMap.remove(id);
	    	}
	        // z grows 0.2 per existing entry: an empty map gives -1, then -0.8, and so on,
	        // including entries from the other orientation. A rebuilt name is removed first, so it
	        // does not count itself.
	        float z = -1 + mGL10TextureVertexMap.size() * 0.2f;
	        float[] vertex = new float[] { x1, y1, z, x2, y1, z, x1, y2, z, x2, y2, z };
        	mGL10TextureVertexMap.put(id, makeFloatBuffer(vertex));
        }
    }

}

/* EOF */
