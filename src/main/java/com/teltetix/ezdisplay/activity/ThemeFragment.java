/*
 * Shows the themes from ThemeRegistry in a RecyclerView, each row with an image, title and radio
 * button. The row whose title resource ID equals the registry's default theme ID starts checked.
 * Tapping a row's image or radio button moves the check to that row. It then returns the chosen
 * ThemeItem to the calling activity under the "theme item" extra with result code 10002, and
 * finishes the activity.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import account.ThemeRegistry;

import com.teltetix.mitenor.R;
import com.teltetix.theme.ThemeItem;

import java.util.ArrayList;

public class ThemeFragment extends Fragment { 

    private RecyclerView itemList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.theme_layout, container, false);

        itemList = (RecyclerView) view.findViewById(R.id.theme_items);
        // The adapter keeps the registry's list as given, a raw ArrayList whose elements are cast
        // to ThemeItem when bound.
        ThemeAdapter mThemeAdapter = new ThemeAdapter(ThemeRegistry.getThemes());
        itemList.setAdapter(mThemeAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {

	    private ArrayList themes;

        public class ThemeViewHolder extends RecyclerView.ViewHolder {

            public final ImageView image;
            public final TextView title;

            public final RadioButton radioButton;

            public ThemeViewHolder(View view) {
                super(view);
                image = (ImageView) view.findViewById(R.id.theme_image);
                title = (TextView) view.findViewById(R.id.theme_title);
                radioButton = (RadioButton) view.findViewById(R.id.theme_radio_button);
            }
        }

        /**
         * The single checked radio button, shared by all rows so that a new selection can uncheck
         * the previous one.
         */
        private RadioButton selectedRadio;

	    public ThemeAdapter(ArrayList themes) {
	        this.themes = themes;
        }

        public void bindItem(ThemeViewHolder holder, int position) {
            ThemeItem item = (ThemeItem) themes.get(position);
            holder.title.setText(item.getTitleResId());
            holder.image.setImageResource(item.getImageResId());

            // Only the first bound row matching the default is checked, since selectedRadio is
            // non-null afterwards; the default theme ID is compared with the item's title resource
            // ID.
            if (ThemeRegistry.getDefaultThemeId(getActivity()) == item.getTitleResId() && selectedRadio == null) {
                selectedRadio = holder.radioButton;
                selectedRadio.setChecked(true);
            }

            // One listener captures this row's holder and item, so tapping either the image or the
            // radio button selects the same theme.
            View.OnClickListener oc = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedRadio != null) {
                        selectedRadio.setChecked(false);
                    }

                    selectedRadio = holder.radioButton;
                    selectedRadio.setChecked(true);

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("theme item", item);
                    intent.putExtras(bundle);
                    // The result is set before finish so the calling activity receives the theme
                    // as the screen closes.
                    getActivity().setResult(10002, intent);
                    getActivity().finish();
                }
            };

            holder.image.setOnClickListener(oc);
            holder.radioButton.setOnClickListener(oc);
		}

        @Override
        public int getItemCount() {
            // The row count reads the stored list directly on each call.
            return themes.size();
        }

        @Override
        public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

	        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_item, parent, false);
	        return new ThemeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ThemeViewHolder holder, int position) {
	    	bindItem(holder, position);
        }

    }
}
