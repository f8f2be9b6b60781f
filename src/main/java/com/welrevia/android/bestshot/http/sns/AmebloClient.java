/*
 * Posts a blog entry that embeds a YouTube video to Ameblo through its Atom API, using WSSE
 * UsernameToken authentication. uploadSns drives the whole flow. It validates its inputs and calls
 * loginAmeblo, which builds the X-WSSE header into the auth field and returns the post URL from
 * the login response. uploadSns then reuses that header to POST an Atom entry to the URL. Every
 * other interface method has an empty body. The volatile mCancel flag is checked between these
 * steps so that another thread can stop the post before it is sent.
 */
package com.welrevia.android.bestshot.http.sns;

import com.welrevia.android.bestshot.http.netstorage.BestShotClientImpl;
import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Ameblo 用のクライアント.
 *
 */
public class AmebloClient implements BestShotClientImpl {

    private static final String TAG = "AmebaClient";

    /**
     * X-WSSE header value built by loginAmeblo and sent again unchanged on the following POST, so
     * uploadSns must log in before posting.
     */
    private String auth = null;

    /**
     * Post target URL returned by the latest login attempt; it is null when that login failed.
     */
    private String url = null;

    private String userName;

    private String userPassword;

    // Ameblo投稿先URL
    private static final String END_POINT = "http://atomblog.ameba.jp/servlet/_atom/blog";
    // キャンセルフラグ
    private volatile boolean mCancel = false;

    /**
     * コンストラクタ.
     */
    public AmebloClient(String userName, String userPassword) {
        // ログインユーザー名
        this.userName = userName;
        // パスワード
        this.userPassword = userPassword;
    }

    @Override
    public void cancel() {
        // Nothing in this class clears the flag, so once it is set every later uploadSns call on
        // this instance stops at a cancel check and returns false.
        mCancel = true;
    }

    @Override
    public void login(BaseCallBack callback) {
        // 使わないよ
    }

    /**
     * ログイン処理(同期).
     * @return 投稿先URL
     *      ログイン失敗時：null
     */
    private String loginAmeblo() {
        String resulturi = null;
        HttpConnectionManagerParams params = new HttpConnectionManagerParams();
        // In commons-httpclient a timeout of 0 means no limit, so connect and read can block until
        // the server answers or the connection drops.
        params.setConnectionTimeout(0);
        params.setSoTimeout(0);
        HttpConnectionManager manager = new SimpleHttpConnectionManager();
        manager.setParams(params);
        HttpClient client = new HttpClient(manager);
        GetMethod get = new GetMethod(END_POINT);

        try {
            // The WSSE password is the lowercase hex MD5 of the UTF-8 password, turned into ASCII
            // bytes, for example 32 bytes for any password.
            byte pass[] = char2byte(Hex.encodeHex(md5(userPassword.getBytes("utf-8"))));
            auth = getWsseHeaderValue(userName.getBytes("utf-8"), pass);
            get.addRequestHeader("X-WSSE", auth);
            get.addRequestHeader("Content-Type", "application/x.atom+xml");
            client.executeMethod(get);
            // Any status other than 200 is logged and leaves the result null, which uploadSns
            // treats as a login failure.
            if (get.getStatusLine().getStatusCode() != 200) {
                BLog.e(TAG, "StatusCode=" + get.getStatusLine().getStatusCode());
            } else if (!mCancel) {
                // ログイン認証OK
                resulturi = XMLParser.parseAmebloUpload(get.getResponseBodyAsStream());
            }
        } catch (HttpException e) {
            BLog.e(TAG, e);
        } catch (IOException e) {
            BLog.e(TAG, e);
        } finally {
            // Runs on success, on error status and on exceptions, so the connection is released
            // whatever the outcome.
            get.releaseConnection();
        }
        return resulturi;
    }

    @Override
    public void albums(AlbumsCallBack callback) {

    }

    @Override
    public void thumbnails(String albumId, ThumbnailsCallBack callback) {

    }

    @Override
    public void photo(String path, PhotoCallBack callback) {

    }

    @Override
    public void upload(String filePath, Map<String, String> queryInfo, BaseCallBack callback) {

    }

