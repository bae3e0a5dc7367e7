/*
 * Turns an image Uri into a filesystem path. A file Uri gives its own path, and a content Uri is
 * looked up through the content resolver's DATA column. formatUri wraps whatever path comes out in
 * a new file Uri, or gives null.
 */
package so.qaz.card.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 从图片的Uri取得文件路径
 */
public class GetPathFromUri {

    /**
     * @return file://或content://图片Uri对应的文件路径，找不到时为null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // The scheme is compared case-insensitively. A Uri without a scheme matches neither branch
        // and ends in the null at the bottom.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row is read. A missing column throws inside the try and, like
                    // a failed query, ends in null; finally still closes the cursor.
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * @return 该路径的file:// Uri，找不到路径时为null
     */
    public static Uri formatUri(Context context, Uri uri) {
        String path = getPath(context, uri);
        return (path != null) ? Uri.fromFile(new File(path)) : null;
    }
}
