/*
 * Fixed integer constants named for two screen layouts.
 */
package app.resources2;

public abstract class LayoutIds {
  public static final int layoutMain =        2131427335;
  public static final int layoutDetail =      2131427336;
}
