/*
 * Robolectric tests for the launcher-activities provider, driven only through the ContentResolver.
 * Before each test, three launcher activities (com.mail, com.music and com.notes, each with a Main
 * class) are registered in the shadow PackageManager. The assertions expect the mail and music
 * icons to be drawable resource URIs under RES, and the notes icon to be a content URI of the
 * launcher-icons authority.
 */
package com.pririrex.piptec.providers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.net.Uri;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class DefaultIconPackLauncherActivityProviderTest {

	static final Uri ACTIVITIES = Uri.parse("content://com.pririrex.linesfree.launcher-activities");
	static final String RES = "android.resource://com.pririrex.linesfree/drawable/";
	final Context context = RuntimeEnvironment.getApplication();
	final ContentResolver resolver = context.getContentResolver();

	@Before
	public void installLauncherActivities() throws Exception {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		for (String name : new String[] { "mail", "music", "notes" }) {
			ComponentName activity = new ComponentName("com." + name, "com." + name + ".Main");
			shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
			shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
		}
	}

	Map<String, String> queryIcons() {
		Map<String, String> icons = new HashMap<>();
		// A null projection keeps the table's column order: _id, package_name,
		// activity_class_name, icon_uri. That makes index 1 the package and index 3 the icon URI,
		// and a repeated package keeps only its last row.
		try (Cursor c = resolver.query(ACTIVITIES, null, null, null, null)) {
			while (c.moveToNext()) icons.put(c.getString(1), c.getString(3));
		}
		return icons;
	}

	byte[] read(String uri) throws IOException {
		try (InputStream in = resolver.openInputStream(Uri.parse(uri))) {
			return in.readAllBytes();
		}
	}

	@Test
	public void queryListsLauncherActivitiesWithIcons() {
		Map<String, String> icons = queryIcons();
		assertEquals(3, icons.size());
		assertEquals(RES + "mail", icons.get("com.mail"));
		assertTrue(icons.get("com.notes").startsWith("content://com.pririrex.linesfree.launcher-icons/"));
	}

	@Test
	public void iconsOpenAsPng() throws IOException {
		// Bytes 1 to 3 of any PNG file are the ASCII letters of its signature, "PNG".
		for (String uri : queryIcons().values()) assertEquals("PNG", new String(read(uri), 1, 3));
	}

	@Test
	public void insertCopiesMappedIconIntoOutput() throws IOException {
		String output = Uri.fromFile(new File(context.getCacheDir(), "out.png")).toString();
		ContentValues values = new ContentValues();
		values.put("package_name", "com.music");
		values.put("activity_class_name", "com.music.Main");
		values.put("output_uri", output);
		// This insert runs before any query, so the table is not empty and the later queries never
		// fill it from the PackageManager.
		resolver.insert(ACTIVITIES, values);
		assertEquals(output, queryIcons().get("com.music"));
		assertArrayEquals(read(RES + "music"), read(output));
		values.put("activity_class_name", "");
		// An empty activity class name should leave the second row with a NULL icon_uri.
		resolver.insert(ACTIVITIES, values);
		assertEquals(1, resolver.query(ACTIVITIES, null, "icon_uri IS NULL", null, null).getCount());
	}

	@Test
	public void deleteRemovesRowsAndIconFiles() {
		queryIcons();
		// Every package except com.music matches, so 2 rows go. The files dir must then hold no
		// icon files.
		assertEquals(2, resolver.delete(ACTIVITIES, "package_name != ?", new String[] { "com.music" }));
		assertEquals(0, context.getFilesDir().list().length);
		assertEquals(Set.of("com.music"), queryIcons().keySet());
	}

	@Test
	public void clearRemovesAllAndQueryFillsAgain() {
		queryIcons();
		// A null selection takes the whole-table path and reports all 3 rows. The table is then
		// empty, so the next query fills it again.
		assertEquals(3, resolver.delete(ACTIVITIES, null, null));
		assertEquals(0, context.getFilesDir().list().length);
		assertEquals(3, queryIcons().size());
	}
}
