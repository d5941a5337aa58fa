package k4;

import java.util.ArrayList;

/**
 * The music screen that plays the tracks that its lists pick.
 */
public interface MediaItemSelectionListener {

    void onMediaItemSelected(ArrayList items, int position);
}
