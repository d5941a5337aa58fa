/*
 * Callback receiving tagged data items and a success signal per tag.
 */
package app.work;

import androidx.work.g_2;

public interface TaskListener {
    public void onData(String tag, g_2 data);
    public void onSuccess(String tag);
}
