/*
 * Stores and reads one boolean, whether a wired connection was already made, in a private
 * SharedPreferences file. Both methods use the same file name and key, and the reader returns
 * false when nothing was saved.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class LastMirrorPrefs {

  public static void saveWireConnected(Context context, boolean isConnected) {
    // A null context skips the save without writing anything.
    if (context != null) {
      SharedPreferences sharedPref = context.getSharedPreferences(
          "mitenor last mirror preference", Context.MODE_PRIVATE);

      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putBoolean("wire is already connected", isConnected);

      // commit writes synchronously and blocks the calling thread until the value is stored.
      editor.commit();
    }
  }

  public static boolean isWireConnected(Context context) {
    return context.getSharedPreferences("mitenor last mirror preference", Context.MODE_PRIVATE)
        .getBoolean("wire is already connected", false);
  }
}
