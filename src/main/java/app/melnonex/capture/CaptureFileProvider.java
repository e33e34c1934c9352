/*
 * Serves this app's own capture files (camera photos, voice notes, handwritten notes) from a
 * folder of the cache dir as content://app.melnonex.capture.files/NAME, so the camera app can
 * write into them, uploads can read them and other apps can be granted them when sent.
 */
package app.melnonex.capture;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class CaptureFileProvider extends ContentProvider {
    static final String AUTHORITY = "app.melnonex.capture.files";
    /**
     * Files older than this are left over from captures that were never sent or created, since a
     * successful create deletes its own files.
     */
    private static final long MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;

    static void removeExpiredFiles(Context context) {
        File[] files = captureDir(context).listFiles();
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - MAX_AGE_MILLIS;
        for (File file : files) {
            if (file.lastModified() < cutoff) file.delete();
        }
    }

    static File newCaptureFile(Context context, String name) throws IOException {
        File dir = captureDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create " + dir);
        File file = new File(dir, name);
        file.createNewFile();
        return file;
    }

    static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
    }

    static File captureDir(Context context) {
        return new File(context.getCacheDir(), "captures");
    }

    private File fileFor(Uri uri) {
        return new File(captureDir(getContext()), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Answers OpenableColumns only, as the document picker's providers do; any other column is
     * left out.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileFor(uri);
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(column, file.getName());
            else if (OpenableColumns.SIZE.equals(column)) row.add(column, file.length());
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return fileFor(uri).delete() ? 1 : 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Capture files are created by the app");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Capture files are created by the app");
    }
}
