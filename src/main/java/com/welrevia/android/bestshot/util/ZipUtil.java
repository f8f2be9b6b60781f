/*
 * Downloads zip archives into app-private storage and unpacks their file entries. downloadZip
 * streams an HTTP GET body into a private file when the status is 200. unzip opens a zip by full
 * path and writes each non-directory entry under a flattened name prefixed with the archive's base
 * name. Entries ending in sample.mp4 or default.m4a go to a folder on external storage named by
 * the samples_path resource, and every other entry goes to private app files. Once all entries are
 * processed, the archive is closed and deleted.
 */
package com.welrevia.android.bestshot.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ZipUtil {

    private static final String TAG = "Zip";

    /**
     * This size is shared by the copy buffers and by the buffered streams in downloadZip.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Returns false without touching anything when external storage is not mounted or the file
     * does not exist. A failed entry sets the result to false but does not stop the loop, so the
     * result is true only if every entry copied. An IOException from opening the archive goes to
     * the caller.
     */
    public static boolean unzip(Context con, String fullPath) throws IOException {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        File file = new File(fullPath);
        ZipFile mZipFile;
        if (file.exists()) {
            mZipFile = new ZipFile(file, ZipFile.OPEN_READ);
        } else {
            BLog.i(TAG, "Unzip file not found:" + fullPath);
            return false;
        }
        Enumeration<?> entris = mZipFile.entries();
        byte[] bBuffer = new byte[BUFFER_SIZE];
        boolean result = true;
        // The base name has its extension removed. For example, "pack.zip" yields extension "zip",
        // and removing ".zip" leaves "pack".
        String fileName = file.getName().replace("." + getExtension(file.getName()), "");
        while (entris.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entris.nextElement();
            if (!entry.isDirectory()) {
                OutputStream os = null;
                InputStream is = null;
                try {
                    // Entry paths are flattened into one file name. For example, entry
                    // "media/sample.mp4" in pack.zip becomes "pack_media_sample.mp4".
                    String name = fileName + "_" + entry.getName();
                    name = name.replace("/", "_");
                    if (entry.getName().endsWith("sample.mp4")) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            File sdDir = Environment.getExternalStorageDirectory();
                            File sdDir1 = new File(sdDir.getAbsolutePath() + "/"
                                    + Resource.getString(con, "samples_path"));
                            if (!sdDir1.exists()) {
                                sdDir1.mkdirs();
                            }
                            BLog.d(TAG, "  " + sdDir1.getAbsolutePath() + "/" + name);
                            os = new FileOutputStream(sdDir1.getAbsoluteFile() + "/" + name);
                            is = mZipFile.getInputStream(entry);
                        }
                    } else if (entry.getName().endsWith("default.m4a")) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            File sdDir = Environment.getExternalStorageDirectory();
                            File sdDir1 = new File(sdDir.getAbsolutePath() + "/"
                                    + Resource.getString(con, "samples_path"));
                            if (!sdDir1.exists()) {
                                sdDir1.mkdirs();
                            }
                            BLog.d(TAG, "  " + sdDir1.getAbsolutePath() + "/" + name);
                            os = new FileOutputStream(sdDir1.getAbsoluteFile() + "/" + name);
                            is = mZipFile.getInputStream(entry);
                        }
                    } else {
                        name = name.replace("/", "_");
                        BLog.d(TAG, "  " + name);
                        // MODE_PRIVATE creates the file in the app's private files directory, or
                        // overwrites it if it already exists.
                        os = con.openFileOutput(name, Context.MODE_PRIVATE);
                        is = mZipFile.getInputStream(entry);
                    }
                    int n;
                    // read returns -1 at the end of the stream, which ends the copy.
                    while ((n = is.read(bBuffer)) > 0) {
                        os.write(bBuffer, 0, n);
                    }
                    os.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        mZipFile.close();
        // The archive is deleted after extraction even when some entries failed, so a failed entry
        // cannot be retried from this file.
        file.delete();
        return result;
    }

    /**
     * Returns the text after the last dot. For example, "a.b.zip" gives "zip", and a name with no
     * dot comes back whole.
     */
    private static String getExtension(String fileName) {
        String[] parts = fileName.split("\\.");
        return parts[parts.length - 1];
    }

    /**
     * Sends a GET request. On status 200 it copies the body into the private file outName,
     * overwriting any earlier copy, and returns true. Any other status is logged and returns
     * false, and network or URI errors go to the caller.
     */
    public static boolean downloadZip(Context con, String uri, String outName) throws ClientProtocolException,
            IOException, URISyntaxException {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet();
        get.setURI(new URI(uri));
        HttpResponse response = client.execute(get);
        if (response.getStatusLine().getStatusCode() == 200) {

            BLog.d(TAG, "Download zip file:" + uri);
            InputStream is = response.getEntity().getContent();
            BufferedInputStream in = new BufferedInputStream(is, BUFFER_SIZE);
            FileOutputStream os = con.openFileOutput(outName, Context.MODE_PRIVATE);
            BufferedOutputStream out = new BufferedOutputStream(os, BUFFER_SIZE);
            byte[] buf = new byte[BUFFER_SIZE];
            while (true) {
                int size = in.read(buf);
                if (size == -1) {
                    break;
                }
                out.write(buf, 0, size);
            }
            // Flushing pushes the last buffered bytes to the file before the streams are closed.
            out.flush();
            out.close();
            in.close();

            BLog.d(TAG, "Write zip file:" + outName);
            return true;
        } else {
            BLog.i(TAG, "Download file not found:" + uri);
        }
        return false;
    }
}
