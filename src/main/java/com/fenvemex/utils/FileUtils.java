/*
 * Converts between local file paths and Uri objects. uri2path resolves file and content URIs to a
 * filesystem path, falling back to "". FilePathToUri keeps a string that already has a scheme and
 * wraps any other path as a file URI.
 */
package com.fenvemex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.regex.Pattern;

/**
 * 文件路径与Uri互转
 */
public class FileUtils {

    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");

    /**
     * The file path behind a file URI or a gallery content URI; "" when there is none.
     */
    public static String uri2path(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        String scheme = uri.getScheme();
        // A URI without a scheme is treated like a file URI, and its path is returned as is.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath() == null ? "" : uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = null;
            try {
                // Asks the provider for the images DATA column. A null cursor, an empty result or
                // a missing column each end in "".
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String path = index < 0 ? null : cursor.getString(index);
                    return path == null ? "" : path;
                }
            } catch (Exception e) {
                // Errors are only logged; the method then falls through to "".
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    // The finally block closes the cursor on every path, including the early
                    // return inside the try.
                    cursor.close();
                }
            }
        }
        return "";
    }

    /**
     * A URL with a scheme stays itself; a plain path becomes a file URI.
     */
    public static Uri FilePathToUri(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            // Returns Uri.EMPTY rather than null, so callers always get a non-null Uri for null or
            // empty input.
            return Uri.EMPTY;
        }
        if (SCHEME.matcher(path).matches()) {
            return Uri.parse(path);
        }
        // Anything without "://", including something like "mailto:x", becomes a file URI.
        return Uri.fromFile(new File(path));
    }
}
