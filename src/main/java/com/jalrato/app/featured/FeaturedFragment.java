/*
 * Builds the offers list once, when the view is created. Each offer the User holds is inflated
 * into a cell_offer row and appended to offersLayout in list order. Each row's click handler
 * shares the fragment's last-click time with the other rows, so one guard covers the whole list.
 */
package com.jalrato.app.featured;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrato.app.Offer;
import com.jalrato.app.ProteiniBaseFragment;
import com.jalrato.app.R;
import com.jalrato.app.User;
import com.jalrato.app.Utils;

/**
 * Featured tab: one row per offer of the member (name, image, price, discounted price); a tap
 * opens the offer's link. No offers leave the screen empty.
 */
public class FeaturedFragment extends ProteiniBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_featured, container, false);

        User user = (User) mActivity.getApplication();
        LinearLayout offersLayout = view.findViewById(R.id.offersLayout);
        for (Offer offer : user.getOffers()) {
            // Inflated with attachToRoot false so that the layout params come from offersLayout;
            // the row is added only after it has been filled.
            View cell = inflater.inflate(R.layout.cell_offer, offersLayout, false);
            ((TextView) cell.findViewById(R.id.offerName)).setText(offer.getName());
            // Offer loads its image asynchronously; until it arrives the image stays empty.
            ((ImageView) cell.findViewById(R.id.offerImage)).setImageBitmap(offer.getImage());
            ((TextView) cell.findViewById(R.id.offerPrice)).setText(offer.getPrice());
            ((TextView) cell.findViewById(R.id.offerDiscountedPrice)).setText(offer.getDiscountedPrice());

            // Read once per row so that each listener opens its own offer's link.
            String url = offer.getOfferUrl();
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The guard drops taps that come less than 1000 ms after the last accepted
                    // one, on any row. For example, after a tap at 5000 ms, a tap at 5600 ms is
                    // ignored and one at 6100 ms opens the page.
                    if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                        return;
                    }
                    // The time is stored before the page opens, so a second tap during the opening
                    // is already blocked.
                    setLastClickTime(SystemClock.elapsedRealtime());
                    Utils.openWebPageInCustomTab(mActivity, url);
                }
            });

            offersLayout.addView(cell);
        }

        return view;
    }
}
