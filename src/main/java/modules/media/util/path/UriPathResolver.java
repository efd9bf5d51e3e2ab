/*
 * Turns a picked image's Uri into a readable file path. A file: Uri gives its path directly, a
 * content: Uri is queried once for the MediaStore DATA column, and any other scheme gives no path.
 * Every route ends in one check that the path names an existing regular file.
 */
package modules.media.util.path;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The file path behind a picked image's Uri.
 */
public class UriPathResolver {

    /**
     * A file: Uri's own path, or the MediaStore DATA column of a content: Uri. Throws when no
     * existing file is found, so the caller reports the pick as failed.
     */
    public static String resolvePath(Context context, Uri uri) throws FileNotFoundException {
        String path = null;
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column >= 0 && cursor.moveToFirst()) {
                        path = cursor.getString(column);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // A null path here covers several cases at once: an unknown scheme, a null cursor, a
        // missing column or an empty result. A DATA value that points at a deleted file fails the
        // same way.
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return path;
    }
}
