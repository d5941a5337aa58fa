/*
 * Tests device names against fixed regular expressions, where matches() requires the whole
 * lowercased name to fit a pattern.
 */
package account;

public abstract class DeviceNameFilter {
  private static String[] modelPatterns = { "(.+)-.{6}(-.+)?$", "anycast.*",
      "jyd-.{6}", "wecast.*", ".{6}", "[a-z].*-[0-9]{6}-.*",
      "[a-z].*-[0-9]{6}" };
  private static String[] hexSuffixPatterns = { "^.*[-_#][A-Fa-f0-9]{8}$" };

  private static String stripQuotes(String name) {
    String ret = name;

    if (name.matches("\".*\"")) {
      ret = ret.substring(1, ret.length() - 1);
    }

    return ret;
  }

  /**
   * Strips one pair of surrounding quotes first, so "Cam_1A2B3C4D" becomes cam_1a2b3c4d, which
   * ends in an underscore plus eight hex digits and returns true.
   */
  public static boolean hasHexSuffix(String devcieName) {
    String name = stripQuotes(devcieName);
    boolean result = false;
    for (String pattern : hexSuffixPatterns) {
      if (name.toLowerCase().matches(pattern)) {
        result = true;
        break;
      }
    }
    return result;
  }

  public static boolean isKnownPattern(String deviceName) {
    // A null name counts as known.
    if (deviceName == null){
      return true;
    }
    // Quotes are not stripped here, and any six-character name such as abcdef matches.
    String name = deviceName.toLowerCase();
    boolean result = false;
    for (String pattern : modelPatterns) {
      if (name.matches(pattern)) {
        result = true;
        break;
      }
    }
    return result;
  }
}
