/*
 * Walks external storage recursively and reports each file whose name matches the extension
 * pattern to the LoaderBase callback. load checks that storage is mounted, records directory
 * prefixes to skip, and starts the walk at the storage root. checkFileExtension recurses through
 * directories and tests files, leaving out names that begin with a dot. It checks the cancel flag
 * at each step and delivers matches under the SYNC lock. deleteFile is a separate static helper
 * that removes the files inside a tree.
 */
package com.welrevia.android.bestshot.util.loader;

import android.os.Environment;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @class   SdCardLoader
 * @brief   SDカードデータ読み込みクラス
 */
public class SdCardLoader extends LoaderBase {
	/** クラスタグ */
	private static final String TAG = "SD";
	
	/** ロードしないディレクトリ */
	private List<String> mExclusionDir;
	
	/**
	 * コンストラクタ
	 */
	public SdCardLoader(){
		super();
		mExclusionDir = new ArrayList<String>();
	}
	
	/* (非 Javadoc)
	 * @see com.welrevia.android.bestshot.util.loader.LoaderBase#load(java.lang.String)
	 */
	@Override
	protected void load(final String extension) {
		BLog.d(TAG, "loadSdCardFiles(" + extension + ")");
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			final File sdDir = Environment.getExternalStorageDirectory();
			
			// Skipping works by prefix match, so with a root of /sdcard a directory such as
			// /sdcard/Androidx is skipped along with /sdcard/Android. The movies_path resource is
			// appended directly to the root path.
			mExclusionDir.add(sdDir.getAbsolutePath() + "/Android");
			mExclusionDir.add(sdDir.getAbsolutePath() + "/android");
			mExclusionDir.add(sdDir.getAbsolutePath() + "/external_sd/Android");
			mExclusionDir.add(sdDir.getAbsolutePath() + "/external_sd/android");
			mExclusionDir.add(sdDir.getAbsolutePath() + Resource.getString(mContext,
			        "movies_path"));
			
			checkFileExtension(sdDir, extension);
		}
	}
	
	/**
	 * ファイルの拡張子チェック処理
	 * @param dirOrFile ディレクトリ又はファイル
	 * @param extension 拡張子
	 */
	private void checkFileExtension(final File dirOrFile, final String extension) {
		if(mCalcel == false && dirOrFile.isDirectory()) {
			String dir = dirOrFile.getAbsolutePath();
			for(String name : mExclusionDir) {
				// Returning here skips the whole subtree under an excluded prefix, and also stops
				// the walk once cancel is seen.
				if(mCalcel || dir.startsWith(name)){
					return;
				}
			}
			
			String[] children = dirOrFile.list();
			if(children != null){
				// Walks the list from the last entry to the first, and stops at the first child
				// visited after a cancel.
				for(int i = children.length - 1; i >= 0; i--){
					if(mCalcel){
						break;
					}else{
						// 隠しディレクトリはロードしない
						if(!children[i].substring(0,1).equals(".")) {
							checkFileExtension(new File(dirOrFile, children[i]), extension);
						}
					}
				}
			}
		}else if(mCalcel == false) {
			String fileName = dirOrFile.getName();
			if(!fileName.substring(0,1).equals(".")) {
				// The pattern needs at least one character before the final dot, and the suffix
				// must match the whole alternation group up to the end of the name.
				boolean check = fileName.matches(".+\\.(" + extension + ")$");
				// Delivering under SYNC with a non-null callback check means no file is reported
				// after LoaderBase has finished and cleared the callback.
				synchronized(SYNC) {
					if(mCallBack != null && check && !mCalcel) {
						mCallBack.load(dirOrFile, null, true, true);
					}
				}
			}
		}
	}
	
	/**
	 * ファイル削除
	 * @param dirOrFile ディレクトリ又はファイル
	 */
	public static void deleteFile(final File dirOrFile) {
		// Recurses into directories but deletes only files, so the directories themselves are left
		// in place, emptied.
		if(dirOrFile.isDirectory()) {
			String[] children = dirOrFile.list();
			for (int i = 0; i < children.length; i++) {
				deleteFile(new File(dirOrFile, children[i]));
			}
		}else{
			BLog.d(TAG, "deleteFile: " + dirOrFile.getAbsolutePath());
			dirOrFile.delete();
		}
	}
}
