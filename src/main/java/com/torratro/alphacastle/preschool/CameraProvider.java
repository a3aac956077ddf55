/*
 * Serves one cached file, capture.jpg, so another app such as a camera can open it by URI. Every
 * operation resolves the URI through file(), which accepts only the path "/capture.jpg". openFile
 * grants whatever access mode the caller asks for, and query reports the file's display name and
 * size. Insert, delete and update are refused.
 */
package com.torratro.alphacastle.preschool;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class CameraProvider extends ContentProvider {
  private File file(Uri uri) throws FileNotFoundException {
    if (!"/capture.jpg".equals(uri.getPath())) throw new FileNotFoundException();
    return new File(getContext().getCacheDir(), "capture.jpg");
  }

  @Override public boolean onCreate() { return true; }

  /**
   * The mode string, for example "w" or "rw", is parsed and passed straight through, so a writer
   * can fill the cache file.
   */
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  /**
   * Reports JPEG for every URI, including ones that file() would reject.
   */
  @Override public String getType(Uri uri) { return "image/jpeg"; }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    // On an unknown path the exception is swallowed and an empty cursor is returned. For a missing
    // file, File.length() gives 0, so the row shows size 0.
    try {
      cursor.addRow(new Object[] {"capture.jpg", file(uri).length()});
    } catch (Exception ignored) {}
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
