/*
 * Streams a YouTube upload request body as multipart content: an Atom XML metadata part built from
 * the title, description and tag, then the raw video file, then the closing boundary. setParam
 * must be called before the HTTP client asks for the length or the content, because both read
 * mFileName. getContentLength finds the size by writing the same body through a counting stream.
 * writeTo then writes it for real and reports progress to CallBack.write. cancel sets a volatile
 * flag that the file copy loop checks between chunks, so another thread may call it.
 */
package com.welrevia.android.bestshot.http.sns;

import android.text.TextUtils;

import com.welrevia.android.bestshot.util.BLog;
import com.welrevia.android.bestshot.util.DumyOutputStream;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EncodingUtils;

public class YouTubeEntity implements HttpEntity {
    private static final String TAG = "MCE";
    private static final String CRLF = "\r\n";
    /**
     * Boundary bytes are drawn only from this ASCII alphabet.
     */
    private static byte[] MULTIPART_CHARS = EncodingUtils.getAsciiBytes("-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

    //Multipart
    private byte[] multipartBoundary = null;

    private String mFileName;
    private String mTitle;
    private String mDescription;
    private String mTag;

    /**
     * volatile so that a cancel() from another thread is seen by the copy loop in
     * writeContentBody.
     */
    private volatile boolean mCancel = false;

    private final Header contentType = new BasicHeader("Content-Type", "Content-Type: application/atom+xml; charset=UTF-8");

    private CallBack mCallBack;

    public interface CallBack {
        public void exec(boolean succeed, String expire, boolean b);

        public void write(long cb_num, long bytes);
    }

    public YouTubeEntity(CallBack callBack) {
        mCallBack = callBack;
    }

    public void setParam(String filename, String title, String description, String tag) {
        mFileName = filename;
        mTitle = title;
        mDescription = description;
        mTag = tag;
    }

    public void cancel() {
        mCancel = true;
    }
    /**
     * Every line, including an empty one, ends with CRLF, so writing "" emits the bare CRLF that
     * ends a part's headers or body.
     */
    private void writeUTF8(OutputStream out, String buffer) throws IOException {
        out.write(buffer.getBytes("UTF-8"));
        out.write(CRLF.getBytes("UTF-8"));
    }
    /**
     * Title, description and keywords are HTML-escaped so that characters such as < or & in user
     * text cannot break the XML; the two categories are fixed.
     */
    public String getXml() {

        String xml = "";
        xml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xml += "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">";
        xml += "<media:group>";
        xml += "<media:title type=\"plain\">" + TextUtils.htmlEncode(mTitle) + "</media:title>";
        xml += "<media:description type=\"plain\">" + TextUtils.htmlEncode(mDescription) + "</media:description>";
        xml += "<media:category scheme=\"http://gdata.youtube.com/schemas/2007/categories.cat\">People</media:category>";
        xml += "<media:category scheme=\"http://gdata.youtube.com/schemas/2007/developertags.cat\">welrevia_bestshot</media:category>";
        xml += "<media:keywords>" + TextUtils.htmlEncode(mTag) + "</media:keywords>";
        xml += "</media:group>";
        xml += "</entry>";

        return xml;
    }
    /**
     * First part: the boundary line, its content type, a blank line, the XML and a trailing CRLF.
     */
    private void writeContentHeader(OutputStream out) throws IOException {
        writeUTF8(out, "--" + new String(getMultipartBoundary()));
        writeUTF8(out, "Content-Type: application/atom+xml; charset=UTF-8");
        writeUTF8(out, "");
        writeUTF8(out, getXml());
        writeUTF8(out, "");
    }
    /**
     * dumy is true during the length pass, which suppresses progress callbacks so that only the
     * real write reports progress.
     */
    private void writeContentBody(OutputStream out, boolean dumy) throws IOException {

        writeUTF8(out, "--" + new String(getMultipartBoundary()));
        writeUTF8(out, "Content-Type: video/mp4");
        writeUTF8(out, "Content-Transfer-Encoding: binary");
        writeUTF8(out, "");

        File file = new File(mFileName);
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        try {
        byte[] buffer = new byte[8192];
        int len = 0;
        int count = 0;
        while (true){
            len = bis.read(buffer, 0, buffer.length);
            if (len == -1)
                break;
            // The cancel check follows a successful read, so a cancelled upload stops before
            // writing that chunk; the trailing CRLF here and the closing boundary in writeTo are
            // still written.
            if(mCancel)
                break;
            out.write(buffer, 0, len);
            // Flushing after each chunk of up to 8192 bytes pushes data on as it goes, so the
            // reported count follows what has been handed to the stream.
            out.flush();
            count += len;
            // count is the total number of bytes copied so far; for example, after three full
            // reads it is 24576 out of file.length().
            if (mCallBack != null && dumy == false)
                mCallBack.write(count, file.length());
        }
        } finally {
            // The finally block closes the file even when the output stream throws in the middle
            // of the copy.
            bis.close();
        }

        writeUTF8(out, "");
    }
    public byte[] getMultipartBoundary() {
        if (multipartBoundary == null) {
            multipartBoundary = generateMultipartBoundary();
        }
        return multipartBoundary;
    }
    /**
     * Length is 30 + nextInt(11), giving 30 to 40 characters, each picked at random from
     * MULTIPART_CHARS.
     */
    private static byte[] generateMultipartBoundary() {
        Random rand = new Random();
        byte[] bper = new byte[30 + rand.nextInt(11)];
        for (int i = 0; i < bper.length; i++) {
            bper[i] = MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)];
        }
        return bper;
    }
    public boolean isRepeatable() {
        return false;
    }

    /**
     * Makes the same three writes in the same order as getContentLength; changing one without the
     * other makes the declared length disagree with the bytes sent.
     */
    public void writeTo(OutputStream out) throws IOException {
        writeContentHeader(out);
        writeContentBody(out, false);
        writeUTF8(out, "--" + new String(getMultipartBoundary()) + "--");
    }
    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        throw new UnsupportedOperationException("Multipart form entity does not implement #getContent()");
    }
    @Override
    public long getContentLength() {
        // Serialises the full body, file included, into DumyOutputStream and returns its
        // getSize(), so the whole video is read once before the upload. On an I/O error the
        // reported length is 0.
        DumyOutputStream dumy = new DumyOutputStream();
        DataOutputStream dos = new DataOutputStream(dumy);
        try {
            writeContentHeader(dos);
            writeContentBody(dos, true);
            writeUTF8(dos, "--" + new String(getMultipartBoundary()) + "--");
        }
        catch(IOException e) {
            BLog.e(TAG, e);
            return 0;
        }
        return  dumy.getSize();
    }
    @Override
    public Header getContentType() {
        return contentType;
    }
    @Override
    public Header getContentEncoding() {
        return null;
    }
    @Override
    public boolean isChunked() {
        return false;
    }
    /**
     * Returning true here makes consumeContent always throw.
     */
    public boolean isStreaming() {
        return true;
    }
    public void consumeContent() throws IOException, UnsupportedOperationException {
        if (isStreaming()) {
            throw new UnsupportedOperationException(
                    "Streaming entity does not implement #consumeContent()");
        }
    }
}