    @Override
    public boolean uploadSns(String videoId, String title, String body) {
        // Returns true only when the server answers 201 Created. Empty or null videoId, title,
        // userName or userPassword all return false without any network call. The body argument is
        // not checked, so a null body is concatenated as the text "null".
        BLog.d(TAG, "ameblo uploadSns start!"
                    + "args[1]:videoId[" + videoId + "]"
                    + "args[2]:title[" + title + "]");
        boolean bResult = false;
        // videoId 存在チェック
        if (videoId != null && !videoId.equals("")) {
            // title 存在チェック
            if (title != null && !title.equals("")) {
                // ユーザ情報 存在チェック
                if (userName != null && !userName.equals("") && userPassword != null
                        && !userPassword.equals("")) {
                    // ログインチェック
                    url = loginAmeblo();
                    // A null or empty URL from login is treated as a failure and logged below.
                    if (url != null && !url.equals("")) {

                        // キャンセル要求が出たら処理を中断する
                        if (mCancel) {
                            BLog.d(TAG, "キャンセル要求");
                            return bResult;
                        }

                        bResult = false;
                        InputStream entityInput = null;
                        // A separate default client is used for the POST; only the auth header
                        // carries over from the login request.
                        HttpClient mClient = new HttpClient();
                        PostMethod postMethod = null;
                        postMethod = new PostMethod(url);
                        try {
                            // 動画URLを含める
                            String contentStr = body + "\n"
                                                + "<object width=\"425\" height=\"344\">"
                                                + "<param name=\"movie\" value=\"http://www.youtube.com/v/" + videoId + "?fs=1&amp;hl=ja_JP\"></param>"
                                                + "<param name=\"allowFullScreen\" value=\"true\"></param><param name=\"allowscriptaccess\" value=\"always\"></param>"
                                                + "<embed src=\"http://www.youtube.com/v/" + videoId + "?fs=1&amp;hl=ja_JP\" type=\"application/x-shockwave-flash\" width=\"425\" height=\"344\" allowscriptaccess=\"always\" allowfullscreen=\"true\"></embed>"
                                                + "</object>";

                            // ヘッダー部生成
                            postMethod.addRequestHeader("X-WSSE", auth);
                            // The declared UTF-8 charset matches the getBytes("utf-8") call that
                            // encodes the XML below.
                            postMethod.addRequestHeader("Content-Type", "application/x.atom+xml; charset=UTF-8");

                            // ブログ投稿本文生成
                            // xml version xmlns属性
                            String xmlVersion = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
                            String xmlAtom = "<entry xmlns=\"http://purl.org/atom/ns#\" ";
                            // app属性
                            String xmlns = "xmlns:app=\"http://www.w3.org/2007/app#\" ";
                            // mt属性
                            xmlns += "xmlns:mt=\"http://www.movabletype.org/atom/ns#\">";
                            // ブログのタイトルを生成
                            String xmlTitle = "";
                            // A 60-character title keeps its first 48 characters, counted as Java
                            // chars. Escaping runs after truncation, so an entity such as &amp;
                            // can never be cut in half.
                            if (title.length() > 48) {
                                // タイトルは48文字までに切り詰める
                                xmlTitle = "<title>" + escapeXml(title.substring(0, 48)) + "</title>";
                            } else {
                                xmlTitle = "<title>" + escapeXml(title) + "</title>";
                            }
                            // 本文
                            String xmlContent = "<content type=\"application/xhtml+xml\">";
                            // The body and embed markup go inside CDATA without escaping, unlike
                            // the title, so they reach the server as raw XHTML.
                            xmlContent += "<![CDATA[" + contentStr + "]]>";
                            xmlContent += "</content>";
                            // xmlデータ終了
                            String xmlEnd = "</entry>";
                            // xmlデータ生成
                            String xml = xmlVersion + xmlAtom + xmlns + xmlTitle + xmlContent + xmlEnd;
                            entityInput = new ByteArrayInputStream(xml.getBytes("utf-8"));
                            RequestEntity entity = new InputStreamRequestEntity(entityInput);
                            postMethod.setRequestEntity(entity);

                            // キャンセル要求が出たら処理を中断する
                            if (mCancel) {
                                // This is the last cancel check; after executeMethod starts, the
                                // post cannot be stopped from this class.
                                return bResult;
                            }

                            // ブログ投稿実行
                            mClient.executeMethod(postMethod);
                            BLog.d(TAG, "レスポンス" + postMethod.getStatusLine().getStatusCode());
                            // Only 201 counts as success; 200 or any other status leaves the
                            // result false.
                            if (postMethod.getStatusLine().getStatusCode() == 201) {
                                BLog.d(TAG, "ameblo upload story!");
                                // 投稿完了
                                bResult = true;
                            }
                        } catch (HttpException e) {
                            BLog.e(TAG, e);
                        } catch (IOException e) {
                            BLog.e(TAG, e);
                        } catch (OutOfMemoryError e) {
                            // An out-of-memory error while building or sending the entry is logged
                            // and reported as a failed post rather than propagated.
                            BLog.e(TAG, e.toString());
                        } finally {
                            try {
                                if (entityInput != null) {
                                    entityInput.close();
                                }
                                if (postMethod != null) {
                                    postMethod.releaseConnection();
                                }
                            } catch (IOException e) {
                                BLog.e(TAG, e);
                            }
                        }
                    } else {
                        BLog.d(TAG, "Login error.");
                    }
                }
            }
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

    // XMLの特殊文字をエスケープする
    private static String escapeXml(String text) {
        // Ampersands must be replaced first; otherwise the & in &lt; and &gt; would be escaped
        // again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] md5(byte data[]) {
        // Returns null when the MD5 algorithm is unavailable, after logging the error.
        byte result[] = null;
        try {
            // MD5でハッシュ化
            MessageDigest mdl = MessageDigest.getInstance("MD5");
            mdl.update(data);
            result = mdl.digest();
        } catch (NoSuchAlgorithmException e) {
            BLog.e(TAG, e);
        }
        return result;
    }

    private static byte[] sha1(byte[] data) {
        // Same pattern as md5: returns null and logs when no SHA1 provider exists.
        byte result[] = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(data);
            result = md.digest();
        } catch (NoSuchAlgorithmException e) {
            BLog.e(TAG, e);
        }
        return result;
    }

    private static byte[] char2byte(char[] chars) {
        // Keeps only the low 8 bits of each char. This is lossless here because the input is hex
        // digits, which are ASCII.
        byte result[] = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            result[i] = (byte)chars[i];
        }
        return result;
    }

