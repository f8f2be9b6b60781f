/*
 * Defines the contract that the app's network and SNS clients implement. It holds shared result
 * codes and index constants, and callback interfaces through which login, album, thumbnail, photo
 * and upload requests report their results. The SNS post, uploadSns, returns its outcome directly.
 * Album, thumbnail and photo requests each take a callback argument, and a matching setter accepts
 * a callback separately.
 */
package com.welrevia.android.bestshot.http.netstorage;

import java.util.ArrayList;
import java.util.Map;

public interface BestShotClientImpl {

    // 登録情報確認レスポンス
    public static final int LOGIN_SUCCESS = 1;      // 登録成功

    /**
     * Login and upload results share the values 1 and -1, so a code only has meaning together with
     * the call that reported it.
     */
    public static final int LOGIN_FAILD = -1;       // 登録失敗

    // 登録処理
    public static final int UPLOAD_SUCCESS = 1;     // 登録成功

    public static final int UPLOAD_FAILED = -1;        // 失敗

    public static final int UPLOAD_TAG_FAILED = -2;    // タグ登録失敗

    // アルバムリスト取得コールバックのインデックス
    public static final int IDX_ALBUM_TITLE = 0;

    /**
     * These index into each String[] entry of the list passed to AlbumsCallBack.exec: element 0 is
     * read as the title and element 1 as the album id.
     */
    public static final int IDX_ALBUM_ID = 1;

    // MESSAGEタイプ
    public static final int TYPE_ALBUM = 1;

    public static final int TYPE_PHOTO = 2;

    public static final int TYPE_NO_ALBUM = 3;     // アルバムなし

    public static final int TYPE_NO_PHOTO = 4;     // 写真なし

    // sns認証エラー
    public static final int TYPE_ERR_AUTH = -4;     // 認証エラー

    public interface BaseCallBack {
        void exec(int log);
    }

    public interface AlbumsCallBack {
        void exec(ArrayList<String[]> infos, int cmd);
        void finish();
    }

    public interface ThumbnailsCallBack {
        void exec(String img, String edit, int lastIndex, boolean lastItem);
        void execItemLength(int length);
    }

    public interface PhotoCallBack {
        void exec(String img);
    }

    /**
     * ログイン処理.
     * 結果はコールバックに通知する.
     */
    public void login(BaseCallBack callback);

    /**
     * キャンセルフラグ.
     *
     */
    public void cancel();

    public void setBaseCallBack(BaseCallBack callback);

    /**
     * アルバム一覧取得.
     * 結果はコールバックに通知する.
     */
    public void albums(AlbumsCallBack mAlbumsCallBack);

    public void setAlbumsCallBack(AlbumsCallBack mAlbumsCallBack);

    /**
     * Fetches thumbnails for the album whose id was taken from an AlbumsCallBack entry at
     * IDX_ALBUM_ID.
     */
    public void thumbnails(String albumId, ThumbnailsCallBack mThumbnailsCallBack);

    public void setThumbnailsCallBack(ThumbnailsCallBack mThumbnailsCallBack);

    /**
     * 写真1枚取得.
     * 結果はコールバックに通知する.
     */
    public void photo(String path, PhotoCallBack mPhotoCallBack);

    public void setPhotoCallBack(PhotoCallBack mPhotoCallBack);



    /**
     * アップロード処理.
     *
     * @param filePath アップロードファイル
     * @param queryInfo アップロード時の付加情報
     * @param mBaseCallBack 結果を通知するコールバック
     */
    public void upload(String filePath, Map<String, String> queryInfo, BaseCallBack mBaseCallBack);


    /**
     * SNS投稿処理(同期).
     * @param videoId 動画ID
     * @param story タイトル
     * @param description 本文
     *
     * @return 投稿処理成否
     */
    public boolean uploadSns(String videoId, String story, String description);
}
