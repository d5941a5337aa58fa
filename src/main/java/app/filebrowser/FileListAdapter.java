/*
 * Lists files by name with a type icon, optionally preceded by a fixed "go to parent" row. When
 * that row is enabled, getCount, getItem, getItemViewType and getView treat position 0 as the
 * extra row and shift real items down by one. Icons come from an optional IconProvider first, then
 * from a resource chosen by directory status, extension and MIME type. Each notifyDataSetChanged
 * re-sorts the items by name before notifying.
 */
package app.filebrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.mime.MimeTypes;

import com.teltetix.mitenor.R;

import app.media.MediaFileUtils;

import app.util.AppExitHelper;

import java.io.File;
import java.util.Comparator;

public class FileListAdapter extends ArrayAdapter {

    public interface IconProvider {
        Drawable getIcon(FileListAdapter adapter, File file);
    }

    /**
     * Caches the name and icon views on a row's tag so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        public TextView nameView;
        public ImageView iconView;
    }

    private final int nameViewId;
    private boolean showParentItem;
    private IconProvider iconProvider;
    /**
     * Orders case-insensitively by file name only, so "a.txt" sorts before "B.txt"; entries must
     * be File objects.
     */
    private static final Comparator nameOrder = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            File left = (File) lhs;
            File right = (File) rhs;
            return left.getName().compareToIgnoreCase(right.getName());
        }
    };

    public FileListAdapter(Context context, int resource, int nameViewId) {
        super(context, resource, nameViewId);

        this.nameViewId = nameViewId;
    }

    /**
     * Checks run in priority order: directories first, then video by extension, then MIME type. A
     * null or unmatched MIME type gives the generic file icon. For example, "report.pdf" maps to
     * application/pdf and gets the PDF icon.
     */
    private static int getFileIconRes(File file) {
        if (file.isDirectory()) {
            return R.drawable.ic_folder;
        }

        String extension = AppExitHelper.getExtension(file.getAbsolutePath());
        if (MediaFileUtils.isVideoFile(extension)) {
            return R.drawable.ic_video_file;
        }
        String mimeType = getMimeType(file);

        if (mimeType != null) {
            if ("application/pdf".equals(mimeType)) {
                return R.drawable.ic_pdf;
            } else if (MimeTypes.isImage(mimeType)) {
                return R.drawable.ic_image_file;
            } else if (MimeTypes.isWord(mimeType)) {
                return R.drawable.ic_word;
            } else if (MimeTypes.isExcel(mimeType)) {
                return R.drawable.ic_excel;
            } else if (MimeTypes.isPowerPoint(mimeType)) {
                return R.drawable.ic_powerpoint;
            } else if (mimeType.startsWith("video")){
                return R.drawable.ic_video_file;
            }
        }

        return R.drawable.ic_file;
    }

    /**
     * The MIME type comes from the extension alone, through the platform map, and is null when the
     * extension is unknown.
     */
    private static String getMimeType(File file) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(AppExitHelper.getExtension(file.getAbsolutePath()));
    }

    @Override
    public File getItem(int position) {
        // Position 0 is the parent row and has no file, so callers get null; position 3 reads the
        // base item at 2.
        if (showParentItem) {
            if (position == 0) {
                return null;
            }
            return (File) super.getItem(position-1);
        }
        return (File) super.getItem(position);
    }

    public void setIconProvider(IconProvider iconProvider) {
        this.iconProvider = iconProvider;
    }

    public void setShowParentItem(boolean showParentItem) {
        this.showParentItem = showParentItem;
    }

    @Override
    public int getCount() {
        if (showParentItem) {
            return super.getCount()+1;
        }
        return super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (showParentItem && position == 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (showParentItem && position == 0) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled view here can only be a parent row, because getItemViewType gives this
            // row a type of its own.
            return convertView!=null?convertView:layoutInflater.inflate(R.layout.go_to_parent_list_item, parent, false);
        }

        View view = super.getView(position, convertView, parent);

        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(nameViewId);
            holder.iconView = (ImageView) view.findViewById(R.id.imageView1);
            view.setTag(holder);
        }

        File item = getItem(position);
        holder.nameView.setText(item.getName());

        Drawable icon = null;
        if (iconProvider != null) {
            icon = iconProvider.getIcon(this, item);
        }
        // A null from the provider, or no provider at all, falls back to the built-in icon.
        if (icon != null) {
            holder.iconView.setImageDrawable(icon);
        } else {
            holder.iconView.setImageResource(getFileIconRes(item));
        }

        return view;

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public void notifyDataSetChanged() {
        // Notifications are off during sort because sort would otherwise call notifyDataSetChanged
        // again and recurse. They are restored before the one real notification.
        setNotifyOnChange(false);
        sort(nameOrder);
        setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }
}
