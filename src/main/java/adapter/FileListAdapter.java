/*
 * Adapts a list of Dropbox metadata entries to rows showing each entry's name and an icon.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.teltetix.mitenor.R;

import java.util.List;

/**
 * The rows of a Dropbox folder, laid out as the phone's file list's rows: each entry's name,
 * with a folder's or a file's icon.
 */
public class FileListAdapter extends ArrayAdapter {

    public FileListAdapter(Context context, List entries) {
        super(context, R.layout.file_list_item, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only its text and icon are reset.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.file_list_item, parent, false);
        // Every item must be a Metadata, or the cast fails. A FolderMetadata gets the folder icon,
        // and any other entry gets the file icon.
        Metadata entry = (Metadata) getItem(position);
        ((TextView) view.findViewById(R.id.text1)).setText(entry.getName());
        ((ImageView) view.findViewById(R.id.imageView1)).setImageResource(
                entry instanceof FolderMetadata ? R.drawable.ic_folder : R.drawable.ic_file);
        return view;
    }
}
