/*
 * Posts a YouTube video link to the Facebook wall of the stored account through the Graph API feed
 * endpoint. uploadSns reads the access token from the local account database via the Context given
 * at construction. It then sends a multipart POST carrying the token and link, and returns whether
 * the server answered 200. Every other interface method has an empty body, and a volatile cancel
 * flag lets another thread stop the post before it is sent.
 */
package com.welrevia.android.bestshot.http.sns;

import android.content.Context;

import com.welrevia.android.bestshot.http.netstorage.BestShotClientImpl;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.db.AccountOpenHelper;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FaceBookClient implements BestShotClientImpl {

    private static final String TAG = "FaceBookClient";

    // 投稿先URL
    private static final String END_POINT = "https://graph.facebook.com/me/feed";

    private static final String YOUTUBE_URL = "http://youtu.be/";

    /**
     * Used only to open the account database that holds the stored access token.
     */
    private Context mContext;

    /**
     * Reloaded from the database on every uploadSns call, so a token changed in storage takes
     * effect on the next post.
     */
    private String access_token;

    // キャンセルフラグ
    private volatile boolean mCancel = false;

    /**
     * コンストラクタ.
     */
    public FaceBookClient(Context context) {
        mContext = context;
    }

    @Override
    public void cancel() {
        // Never reset in this class, so every later uploadSns call on this instance returns false
        // at the cancel check.
        mCancel = true;
    }

    @Override
    public void login(BaseCallBack callback) {
        // 使わないよ
    }


    @Override
    public void albums(AlbumsCallBack callback) {
        // 使わないよ
    }

    @Override
    public void thumbnails(String albumId, ThumbnailsCallBack callback) {
        // 使わないよ
    }

    @Override
    public void photo(String path, PhotoCallBack callback) {
        // 使わないよ
    }

    @Override
    public void upload(String filePath, Map<String, String> queryInfo, BaseCallBack callback) {
        // 使わないよ
    }

    @Override
    public boolean uploadSns(String videoId, String story, String description) {
        // Needs a non-empty videoId and a stored, non-empty Facebook access token; otherwise it
        // returns false before any network call. story is only logged.
        BLog.d(TAG, "facebook uploadSns start!" + "args[1]:videoId[" + videoId + "]" + "args[2]:title["
                        + story + "]");
        boolean bResult = false;
        // IDチェック
        if (videoId == null || videoId.equals("")) {
            return bResult;
        }
        AccountOpenHelper helper = new AccountOpenHelper(mContext);
        // Facebookのアカウント情報を取得
        AccountOpenHelper.DataSet acountInfo = helper.select(AccountOpenHelper.ACCOUNT_TYPE_FACEBOOK);
        // Closed right after the lookup, so the database is not held open during the network
        // request.
        helper.close();
        if (acountInfo == null) {
            // アクセストークンを取得できない場合、終了
            return bResult;
        } else {
            access_token = acountInfo.ace_token;
            if (access_token == null || access_token.equals("")) {
                // アクセストークンを取得できない場合、終了
                return bResult;
            }
        }
        // ウォール投稿
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(END_POINT);
        MultipartEntity entity = new MultipartEntity();
        // The entity is attached before parts are added; the parts added below are still sent
        // because the request holds the same object.
        post.setEntity(entity);
        try {
            // エントリの生成
            entity.addPart("access_token", new StringBody(access_token));
            entity.addPart("link", new StringBody(YOUTUBE_URL + videoId ));
            BLog.d(TAG, "link=" + YOUTUBE_URL + videoId );
            entity.addPart("name", new StringBody(""));
            // The message repeats the video link, and no other text is sent with the post.
            entity.addPart("message", new StringBody(YOUTUBE_URL + videoId ));

            // キャンセル要求が出たら処理を中断する
            if (mCancel) {
                return bResult;
            }

            // 送信を行う
            HttpResponse res = client.execute(post);
            // Only status 200 is success. For other statuses the body is read and checked for
            // OAuthException, and the method returns false in both cases.
            if (res.getStatusLine().getStatusCode() == 200) {
                BLog.d(TAG, "facebook wall post success!");
                // 投稿完了
                bResult = true;
            } else {
                String code = EntityUtils.toString(res.getEntity(), "UTF-8");
                if (code.contains("OAuthException")) {
                    // 認証エラー
                    bResult = false;
                }
            }
        } catch (IOException e) {
            BLog.e(TAG, e);
        } finally {
            // Each call creates its own client, and shutting its connection manager down here
            // frees its connections on success and on failure.
            client.getConnectionManager().shutdown();
        }
        return bResult;
    }

    @Override
    public void setBaseCallBack(BaseCallBack callback) {
        // 使わないよ
    }

    @Override
    public void setAlbumsCallBack(AlbumsCallBack callback) {
        // 使わないよ
    }

    @Override
    public void setThumbnailsCallBack(ThumbnailsCallBack callback) {
        // 使わないよ
    }

    @Override
    public void setPhotoCallBack(PhotoCallBack callback) {
        // 使わないよ
    }

}
