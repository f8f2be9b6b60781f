/*
 * Wraps the native thumbnail call in a class-wide lock, so callers on different threads run one at
 * a time.
 */
package com.welrevia.android.bestshot.util;

import android.graphics.Bitmap;

import com.welrevia.android.bestshot.jni.BestShotThumbnail;

/**
 * 動画コンテンツのサムネイルをロードするクラス。
 *
 * 動画コンテンツは、static使用で一つのみの利用、並びにsynchronizedにより並列呼び出し不可となっているため
 * このクラスを利用するクラスはサムネイルを利用するタイミングをずらし、うまく呼び出さなければならない。
 */
public class VideoThumbnailLoader {
    
    
    /**
     * 動画のサムネイルを生成し返却する。
     */
    public static synchronized Bitmap create( String path, int max_size, int msec ) {
    	// The arguments pass straight through, and the bitmap is returned as produced.
    	Bitmap thumbnail = BestShotThumbnail.initializeAndLoad( path, max_size, msec );

	return thumbnail;
    }
}