    private static byte[] getRandomString(int length) {
        // Picks each character from the 62 letters and digits, so the default-charset bytes are
        // one per character.
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder();
        final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i=0;i<length;i++) {
          int rndCharAt = rnd.nextInt(SYMBOLS.length());
          char rndChar = SYMBOLS.charAt(rndCharAt);
          sb.append(rndChar);
        }
        return sb.toString().getBytes();
    }

    /**
     * Builds the WSSE UsernameToken header. PasswordDigest is Base64(SHA1(nonce + created +
     * password)), and the nonce is sent Base64-encoded from the same raw bytes, so the server can
     * recompute the digest.
     */
    private String getWsseHeaderValue(byte username[], byte password[]) {
        try {
            byte nonce[] = getRandomString(11);
            // Created is UTC with second precision and a literal Z, always 20 characters.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            String created = sdf.format(c.getTime());
            byte[] _created = created.getBytes("utf-8");

            // With an 11-byte nonce, 20-byte timestamp and 32-byte hex password, the digest input
            // is 63 bytes, concatenated in that order.
            byte[] digest_target = new byte[(nonce.length + _created.length + password.length)];
            System.arraycopy(nonce, 0, digest_target, 0, nonce.length);
            System.arraycopy(_created, 0, digest_target, nonce.length, _created.length);
            System.arraycopy(password, 0, digest_target, (nonce.length + _created.length),
                    password.length);

            byte digest[] = sha1(digest_target);

            StringBuffer buf = new StringBuffer();
            buf.append("UsernameToken ");
            buf.append("Username=");
            buf.append('"');
            buf.append(new String(username, "utf-8"));
            buf.append('"');
            buf.append(", ");
            buf.append("PasswordDigest=");
            buf.append('"');
            buf.append(new String(Base64.encodeBase64(digest), "utf-8"));
            buf.append('"');
            buf.append(", ");
            buf.append("Nonce=");
            buf.append('"');
            buf.append(new String(Base64.encodeBase64(nonce), "utf-8"));
            buf.append('"');
            buf.append(", ");
            buf.append("Created=");
            buf.append('"');
            buf.append(created);
            buf.append('"');
            return buf.toString();
        } catch (UnsupportedEncodingException e) {
            // Won't happen -- utf-8 is always supported
            throw new RuntimeException(e);
        }
    }

    public String getUrl(){
        // Returns the URL from the most recent login made by uploadSns, or null before any login
        // or after a failed one.
        return url;
    }

}
