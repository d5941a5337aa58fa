package k4;

import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The music screen that shows the tracks of the playlist picked in its playlist list.
 */
public interface PlaylistSelectionListener {

    void onPlaylistSelected(Fragment fragment, ArrayList items, Bundle bundle);
}
