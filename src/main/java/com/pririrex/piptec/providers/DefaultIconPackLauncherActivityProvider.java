/*
 * Gives launcher activities icons from a bundled appfilter XML resource, falling back to the base
 * provider's own icon. generateActivityIcon looks up "package/class" in a map that
 * checkToLoadMapAppsIcons builds once. On a hit it returns the drawable's resource URI, or copies
 * the drawable into a caller-supplied output URI. On a miss, a file icon from the superclass is
 * rewrapped as a LauncherIconFileProvider URI. deleteIconUri and clearDatabase undo these results,
 * and clearDatabase also drops the map so the next lookup rebuilds it.
 */
package com.pririrex.piptec.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.pririrex.dashboard.R;
import com.pririrex.libs.app_db.providers.LauncherActivityProvider;

import haibison.android.simpleprovider.HellFileProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Content Provider that save all installed launchers activities with icon in an SQLite database.
 */
public class DefaultIconPackLauncherActivityProvider extends LauncherActivityProvider {

	private static final String CLASSNAME = DefaultIconPackLauncherActivityProvider.class.getName();

	/**
	 * Maps "package/class" keys to android.resource drawable URIs; it is null until the first
	 * lookup and again after clearDatabase.
	 */
	private Map<String, Uri> mMapAppsIcons;

	@Override
	protected String getDatabaseFileName() {
		return "com.pririrex.linesfree.default-icon-pack-launcher-activities.sqlite";
	}

	@Override
	protected Uri generateActivityIcon(Uri launcherActivityUri, ContentValues values) {
		if (values == null) return null;
		String packageName = values.getAsString("package_name");
		if (TextUtils.isEmpty(packageName)) return null;
		String activityClassName = values.getAsString("activity_class_name");
		if (TextUtils.isEmpty(activityClassName)) return null;
		String outputUriAsString = values.getAsString("output_uri");
		Uri outputUri = TextUtils.isEmpty(outputUriAsString) ? null : Uri.parse(outputUriAsString);
		// Uses the same key form as the stripped appfilter component, e.g.
		// "ComponentInfo{a.b/a.b.Main}" becomes "a.b/a.b.Main".
		String fullActivityName = packageName + "/" + activityClassName;
		Uri iconUri = checkToLoadMapAppsIcons().get(fullActivityName);
		if (iconUri == null) {
			Uri defaultIconUri = super.generateActivityIcon(launcherActivityUri, values);
			// Only file icons are rewrapped; any other scheme from the superclass yields null.
			if ("file".equals(defaultIconUri.getScheme()))
				return new HellFileProvider.UriBuilder(getContext(),
						new File(defaultIconUri.getPath()))
						.setClass(LauncherIconFileProvider.class).build();
			return null;
		}
		// With no output URI requested, the resource URI itself is the result.
		if (outputUri == null)
			return iconUri;
		InputStream in = null;
		OutputStream out = null;
		// An interrupted copy leaves the output incomplete, so no URI is returned for it
		boolean interrupted = false;
		try {
			try {
				in = getContext().getContentResolver().openInputStream(iconUri);
				out = getContext().getContentResolver().openOutputStream(outputUri);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) >= 0) {
					out.write(buffer, 0, read);
					if (Thread.currentThread().isInterrupted()) {
						interrupted = true;
						break;
					}
				}
			} finally {
				// The output is closed in its own finally, so a failing close is caught below and
				// also yields null.
				if (out != null) out.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
		}
		return interrupted ? null : outputUri;
	}

	private synchronized Map<String, Uri> checkToLoadMapAppsIcons() {
		// The map is assigned before parsing, so after a parse error the partial or empty map
		// stays cached until clearDatabase.
		if (mMapAppsIcons != null) return mMapAppsIcons;
		mMapAppsIcons = new HashMap<>();
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
		} catch (Throwable e) {
			e.printStackTrace();
			return mMapAppsIcons;
		}
		try {
			XmlPullParser parser = factory.newPullParser();
			InputStream appfilter = getContext().getResources().openRawResource(R.raw.appfilter);
			try {
				parser.setInput(appfilter, null);
				// Looks at every start tag regardless of its name; a tag lacking a non-blank
				// component or drawable attribute is skipped.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event != XmlPullParser.START_TAG) continue;
					String component = parser.getAttributeValue(null, "component");
					if (component != null) component = component.trim();
					if (TextUtils.isEmpty(component)) continue;
					// Strips a leading "ComponentInfo{" and a trailing "}" so keys match
					// generateActivityIcon's lookup.
					String fullActivityName = component
							.replaceAll("(^ComponentInfo\\{)|(\\}$)", "")
							.trim();
					if (TextUtils.isEmpty(fullActivityName)) continue;
					String drawableName = parser.getAttributeValue(null, "drawable");
					if (drawableName != null) drawableName = drawableName.trim();
					if (TextUtils.isEmpty(drawableName)) continue;
					// A later entry for the same activity overwrites an earlier one.
					mMapAppsIcons.put(fullActivityName, new Uri.Builder()
							.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
							.authority("com.pririrex.linesfree")
							.appendPath("drawable")
							.appendPath(drawableName)
							.build());
				}
			} finally {
				if (appfilter != null) appfilter.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return mMapAppsIcons;
	}

	@Override
	protected Uri deleteIconUri(Uri launcherActivityUri, ContentValues values) {
		if (values == null) return null;
		String iconUriAsString = values.getAsString("icon_uri");
		if (TextUtils.isEmpty(iconUriAsString)) return null;
		Uri iconUri = Uri.parse(iconUriAsString);
		// Bundled drawables have no file to delete, so the URI is returned unchanged.
		if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(iconUri.getScheme()))
			return iconUri;
		File iconFile = LauncherIconFileProvider.getFile(getContext(),
				LauncherIconFileProvider.class, iconUri);
		if (iconFile != null) {
			// Yields null once the file is deleted, and the URI when deletion fails.
			return iconFile.delete() ? null : iconUri;
		}
		return super.deleteIconUri(launcherActivityUri, values);
	}

	@Override
	protected synchronized void clearDatabase() {
		super.clearDatabase();
		// Runs under the same lock as the lazy build, so a map can't be cleared while it is
		// half-built.
		if (mMapAppsIcons != null) {
			mMapAppsIcons.clear();
			mMapAppsIcons = null;
		}
	}
}
