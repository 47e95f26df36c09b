/*
 * Serves every JPEG path in the static photos list as the rows of any query, so screens that read
 * the device's images find the files a test wrote. add writes a solid-colour JPEG into DCIM/Camera
 * under the cache folder and appends its path, which query then walks in order, ignoring selection
 * and sort order. call hands back a file uri for the path it is given. Both statics outlive any
 * provider instance.
 */
package com.dalviza.avalable;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's photo gallery (MediaStore images) for tests: JPEG files made here, in a folder named
 * Camera. A test clears the photos and registers it under the authority "media".
 */
public class Gallery extends ContentProvider {
	static final List<String> photos = new ArrayList<String>();
	/** The cursor of the last query. */
	static Cursor lastQuery;

	static void add(Context context, int width, int height, int color) throws Exception {
		File folder = new File(context.getCacheDir(), "DCIM/Camera");
		folder.mkdirs();
		// Named by the count before adding, so photo0.jpg, photo1.jpg and so on stay unique until
		// the list is cleared, after which Files.write overwrites the old files.
		File file = new File(folder, "photo" + photos.size() + ".jpg");
		Files.write(file.toPath(), AppRun.jpeg(width, height, color));
		photos.add(file.getPath());
	}

	public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(columns);
		for (int i = 0; i < photos.size(); i++) {
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++) {
				// Row i gets _ID i + 1 and every other requested column gets the path, so id 1 is
				// always the first photo added.
				row[c] = BaseColumns._ID.equals(columns[c]) ? (Object) (i + 1) : photos.get(i);
			}
			cursor.addRow(row);
		}
		// Kept so a test can check afterwards that the reader closed the cursor.
		return lastQuery = cursor;
	}

	/** A file scan (as a camera intent's output asks) gives back the file's own uri. */
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	public boolean onCreate() {
		return true;
	}

	public String getType(Uri uri) {
		return "image/jpeg";
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String where, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String where, String[] args) {
		return 0;
	}
}
