/*
 * Common contract for ad presenters: loadAd preloads, showAd displays.
 */
package app.ads;

public interface AdPresenter {
    public void loadAd();
    public void showAd(boolean autoLoad);
}
