package com.jalrato.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrato.app.bebasobjects.BebasTextView;

/**
 * Card tab: the member's barcode that User made (online from the member's data, offline from the
 * saved barcodeStr), with its number under it when User has one.
 */
public class CardFragment extends ProteiniBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card, container, false);

        User user = (User) mActivity.getApplication();
        ImageView barcodeImageView = view.findViewById(R.id.barcodeImageView);
        barcodeImageView.setImageBitmap(user.getBarcodeImage());

        BebasTextView barcodeTextView = view.findViewById(R.id.barcodeTextView);
        String barcode = user.getBarcodeStr();
        if (barcode != null && !barcode.isEmpty()) {
            barcodeTextView.setText(barcode);
        } else {
            barcodeTextView.setVisibility(View.GONE);
        }

        return view;
    }
}
