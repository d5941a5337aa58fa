/*
 * Holds a fixed list of two ThemeItem entries, the default and the ocean theme, and looks them up
 * by ID, falling back to the default for unknown IDs. saveThemeTitle stores the resource entry
 * name of a theme title through DeviceSupportChecker.writePreference, not its numeric resource ID.
 */
package account;

import android.content.Context;

import com.teltetix.mitenor.R;
import com.teltetix.theme.ThemeItem;

import device.DeviceSupportChecker;

import java.util.ArrayList;

/**
 * The application theme registry.
 */
public abstract class ThemeRegistry {

    public static final String logTag = ThemeRegistry.class.toString();
    public static final ThemeItem defaultTheme = new ThemeItem(R.string.theme_default, 0, R.drawable.theme01_thumb);
    public static final ThemeItem oceanTheme =
            new ThemeItem(R.string.theme_peaceful_ocean, R.drawable.theme02, R.drawable.theme02_thumb);

    @SuppressWarnings("rawtypes")
    private static ArrayList themes = new ArrayList() {
        {
            add(defaultTheme);
            add(oceanTheme);
        }
    };

    private static String getResourceName(Context context, int id) {
        return context.getResources().getResourceEntryName(id);
    }

    /**
     * Linear scan comparing getId; with duplicate IDs the earlier entry wins, and any miss returns
     * defaultTheme.
     */
    public static ThemeItem findThemeById(int id) {
        ThemeItem defaultTheme = ThemeRegistry.defaultTheme;
        ArrayList themes = getThemes();
        for (int i = 0; i < themes.size(); i++) {
            ThemeItem theme = (ThemeItem) themes.get(i);
            if (theme.getId() == id) {
                return theme;
            }
        }
        return defaultTheme;
    }

    public static ArrayList getThemes() {
        return themes;
    }

    /**
     * Get the default theme ID.
     *
     * @param context the context
     * @return the default theme ID
     */
    public static final int getDefaultThemeId(Context context) {
        return defaultTheme.getId();
    }

    /**
     * Save the resource name of the theme title.
     *
     * @param resID the theme title resource ID
     */
    public static void saveThemeTitle(Context context, int resID) {
        // The entry name is stored instead of the int, e.g. R.string.theme_default yields
        // "theme_default".
        String title = getResourceName(context, resID);

        DeviceSupportChecker.writePreference(context, title, "theme title res", logTag);
    }
}
