package com.actions.gallery3d.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actions.gallery3d.data.DataStore;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaSet;
import com.actions.gallery3d.ui.GLRootView;

import java.util.ArrayList;

/**
 * Stand-in for the Gallery3D engine's album page (not rebuilt): the set's pictures in a grid of
 * small pictures; with "get-content", a tap hands the picture to the screen that holds the
 * gallery. Its data names the set as "media-path".
 */
public class AlbumSetPage {
    private Bundle data;
    private GridView grid;

    Bundle getData() {
        return data;
    }

    void show(final AbstractGalleryActivityInterface activity, Bundle data) {
        this.data = data;
        final GLRootView root = (GLRootView) activity.getGLRoot();
        if (root == null) {
            return;
        }
        final MediaSet set = activity.getDataManager().getMediaSet(data.getString("media-path"));
        final ArrayList<MediaItem> items = set.getMediaItem(0, set.getMediaItemCount());
        final boolean getContent = data.getBoolean("get-content");
        Context context = activity.getAndroidContext();
        root.removeAllViews();
        grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (96 * context.getResources().getDisplayMetrics().density));
        grid.setAdapter(new Thumbnails(activity, items));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getContent) {
                    activity.onGetContent(items.get(position), set, position);
                }
            }
        });
        root.addView(grid);
    }

    void hide() {
        if (grid != null && grid.getParent() != null) {
            ((ViewGroup) grid.getParent()).removeView(grid);
        }
        grid = null;
    }

    private static class Thumbnails extends BaseAdapter {
        private final AbstractGalleryActivityInterface activity;
        private final ArrayList<MediaItem> items;

        Thumbnails(AbstractGalleryActivityInterface activity, ArrayList<MediaItem> items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageView view = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
            int size = (int) (96 * parent.getResources().getDisplayMetrics().density);
            view.setLayoutParams(new GridView.LayoutParams(size, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final MediaItem item = items.get(position);
            final String key = item.getPath().toString();
            Bitmap cached = DataStore.getBitmapCache().get(key);
            if (cached == null) {
                // Decoded on the screen's thread, where the graphics runtime runs; a picture that
                // doesn't decode shows no small picture.
                long id = Long.parseLong(item.getContentUri().getLastPathSegment());
                try {
                    cached = MediaStore.Images.Thumbnails.getThumbnail(
                            activity.getAndroidContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                } catch (RuntimeException undecoded) {
                    cached = null;
                }
                if (cached != null) {
                    DataStore.getBitmapCache().put(key, cached);
                }
            }
            view.setImageBitmap(cached);
            return view;
        }
    }
}
