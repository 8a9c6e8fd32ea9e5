/*
 * Serves cached files for reading. openFile serves a regular file only when the URI path, taken as
 * a file path, resolves inside the internal or external cache folder. Every other request fails
 * with FileNotFoundException. The query, insert, update, delete and getType methods do nothing and
 * return null or 0.
 */
package com.allatra.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Allatra content provider (authority {@link AllatraContract#AUTHORITY}): serves the files of the
 * app's cache folders for reading, named by the URI's path (AUTHORITY_URI + cached file path).
 */
public class AllatraProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(uri.getPath());
		// Only mode "r" is accepted, so "w" or "rw" is refused even for cache files.
		if (!"r".equals(mode) || !file.isFile()
				|| !(isInside(getContext().getCacheDir(), file) || isInside(getContext().getExternalCacheDir(), file))) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private static boolean isInside(File folder, File file) {
		try {
			// Canonical paths resolve ".." and symbolic links before the prefix test. The added
			// separator stops a sibling such as /cache-other from matching /cache, and the folder
			// itself doesn't count as inside. The external cache folder can be null, which fails
			// the test.
			return folder != null && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
