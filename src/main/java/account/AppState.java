/*
 * Holds a level, label and enabled flag in static fields shared by the whole process, starting at
 * 1, empty and true; the mode getter always returns 2.
 */
package account;

public abstract class AppState {
  private static int level = 1;
  private static String label = "";
  private static boolean isEnabled = true;

  public static int getLevel() {
    return level;
  }

  public static int getMode() {
    return 2;
  }

  public static String getLabel() {
    return label;
  }

  public static boolean isEnabled() {
    return isEnabled;
  }

  public static void setLevel(int level) {
    AppState.level = level;
  }

  public static void setEnabled(boolean isEnabled) {
    AppState.isEnabled = isEnabled;
  }

  public static void setLabel(String label) {
    AppState.label = label;
  }
}
