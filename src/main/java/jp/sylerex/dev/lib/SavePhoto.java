/*
 * Copies a local image file into the shared photo album under DCIM/<album> and registers it with
 * MediaStore, returning whether the copy worked. CopyToAlbum checks the source and derives the
 * file name and album. On Android 10 and later it calls CopyToAlbumApi29, which writes through a
 * MediaStore Uri; otherwise it calls CopyToAlbumOldApi, which writes the file directly and then
 * inserts a row. Both paths take the title, name, date and MIME columns from
 * GetCommonContentValues and copy bytes with CopyToStream.
 */
package jp.sylerex.dev.lib;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class SavePhoto {
    public static final String TAG = SavePhoto.class.getSimpleName();

    public static boolean CopyToAlbum(String StrLocalPath, String album_directory) {
        File file_src = new File(StrLocalPath);
        if (!file_src.exists()) {
            Log.e(TAG, "File not exists:" + StrLocalPath);
            return false;
        }

        String file_name = StrLocalPath;
        {
            // Keeps the text after the last '/', so "/data/x/shot.png" gives "shot.png"; a path
            // without '/' is used whole.
            int pos_name = StrLocalPath.lastIndexOf('/');
            file_name = (pos_name >= 0) ? StrLocalPath.substring(pos_name + 1) : file_name;
        }

        String album_name = album_directory;
        if (album_name == null || album_name.length() == 0) {
            album_name = "Album";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return CopyToAlbumApi29(file_src, album_name, file_name);
        } else {
            return CopyToAlbumOldApi(file_src, album_name, file_name);
        }
    }

    @NonNull
    private static ContentValues GetCommonContentValues(@NonNull String file_name) {
        String ext_name = "";
        {
            // Takes the extension after the last '.' and lowercases it for the lookup: "shot.PNG"
            // gives "png" and then "image/png". No dot or an unknown extension leaves MIME_TYPE
            // unset.
            int pos = file_name.lastIndexOf('.');
            ext_name = (pos >= 0) ? file_name.substring(pos + 1) : "";
        }
        String mime_type = null;
        if (ext_name.length() > 0) {
            MimeTypeMap mime_type_map = MimeTypeMap.getSingleton();
            mime_type = mime_type_map.getMimeTypeFromExtension(ext_name.toLowerCase(Locale.ENGLISH));
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, file_name);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file_name);
        {
            long current_time = System.currentTimeMillis();
            // DATE_ADDED is in seconds, while DATE_TAKEN in the Android 10 path is in
            // milliseconds.
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, current_time / 1000);
        }
        if (mime_type != null && mime_type.length() > 0) {
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mime_type); /* Required */
        }

        return values;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static boolean CopyToAlbumApi29(@NonNull File file_src, @NonNull String album_name, @NonNull String file_name) {
        ContentValues values = GetCommonContentValues(file_name);
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "DCIM/" + album_name);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        // IS_PENDING hides the new entry from other apps until the bytes are written and the flag
        // is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, true);

        boolean is_succeeded = false;
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Uri uri_media = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri_media != null) {
            is_succeeded = true;
            try {
                try (OutputStream os = context.getContentResolver().openOutputStream(uri_media);) {

                    // CopyToStream closes and flushes the stream it wraps, so all bytes are in
                    // place before IS_PENDING is cleared.
                    CopyToStream(file_src, os);

                    values.put(MediaStore.Images.ImageColumns.IS_PENDING, false);
                    context.getContentResolver().update(uri_media, values, null, null);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception:", e);
                is_succeeded = false;
                // Removes the half-written row so no empty, pending entry is left behind.
                context.getContentResolver().delete(uri_media, null, null);
            }
        }

        return is_succeeded;
    }

    private static boolean CopyToAlbumOldApi(@NonNull File file_src, @NonNull String album_name, @NonNull String file_name) {
        ContentValues values = GetCommonContentValues(file_name);

        boolean is_succeeded = false;
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        try {
            File file_album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album_name);
            // The result is ignored because the directory may already exist. If it cannot be made,
            // the FileOutputStream below throws and the method returns false.
            file_album.mkdirs();

            File file_ext = new File(file_album, file_name);
            is_succeeded = true;
            // An existing file with the same name in the album is overwritten.
            try (OutputStream os = new FileOutputStream(file_ext);) {
                CopyToStream(file_src, os);
            }

            // Older MediaStore versions index the file by its absolute path in DATA.
            values.put(MediaStore.MediaColumns.DATA, file_ext.getAbsolutePath());
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            is_succeeded = false;
        }

        return is_succeeded;
    }

    private static void CopyToStream(@NonNull File file_src, OutputStream output) throws IOException{
        // Copies one byte per call; the buffered wrappers keep each call from reaching the file or
        // stream directly. Closing os also closes the caller's output.
        try (InputStream is = new BufferedInputStream(new FileInputStream(file_src)); BufferedOutputStream os = new BufferedOutputStream(output)) {
            int bin = 0;
            while ((bin = is.read()) != -1) {
                os.write(bin);
            }
        }
    }
}
