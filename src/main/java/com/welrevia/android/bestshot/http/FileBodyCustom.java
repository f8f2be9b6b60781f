/*
 * Streams a file, or one byte range of it, as the body of a multipart HTTP part, and reports the
 * bytes written to an optional callback. Range mode is on only when the start is at least 0 and
 * the end is above 0. getContentLength and writeTo both use that same test, so the declared length
 * matches the bytes actually sent. The callback must be set before writeTo runs for progress to be
 * reported.
 */
package com.welrevia.android.bestshot.http;

import com.welrevia.android.bestshot.util.BLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;

public class FileBodyCustom extends AbstractContentBody {
	private static final String TAG								= "FBC";

	/**
	 * writeTo reports progress only through write, passing the byte count of each chunk it has
	 * just written.
	 */
	public interface CallBack{
		void initialize(long size);
		void write(long size);
		void finish();
	}
	private CallBack mCallBack;
	public void setCallBack(CallBack callBack){
		mCallBack = callBack;
	}
	/**
	 * Both are -1 unless the range constructor set them, which means the whole file is sent. A
	 * range is half-open: bytes from mSPos up to, but not including, mEPos.
	 */
	private long mSPos = -1;
	private long mEPos = -1;

	private final File file;
	private final String charset;

	public FileBodyCustom(final File file,String filename, final String mimeType,final String charset) {
		super(mimeType);
		if(file == null)throw new IllegalArgumentException("File may not be null");
		this.file = file;

		// A null filename falls back to the file's own name, so the multipart filename is never
		// null from this constructor.
		if(filename != null) this.filename=filename;
		else this.filename = file.getName();

		this.charset = charset;
	}
	public FileBodyCustom(final File file,final String mimeType,final String charset) {
		this(file,null,mimeType,charset);
	}
	public FileBodyCustom(final File file, final String mimeType) {
		this(file, mimeType, null);
	}
	public FileBodyCustom(final File file) {
		this(file, "application/octet-stream");
	}

	/**
	 * The given filename replaces the default set by the chained constructor, even when it is
	 * null. For example, sPos 100 and ePos 300 sends 200 bytes starting at offset 100.
	 */
	public FileBodyCustom(final File file, final String filename, final long sPos, final long ePos){
		this(file,"application/octet-stream");
		this.filename = filename;
		mSPos = sPos;
		mEPos = ePos;
	}
	public InputStream getInputStream() throws IOException{
		return new FileInputStream(this.file);
	}
	@Deprecated
	public void writeTo(final OutputStream out, int mode) throws IOException{
		writeTo(out);
	}
	public void writeTo(final OutputStream out) throws IOException{
		System.gc();
		if(out == null) throw new IllegalArgumentException("Output stream may not be null");
		InputStream in = new FileInputStream(this.file);

		try {
			long sPos = 0;
			long ePos = 0;
			boolean flag = false;
			long remain = 0;

			// This is the same range test as getContentLength. An end of 0 or less turns range
			// mode off, even when a start was given.
			if(0 <= mSPos && 0 < mEPos){
				sPos = mSPos;
				in.skip(sPos);
				ePos = mEPos;
				flag = true;
				remain = ePos - sPos;
			}
			final byte[] tmp = new byte[4096*2];
			int len;
			long sum = 0;
			// Example with range 0 to 10000: the first read of 8192 bytes is written in full,
			// leaving sum at 8192. The next read of 8192 makes 16384, which is more than 10000, so
			// only 1808 bytes are written and the loop breaks. If the file ends first, read
			// returns -1 and the loop ends normally.
			while ((len=in.read(tmp)) != -1) {
				if(flag){
					// When the next chunk would pass the end of the range, only the remaining
					// remain - sum bytes are written and the loop ends. The callback is also told
					// about this last partial chunk.
					if(remain < len + sum){
						out.write(tmp, 0, (int)(remain - sum));
						if(mCallBack != null) mCallBack.write(remain - sum);
						break;
					}
				}

				out.write(tmp,0,len);
				out.flush();
				sum += len;
				if(mCallBack != null) mCallBack.write(len);
			}
			out.flush();
		}catch (Exception e) {
			BLog.e(TAG, e.toString());
			throw new IllegalArgumentException(e.toString());

		}finally{
			in.close();
			System.gc();
		}
	}
	@Override
	public String getTransferEncoding() {
		return MIME.ENC_BINARY;
	}
	@Override
	public  String getCharset() {
		return this.charset;
	}
	@Override
	public  long getContentLength() {
		// This has to agree with writeTo. A range of 100 to 300 gives 200, and otherwise the full
		// file length is used.
		if(0 <= mSPos && 0 < mEPos)return mEPos - mSPos;

		return this.file.length();
	}
	private  String filename;

	@Override
	public  String getFilename() {
		return this.filename;
	}
	public  File getFile() {
		return this.file;
	}
}
