/*
 * Turns a picker activity result into a decoded bitmap, returning null for a cancelled pick, a
 * result without a Uri, or content that can't be read.
 */
package com.mivedor.wedding.planner.organizer.Other;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.mivedor.wedding.planner.organizer.DebugLog;

import java.io.InputStream;

/**
 * Reads the image picked with ACTION_PICK or ACTION_GET_CONTENT.
 */
public class ImagePicker {

    /**
     * The picked image as a Bitmap, or null when the pick was cancelled or the image can't be read.
     */
    public static Bitmap getImageFromResult(Activity activity, int resultCode, Intent data) {
        // A cancelled pick, or a result without a content Uri, ends here before any stream is
        // opened.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        try {
            InputStream stream = activity.getContentResolver().openInputStream(uri);
            // decodeStream gives null for bytes that aren't an image, so callers check for null in
            // every case.
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            return bitmap;
        } catch (Exception e) {
            // Any failure to open or read the Uri is logged and reported as null, the same as a
            // cancelled pick.
            DebugLog.logError("ImagePicker", "cannot read the picked image: " + e);
            return null;
        }
    }
}
