/*
 * Holds one integer constant, styleId, assigned once in a static initializer.
 */
package app.component;

public abstract class ThemeIds {

  public static final int styleId;

  static {
    styleId = 2131820592;
  }
}
