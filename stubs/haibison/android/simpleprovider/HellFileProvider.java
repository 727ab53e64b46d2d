// Stand-in for the haibison.android.simpleprovider library, which no registry serves: shares files
// by content URI, with only the members this app calls.
package haibison.android.simpleprovider;

import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.*;

/**
 * Builds content URIs from a file's absolute path and the provider's registered authority; getFile
 * maps such URIs back to files, openFile opens the path, and query through update return null or
 * zero.
 */
public class HellFileProvider extends ContentProvider {

	public static class UriBuilder {

		private final Context mContext;
		private final Uri.Builder mBuilder;

		public UriBuilder(Context context, File file) {
			mContext = context;
			mBuilder = new Uri.Builder().scheme("content").path(file.getAbsolutePath());
		}

		public UriBuilder setClass(Class<?> providerClass) {
			mBuilder.authority(getAuthority(mContext, providerClass));
			return this;
		}

		public Uri build() {
			return mBuilder.build();
		}
	}

	private static String getAuthority(Context context, Class<?> providerClass) {
		try {
			return context.getPackageManager().getProviderInfo(new ComponentName(context, providerClass), 0).authority;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static File getFile(Context context, Class<?> providerClass, Uri uri) {
		return getAuthority(context, providerClass).equals(uri.getAuthority()) ? new File(uri.getPath()) : null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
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
