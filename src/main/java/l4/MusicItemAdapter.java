package l4;

import android.content.Context;

import com.teltetix.ezdisplay.service.MediaListAdapter;

import java.util.ArrayList;

/**
 * The music lists' rows: the player's media rows.
 */
public class MusicItemAdapter extends MediaListAdapter {

    public MusicItemAdapter(Context context, ArrayList items) {
        super(context, items);
    }
}
