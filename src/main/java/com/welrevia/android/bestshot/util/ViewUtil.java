/*
 * Sets images on ImageViews, doing name lookups and file decoding on a fresh worker thread per
 * call and posting the result through a Handler bound to the constructing thread's Looper. Calls
 * are independent, so two calls on one view may finish in either order; on any failure the view
 * keeps its current image.
 */
package com.welrevia.android.bestshot.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

public class ViewUtil {
	private static final String TAG = "Util";

	private Activity mContext;
	private Handler mHandler;

	public ViewUtil( Activity context ) {
		mContext = context;
		mHandler = new Handler();
	}

	public void setImageResource( final String viewName, final String resName ) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					final ImageView view = (ImageView) mContext.findViewById( Resource.getId( mContext, viewName ) );

					if( view != null ) {
						final int rid = Resource.getDrawableId( mContext, resName );
						// An id of 0 is treated as not found, and nothing is posted.
						if( rid != 0 ) {
							mHandler.post(new Runnable() {
								public void run() {
									view.setImageResource( rid );
								}
					        });
						}
					}
				} catch ( Exception e ) {
					BLog.e( TAG, e );
				}
			}
        });

		t.start();
	}

	public void setImageResource( final ImageView view, final String resName ) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					final int rid = Resource.getDrawableId( mContext, resName );
					if( rid != 0 ) {
						mHandler.post(new Runnable() {
							public void run() {
								view.setImageResource( rid );
							}
				        });
					}
				} catch ( Exception e ) {
					BLog.e( TAG, e );
				}
			}
        });

		t.start();
	}

	public void setImageBitmap( final ImageView view, final String path ) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// decodeFile returns null for a file it cannot read or decode, which leaves
					// the view unchanged.
					final Bitmap bmp = BitmapFactory.decodeFile( path );
					if( bmp != null ) {
						mHandler.post(new Runnable() {
							public void run() {
								view.setImageBitmap( bmp );
							}
				        });
					}
				} catch( OutOfMemoryError e ) {

				}
			}
		});

		t.start();
	}

	public void setImageBitmap( final ImageView view, final Bitmap bmp ) {
		// The bitmap is already decoded, so no worker thread is needed; null is skipped rather
		// than clearing the view.
		if( bmp != null ) {
			mHandler.post(new Runnable() {
				public void run() {
					view.setImageBitmap( bmp );
				}
	        });
		}
	}
}
