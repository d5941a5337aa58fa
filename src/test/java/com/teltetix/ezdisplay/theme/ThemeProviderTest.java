/*
 * Writes a theme through the content resolver, reads it back, updates it by device name, deletes
 * it, and checks that the provider refuses an insert on a single row's URI.
 */
package com.teltetix.ezdisplay.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.theme.ThemeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device theme store, reached the way the connect step writes it: through ThemeContract's
 * URI to the provider that the manifest registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeProviderTest {

    private static String themeData(Cursor c) {
        // Fails when the cursor is empty; getColumnIndexOrThrow throws if theme_data is not among
        // the returned columns.
        assertTrue(c.moveToFirst());
        return c.getString(c.getColumnIndexOrThrow("theme_data"));
    }

    @Test
    public void aStoredThemeIsServedAndUpdatedByDeviceName() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("theme_data", "{\"md5\":\"a\"}");
        // insert returns the new row's URI, which is used below for the row-level query and the
        // delete.
        Uri row = resolver.insert(ThemeContract.THEME_URI, values);

        try (Cursor c = resolver.query(ThemeContract.THEME_URI, null, null, null, null)) {
            // There is one row only because each Robolectric test gets a new application with an
            // empty store.
            assertEquals(1, c.getCount());
            assertEquals("{\"md5\":\"a\"}", themeData(c));
            // device_name was never put, yet the row holds it, so the provider fills it in on
            // insert.
            assertEquals("MiteNor", c.getString(c.getColumnIndexOrThrow("device_name")));
        }

        values.put("theme_data", "{\"md5\":\"b\"}");
        // One row matches device_name = MiteNor and is updated.
        assertEquals(1, resolver.update(ThemeContract.THEME_URI, values, "device_name=?", new String[]{"MiteNor"}));
        try (Cursor c = resolver.query(row, new String[]{"theme_data"}, "device_name=?", new String[]{"MiteNor"}, null)) {
            assertEquals("{\"md5\":\"b\"}", themeData(c));
        }
        // Deleting by the row URI with no selection removes that one row and leaves the table
        // empty.
        assertEquals(1, resolver.delete(row, null, null));
        try (Cursor c = resolver.query(ThemeContract.THEME_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void aRowUriTakesNoInsert() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(Uri.withAppendedPath(ThemeContract.THEME_URI, "1"), new ContentValues());
    }
}
