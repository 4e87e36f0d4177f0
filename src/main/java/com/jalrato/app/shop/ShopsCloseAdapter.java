package com.jalrato.app.shop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalrato.app.R;
import com.jalrato.app.bebasobjects.BebasTextView;

import java.util.ArrayList;

/**
 * Lint's view holder warning is silenced; each bind looks the views up again with findViewById.
 */
@SuppressLint("ViewHolder")
public class ShopsCloseAdapter extends ArrayAdapter<Shop> {

    ShopsCloseAdapter(Context context, ArrayList<Shop> shopList) {
        // Resource id 0 is passed because getView inflates cell_shop_address_small itself and
        // never uses the ArrayAdapter default layout.
        super(context, 0, shopList);

    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        Shop shop = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_shop_address_small, parent, false);
        }
        // Lookup view for data population
        BebasTextView nameTextView = convertView.findViewById(R.id.nameTextView);

        TextView addressTextView = convertView.findViewById(R.id.addressTextView);
        TextView distanceTextView = convertView.findViewById(R.id.distanceTextView);
        // Typeface and text size are applied on every bind, so recycled views get them too.
        addressTextView.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Frutiger_Roman.ttf"));
        distanceTextView.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Frutiger_Roman.ttf"));
        //set size of the distance
        distanceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        if (shop != null) {
            // Populate the data into the template view using the data object
            nameTextView.setText(shop.getName());
            // getAddress must return at least one element; only the first is shown.
            addressTextView.setText(shop.getAddress()[0]);
            // A distance that is null, empty or the text "null" shows the no_data string instead.
            if (shop.getDistance() != null
                    && !shop.getDistance().isEmpty()
                    && !shop.getDistance().equals("null")) {
                distanceTextView.setText(shop.getDistance());
            } else {
                distanceTextView.setText(getContext().getResources().getString(R.string.no_data));
            }

        }


        // Return the completed view to render on screen
        return convertView;
    }

}
