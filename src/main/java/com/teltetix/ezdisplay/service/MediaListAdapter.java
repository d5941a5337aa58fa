/*
 * Adapts a list of MediaItem objects to rows of the media_listitem layout for an Android list
 * view. Each row shows a 1-based number, the item title, its source string and a thumbnail loaded
 * through the shared image loader. When a thumbnail fails to load, the row falls back to the album
 * icon. Inflated rows carry a ViewHolder tag, so recycled views skip the child lookups. The
 * adapter holds the caller's list by reference, so getItems, updateItem and setItems all act on
 * that same list object.
 */
package com.teltetix.ezdisplay.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.mitenor.R;
import com.teltetix.media.item.MediaItem;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import app.util2.DrawableUtils;
import app.util2.ImageLoaderHolder;

import java.util.ArrayList;

public class MediaListAdapter extends BaseAdapter {
    /**
     * Raw list; getView casts every element to MediaItem, so an element of any other type throws
     * ClassCastException.
     */
    private ArrayList items;
    private Context context;
    private BitmapDrawable placeholderDrawable;

    public MediaListAdapter(Context context, ArrayList items) {
        super();
        this.items = items;
        this.context = context;
        loadPlaceholder(context);
    }

    /**
     * Decodes the album icon into a drawable with bitmap filtering and dithering turned off; it
     * runs once per adapter, from the constructor.
     */
    private void loadPlaceholder(Context context) {
        Bitmap b = DrawableUtils.loadBitmap(context, R.drawable.ic_music_album);
        placeholderDrawable = new BitmapDrawable(context.getResources(), b);
        placeholderDrawable.setFilterBitmap(false);
        placeholderDrawable.setDither(false);
    }

    /**
     * Replaces the element at position in place; an index outside 0..size-1 throws, and
     * notifyDataSetChanged is not called here.
     */
    public void updateItem(MediaItem item, int position) {
        items.set(position,item);
    }

    public ArrayList getItems() {
        return items;
    }

    public void setItems(ArrayList items) {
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
        // The row index doubles as the ID, so an item's ID changes whenever it moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are cached in a ViewHolder tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.media_listitem, parent, false);

            holder = new ViewHolder();
            holder.numberText = (TextView) convertView.findViewById(R.id.list_item_number);
            holder.titleText = (TextView) convertView.findViewById(R.id.list_item_title);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.list_item_description);
            holder.imageView = (ImageView) convertView.findViewById(R.id.list_item_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MediaItem item = (MediaItem) items.get(position);
        // Rows are numbered from 1: position 0 shows "1".
        holder.numberText.setText(Integer.toString(position+1));
        holder.titleText.setText(item.getTitle());
        holder.descriptionText.setText(item.getSrc());
        // Items without a thumbnail skip the image loader entirely.
        if (item.getThumbnail() != null)
            ImageLoaderHolder.getImageLoader(context).displayImage(item.getThumbnail(), holder.imageView,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // On failure the view is reset to the album icon; the instanceof check
                        // guards the cast.
                        if (view instanceof ImageView) {
                            ImageView imageView = (ImageView) view;
                            imageView.setImageResource(R.drawable.ic_music_album);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
        return convertView;
    }

    private class ViewHolder {
        public TextView numberText;
        public TextView titleText;
        public TextView descriptionText;
        public ImageView imageView;
    }

}
