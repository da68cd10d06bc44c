package moe.zenvezo.avalon.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetPhotoFromPhotoAlbumTest {

    /** A gallery that knows one picture. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (uri.getLastPathSegment().equals("1")) {
                cursor.addRow(new Object[]{"/sdcard/DCIM/1.jpg"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pathComesFromAFileUriOrTheGallerysDataColumn() {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals("/sdcard/a b.jpg", getPhotoFromPhotoAlbum.getRealPathFromUri(context, Uri.parse("file:///sdcard/a%20b.jpg")));
        assertEquals("/sdcard/DCIM/1.jpg", getPhotoFromPhotoAlbum.getRealPathFromUri(context, Uri.parse("content://gallery/images/1")));
        assertNull(getPhotoFromPhotoAlbum.getRealPathFromUri(context, Uri.parse("content://gallery/images/2")));
    }
}
