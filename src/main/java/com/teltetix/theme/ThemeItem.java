package com.teltetix.theme;

/**
 * One of the app's themes: its title, its background picture (0 for none) and the small picture
 * that the theme list shows. The title's resource id is the theme's id.
 */
public class ThemeItem {
    private final int titleResId;
    private final int backgroundResId;
    private final int imageResId;

    public ThemeItem(int titleResId, int backgroundResId, int imageResId) {
        this.titleResId = titleResId;
        this.backgroundResId = backgroundResId;
        this.imageResId = imageResId;
    }

    public int getId() {
        return titleResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getImageResId() {
        return imageResId;
    }
}
