/*
 * Draws a horizontally scrollable grid of style thumbnails on a background thread, each with a
 * title image below it, and lets the user pick one by tapping. surfaceCreated builds one Info per
 * style and reads the image sizes. surfaceChanged then chooses the grid shape and spacing from
 * orientation and surface size, and starts the drawing thread. The thread stores each item's drawn
 * position, which onTouchEvent uses for hit testing: a tap moves the selection frame and
 * broadcasts the style name, and a drag changes the scroll offset mMoveX. SCROLL_SYNC guards the
 * bitmaps, positions, frames and scroll offset shared by the touch and drawing threads.
 */
package com.welrevia.android.bestshot.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welrevia.android.bestshot.manifest.BaseItem;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.CustomBitmapFactory;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.StyleInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class P02StyleListView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private static final String TAG = "P02(View)";
	/**
	 * In the default layout, ROW images are laid across the width and LINE images stacked down,
	 * two by two; the side layout uses four across in one line.
	 */
	private static final int ROW = 2;
	private static final int LINE = 2;
	
	private static final int ROW_SIDE = 4;
	private static final int LINE_SIDE = 1;
	/**
	 * Per-item drawing state: the bitmaps, the last drawn top-left corner, whether the selection
	 * frame is drawn, and the source style.
	 */
	private ArrayList<StyleInfo> mStyleList;
	private ArrayList<Info> mInfo;
	private Activity mContext;
	
	private int mPaddingLeft;
	private int mImgW = 0;
	private int mImgH = 0;
	private int mTitleW = 0;
	private int mTitleH = 0;

	private int mDispWidth;
	private int mDispHeight;
	/**
	 * The most negative allowed mMoveX, reached when the last column sits at the right edge;
	 * mMoveX stays between mMoveMaxX and 0.
	 */
	private int mMoveMaxX;
	
	private static final Object SCROLL_SYNC = new Object();
	
	private static final int SINGLE_TOUCH_TIME = 200;
	private static final int SINGLE_TOUCH_CANCEL_MOVE = 30;
	
	private boolean mSingleTouch;
	private long mStartTime;
	private int mDownX;
	private int mMoveX;
	/**
	 * mRun is true while a drawing thread owns the loop; mStop asks the running loop to exit.
	 */
	private volatile boolean mRun;
	private volatile boolean mStop;
	
	private BaseItem mBean;
	private int mOrientation;
	
	private static int SPACE_1_SIDE = 18;
	private static final int PADDING_TOP_SIDE = 48;
	private static int SPACE_2_SIDE = 0;
	
	/**
	 * mRow is the number of images across the width and mLine the number stacked in each column.
	 */
	private int mRow;
	private int mLine;
	private int mSpace1;
	private int mSpace2;
	private int mPaddingTop;
	private int mBackgroundId;

	private class Info {
		public Bitmap img;
		public Bitmap titleImg;
		public int x;
		public int y;
		public boolean frame;
		public String name;
		public StyleInfo style;
	}
	
	public P02StyleListView(Activity context, ArrayList<StyleInfo> styleList, BaseItem bean, int orientation) {
		super(context);
		mBean = bean;
		mOrientation = orientation;

		SurfaceHolder holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(this);
		setFocusable(true);
        requestFocus();

		mContext = context;
		mStyleList = styleList;
		mRun = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mInfo = new ArrayList<Info>();
		boolean load = false;

		// Every thumbnail is assumed to match the size of the first style's images, since only
		// those are measured.
		for (StyleInfo style : mStyleList) {
			Info add = new Info();
			add.img = style.getImg();
			add.titleImg = style.getImgTitle();
			add.x = 0;
			add.y = 0;
			add.frame = false;
			add.name = style.getStyleName();
			add.style = style;
			
			mInfo.add(add);
			
			if (load == false) {
				load = true;
				// Read only the sizes of the first style's images
				BitmapFactory.Options options = new BitmapFactory.Options();		
				options.inJustDecodeBounds = true;
				
				try {
					InputStream is = mContext.openFileInput(style.getImgPath());
					CustomBitmapFactory.decodeStream(is, null, options);
					is.close();
					mImgW = options.outWidth;
					mImgH = options.outHeight;
					BLog.d(TAG, "W:" + mImgW + ", H:" + mImgH);
					
					is = mContext.openFileInput(style.getTitlePath());
					CustomBitmapFactory.decodeStream(is, null, options);
					is.close();
					mTitleW = options.outWidth;
					mTitleH = options.outHeight;
				}
				catch (FileNotFoundException e) {
					BLog.e(TAG, e.toString());
				}
				catch (IOException e) {
					BLog.e(TAG, e.toString());
				}
				BLog.d(TAG, "W:" + mTitleW + ", H:" + mTitleH);
			}
		}

		// Marks the item whose name matches the bean's current style, so the selection is shown
		// again when the surface is recreated.
		StyleInfo sel = mBean.getStyleInfo();
		if (sel != null) {
			for (Info add : mInfo) {
				if (add.name.equals(sel.getStyleName())) {
					add.frame = true;
					break;
				}
			}
		}

	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        mDispWidth = w;
       	mDispHeight = h;
       	
       	// With no items there is no layout and no drawing thread.
       	if (mInfo.size() == 0) {
       		return;
       	}
       	
		
       	if (2 == mOrientation) {
       		mRow = ROW_SIDE;
       		mLine = LINE_SIDE;
       		mSpace1 = SPACE_1_SIDE;
       		mSpace2 = SPACE_2_SIDE;
       		mPaddingTop = PADDING_TOP_SIDE;
       		mBackgroundId = Resource.getDrawableId(mContext, "p01w_02_back");
       		
       		// The leftover width is split evenly among mRow + 1 gaps. For example, width 1280 with
       		// four 240 pixel images leaves 320, so each gap is 64.
       		int show = (mRow * mImgW);
       		int space = mDispWidth - show;
       		mSpace1 = space / (mRow + 1);
       		
       		show = (mLine * (mImgH + mTitleH));
       		space = mDispHeight - show;
       		// The leftover height also excludes the heights of the base and next views that share
       		// the screen.
       		space -= Resource.findView(mContext, "p02_base").getHeight();
       		space -= Resource.findView(mContext, "next").getHeight();
       		mSpace2 = space / (mLine + 1);
       		mPaddingTop = mSpace2 + 18;
       		
    		// With one line, every item is its own column. The content width is items times (image
    		// plus gap), plus a trailing gap; subtracting the display width and negating gives the
    		// scroll limit.
    		mMoveMaxX = (mInfo.size() / mLine * (mImgW + mSpace1) - mDispWidth + mSpace1 ) * -1;
       	}
       	else {
       		mRow = ROW;
       		mLine = LINE;
       		mBackgroundId = Resource.getDrawableId(mContext, "p01_02_back");
       		
       		int show = (mRow * mImgW);
       		int space = mDispWidth - show;
       		mSpace1 = space / (mRow + 1);
       		
       		show = (mLine * (mImgH + mTitleH));
       		space = mDispHeight - show;
       		space -= Resource.findView(mContext, "p02_base").getHeight();
       		space -= Resource.findView(mContext, "next").getHeight();
  			space -= Resource.findView(mContext, "padding").getHeight();
       		mSpace2 = space / (mLine + 1);
       		mPaddingTop = mSpace2 + 10;
       		
    		// Adding one before dividing by two rounds up for an odd count. For example, 5 items,
    		// image 200, gap 106 and width 720 give 3 columns; 3 × 306 = 918, minus 720, plus 106
    		// is 304, so the limit is -304.
    		mMoveMaxX = ((mInfo.size() + 1) / mLine * (mImgW + mSpace1) - mDispWidth + mSpace1) * -1;
       	}
       	
       	if (mInfo.size() > 0) {
   			mPaddingLeft = mSpace1;
       		
   			// Each call starts a new drawing thread; run stops the previous one before taking
   			// over.
   			new Thread(this).start();
       	}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
       	// Ends the drawing loop, then recycles the bitmaps under the lock so they are never
       	// recycled in the middle of a frame.
       	mStop = true;

       	synchronized (SCROLL_SYNC) {
       		for (Info info : mInfo) {
       			if (info.img != null) {
       				info.img.recycle();
       			}       		
       			if (info.titleImg != null) { 
       				info.titleImg.recycle(); 
       			}       		
   			}       		
       	}
       	System.gc();

    }
    
	@Override
	public void run() {
       	if (mInfo.size() == 0) {
       		return;
       	}

       	// Setting mStop first tells an older loop to exit; that loop then clears mRun for this
       	// thread.
       	mStop = true;

		// Wait until a previous drawing thread has ended
		while (true) {
			synchronized (this) {
				if (!mRun) {
					mRun = true;
					break;
				}
			}
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}

		BLog.d(TAG, "Thread start.");

		Bitmap back = null;
		Rect src = null;
		Rect dst = null;
		Resources r = mContext.getResources();
		Bitmap frame = Resource.getDrawable(mContext, "p02_01d_frame");

		// Cleared only after this thread takes ownership, so its own loop does not exit at once.
		mStop = false;
		while (true) {			
			if (mStop) {
				break;
			}

			if (back == null) {
				// Decoded once per thread and stretched over the whole surface.
				back = CustomBitmapFactory.decodeResource(r, mBackgroundId);
				src = new Rect(0, 0, back.getWidth(), back.getHeight());
				dst = new Rect(0, 0, mDispWidth, mDispHeight);
			}

			Canvas canvas = getHolder().lockCanvas();
			if (canvas != null) {
				canvas.save();
				canvas.drawBitmap(back, src, dst, null);

				int line = 0;

				int x = mPaddingLeft;
				int y = mPaddingTop;
				// Items are placed column by column. mLine items go down one column, then x moves
				// right by one image plus a gap and y returns to the top; mMoveX shifts every
				// column when scrolling.
				synchronized (SCROLL_SYNC) {
					for (Info info : mInfo) {
						// Bitmaps that are still null are fetched again from the style on each
						// frame.
						if (info.img == null) {
							info.img = info.style.getImg();
						}
						if (info.titleImg == null) {
							info.titleImg = info.style.getTitleImg();
						}

						info.x = x + mMoveX;
						info.y = y;

						if (info.img != null && info.titleImg != null) {
							// Recycled bitmaps are skipped rather than drawn.
							if (info.img.isRecycled() == false && info.titleImg.isRecycled() == false) {
								canvas.drawBitmap(info.img, info.x, info.y, null);
								// The title is centred under the image; for example, an image 200
								// wide with a title 160 wide gives an offset of 20.
								canvas.drawBitmap(info.titleImg, info.x + ((mImgW - mTitleW) / 2), info.y + mImgH, null);
								if (info.frame == true) {
									canvas.drawBitmap(frame, info.x, info.y, null);
								}
							}
						}

						if (++line < mLine) {
							y += mImgH + mTitleH + mSpace2;
						}
						else {
							line = 0;
							x += mImgW + mSpace1;
							y = mPaddingTop;
						}
					}
				}

				canvas.restore();
				getHolder().unlockCanvasAndPost(canvas);

				try {
					Thread.sleep(10);
				}
				catch (InterruptedException e) {}
			}		
		}

		if (back != null) {
			back.recycle();
		}

		mRun = false;
	    BLog.d(TAG, "Thread end.");
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
   		// Touches are ignored until surfaceCreated has built the item list.
   		if (mInfo == null) {
   			return false;
   		}

   		int x = (int)event.getX();
		int y = (int)event.getY();

	    long endTime = System.currentTimeMillis();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartTime = System.currentTimeMillis();
			mDownX = x;
			mSingleTouch = true;
			break;
		case MotionEvent.ACTION_UP:
			// A tap is an up event within 200 ms of the down event that never moved more than 30
			// pixels away from it.
			if (endTime - mStartTime < SINGLE_TOUCH_TIME && mSingleTouch == true) {
				Info setInfo = null;
				Info uncheckInfo = null;

				// Remembers the previously framed item so it can be unframed once a different item
				// is hit.
				for (Info info : mInfo) {
					if (info.frame) {
						uncheckInfo = info;
						break;
					}
				}

				for (Info info : mInfo) {
					synchronized (SCROLL_SYNC) {
						// Only the image rectangle counts as a hit, not the title, and the
						// positions come from the last drawn frame.
						if (info.img != null && info.x <= x && x <= info.x + mImgW && info.y <= y && y <= info.y + mImgH) {
							setInfo = info;
							info.frame = true;

							Intent intent = new Intent("com.welrevia.android.bestshot.ACTION_P02_UPDATE");
							intent.putExtra("NAME", info.name);
							mContext.sendBroadcast(intent);
							break;
						}						
					}
				}

				synchronized (SCROLL_SYNC) {
					// A tap that hits nothing, or hits the item already framed, leaves the current
					// frame in place.
					if (setInfo != null && uncheckInfo != null) {
						if (!uncheckInfo.name.equals(setInfo.name)) {
							uncheckInfo.frame = false;
						}
					}	
				}
           	}
			break;
		case MotionEvent.ACTION_MOVE:
			// Both layouts show four items at once, so with four or fewer items dragging does
			// nothing.
			if ( mInfo.size() <= 4 ) {
				break;
			}

			int moveX = x - mDownX;
			if (moveX < 0) moveX *= -1;
			if (SINGLE_TOUCH_CANCEL_MOVE < moveX) {
				mSingleTouch = false;
			}
			// Scrolling does not begin until a tap is ruled out, either by time or by movement.
			if (endTime - mStartTime < SINGLE_TOUCH_TIME && mSingleTouch == true) {
				break;
			}

			synchronized (SCROLL_SYNC) {
				// The drag distance since the last event is doubled (a 15 pixel move shifts the
				// grid by 30), and the result is clamped between mMoveMaxX and 0.
				mMoveX += (x - mDownX) * 2;
				mDownX = x;
				if (mMoveX > 0) mMoveX = 0;
				if (mMoveX < mMoveMaxX) mMoveX = mMoveMaxX;
			}
			break;
		default:
			 break;
		}
		return true;
	}
}
