/*
 * Turns a photo's EXIF orientation tag into degrees of rotation: 90 for ROTATE_90 and TRANSVERSE,
 * 270 for ROTATE_270, and 0 for every other value, a missing tag, or an IOException while reading.
 */
package com.welrevia.android.bestshot.util;

import android.media.ExifInterface;

import java.io.IOException;

public class PhotoExif {
    public PhotoExif() {
    }

    public int getOrientation(String fileName) {
        int ret = 0;
        try {
            ExifInterface exif = new ExifInterface(fileName);
            ret = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (ret) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                ret = 90;
                break;
            // TRANSVERSE also includes a mirror, which this result does not carry; only the 90 is
            // kept.
            case ExifInterface.ORIENTATION_TRANSVERSE:
                ret = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                ret = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                ret = 0;
                break;
            }
        } catch (IOException e) {
            ret = 0;
        }
        return ret;
    }
}
