/*
 * Keeps a table of launcher activities in an SQLite file whose name the subclass supplies, and
 * renders each activity's icon to a PNG whose URI is stored in the row. A query on an empty table
 * first fills it by passing every launcher activity from the PackageManager through insert. Insert
 * writes the row first and then generates the icon, because the default file name depends on the
 * new row id. Delete hands each matching row to deleteIconUri before removing the rows. A null or
 * empty selection takes a different path that counts the rows and then clears the table through
 * clearDatabase.
 */
package com.pririrex.libs.app_db.providers;

import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import java.io.*;

/** Saves all installed launcher activities with icon in an SQLite database. */
public abstract class LauncherActivityProvider extends ContentProvider {

	private Uri mUri;
	private SQLiteDatabase mDatabase;

	protected abstract String getDatabaseFileName();

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// Assigned before super.attachInfo, because that call runs onCreate.
		mUri = Uri.parse("content://" + info.authority);
		super.attachInfo(context, info);
	}

	@Override
	public boolean onCreate() {
		// Mode 0 is MODE_PRIVATE, and a null factory means the default cursor factory is used.
		mDatabase = getContext().openOrCreateDatabase(getDatabaseFileName(), 0, null);
		mDatabase.execSQL("CREATE TABLE IF NOT EXISTS activities"
				+ " (_id INTEGER PRIMARY KEY, package_name TEXT, activity_class_name TEXT, icon_uri TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The table is filled only when it is empty, so activities installed after the first fill
		// appear only once the table has been emptied again.
		if (DatabaseUtils.queryNumEntries(mDatabase, "activities") == 0) {
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			for (ResolveInfo info : getContext().getPackageManager().queryIntentActivities(intent, 0)) {
				ContentValues values = new ContentValues();
				values.put("package_name", info.activityInfo.packageName);
				values.put("activity_class_name", info.activityInfo.name);
				// These values have no output_uri, so each icon goes to the files dir as <row
				// id>.png.
				insert(uri, values);
			}
		}
		return mDatabase.query("activities", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the two name columns are stored; any extra keys such as output_uri reach
		// generateActivityIcon but are not saved.
		ContentValues row = new ContentValues();
		row.put("package_name", values.getAsString("package_name"));
		row.put("activity_class_name", values.getAsString("activity_class_name"));
		Uri rowUri = ContentUris.withAppendedId(uri, mDatabase.insert("activities", null, row));
		Uri iconUri = generateActivityIcon(rowUri, values);
		// A null icon URI, which only an override can return, is stored as SQL NULL.
		mDatabase.execSQL("UPDATE activities SET icon_uri = ? WHERE _id = ?",
				new Object[] { iconUri == null ? null : iconUri.toString(), rowUri.getLastPathSegment() });
		return rowUri;
	}

	protected Uri generateActivityIcon(Uri launcherActivityUri, ContentValues values) {
		PackageManager pm = getContext().getPackageManager();
		ResolveInfo info = pm.resolveActivity(new Intent().setClassName(values.getAsString("package_name"),
				values.getAsString("activity_class_name")), 0);
		// An activity that cannot be resolved gets the system default icon.
		Drawable icon = info == null ? pm.getDefaultActivityIcon() : info.loadIcon(pm);
		String output = values.getAsString("output_uri");
		// With no output_uri, row 3 writes to <filesDir>/3.png; otherwise the given URI is opened
		// through the ContentResolver.
		Uri uri = TextUtils.isEmpty(output) ? Uri.fromFile(new File(getContext().getFilesDir(),
				launcherActivityUri.getLastPathSegment() + ".png")) : Uri.parse(output);
		Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		icon.draw(new Canvas(bitmap));
		try (OutputStream out = getContext().getContentResolver().openOutputStream(uri)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			// Write failures surface as an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
		return uri;
	}

	protected Uri deleteIconUri(Uri launcherActivityUri, ContentValues values) {
		Uri uri = Uri.parse(values.getAsString("icon_uri"));
		// Only file-scheme URIs are deleted. It returns null when the file was removed, otherwise
		// the URI unchanged.
		return "file".equals(uri.getScheme()) && new File(uri.getPath()).delete() ? null : uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!TextUtils.isEmpty(selection)) {
			try (Cursor cursor = mDatabase.query("activities", null, selection, selectionArgs, null, null, null)) {
				while (cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					// The row URI is built on mUri, not on the URI passed to delete.
					deleteIconUri(ContentUris.withAppendedId(mUri, values.getAsLong("_id")), values);
				}
			}
			return mDatabase.delete("activities", selection, selectionArgs);
		}
		// The count is taken before clearing, since clearDatabase returns nothing.
		int count = (int) DatabaseUtils.queryNumEntries(mDatabase, "activities");
		clearDatabase();
		return count;
	}

	protected void clearDatabase() {
		// The always-true selection "1" sends every row through the icon-deleting branch of
		// delete.
		delete(mUri, "1", null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
