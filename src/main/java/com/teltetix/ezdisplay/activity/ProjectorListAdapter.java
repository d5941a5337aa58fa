/*
 * Adapts the fragment's device list to a list view. The count comes from the fragment's projectors
 * collection and each item from its getProjector, so the adapter holds no copy and shows whatever
 * the fragment holds when the view asks.
 */
package com.teltetix.ezdisplay.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltetix.falcon.Falcon;

/**
 * The device list's rows: each device's name and address.
 */
class ProjectorListAdapter extends BaseAdapter {
    final MainListFragment fragment;

    ProjectorListAdapter(MainListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.projectors.size();
    }

    @Override
    public Falcon.ProjectorInfo getItem(int position) {
        return fragment.getProjector(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift when devices are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only a new one is inflated from the platform's two-line
        // layout.
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        Falcon.ProjectorInfo projector = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(projector.getProjectorName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(projector.getAddress().getHostAddress());
        return row;
    }
}
