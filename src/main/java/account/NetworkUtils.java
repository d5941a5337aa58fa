/*
 * Checks internet access by running one ping on the AsyncTask thread pool and reports the outcome
 * to a callback on the main thread. It also removes double quotes from values.
 */
package account;

import android.content.Context;
import android.os.AsyncTask;

import com.teltetix.iezvu.app.Application;

import java.io.IOException;

public abstract class NetworkUtils {

  public static void checkInternetAccess(ConnectivityCallback callback) {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... unused) {
        // Stays false if the ping cannot start or the wait is interrupted.
        Boolean ret = false;
        try {
          // A zero exit status from a single ping means at least one reply arrived. The address
          // pinged is the setting "internet_check_address" in MiteNorSettings, where it is set.
          String address = Application.getInstance().getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE)
              .getString("internet_check_address", "8.8.8.8");
          Process p = Runtime.getRuntime().exec("ping -c 1 " + address);
          // waitFor blocks this background thread until ping exits.
          if (p.waitFor() == 0) {
            ret = true;
          }
          else {
            ret = false;
          }
        } catch (IOException e) {
          e.printStackTrace();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        return ret;
      }

      protected void onPostExecute(Boolean result) {
        if (result) {
          callback.onUnreachable();
        } else {
          callback.onReachable();
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public static String cleanQuotedValue(String value) {
    String ret = null;
    // Removes every double quote, not only the outer pair, so "Home" gives Home; null or empty
    // input returns null.
    if (value != null && !value.isEmpty()) {
      ret = value.replaceAll("\"", "");
    }
    return ret;
  }


  public static interface ConnectivityCallback {
    void onReachable();
    void onUnreachable();
  }

}
