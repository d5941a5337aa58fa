/*
 * Content URIs for the theme table, with and without a trailing slash; BaseColumns adds the _ID
 * and _COUNT column names.
 */
package app.theme;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class ThemeContract implements BaseColumns {
	public static final Uri THEME_URI = Uri.parse("content://com.teltetix.mitenor.themeprovider/themeTable");
	public static final Uri THEME_TABLE_URI = Uri.parse("content://com.teltetix.mitenor.themeprovider/themeTable/");
}
