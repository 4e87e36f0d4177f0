/*
 * Shows the detail screen for one Shop: name, up to three address lines, opening hours, an open or
 * closed sign, a header image, and buttons for map, phone, e-mail and directions. setShop must be
 * called before the view is created; if there is no shop, the fragment backs out at once. While
 * resumed, it puts a pin button into the host's right-hand slot through
 * updateRightButtonInterface, and it clears that slot on pause. The pin, map and phone buttons
 * share the base class's last-click time, so a tap on any of them within a second of another is
 * ignored.
 */
package com.jalrato.app.shop;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.jalrato.app.ActionButton;
import com.jalrato.app.InfoTextView;
import com.jalrato.app.LocationFragment;
import com.jalrato.app.ProteiniFragment;
import com.jalrato.app.R;
import com.jalrato.app.Utils;
import com.jalrato.app.bebasobjects.BebasTextView;

public class ShopFragment extends ProteiniFragment {

    /**
     * Set through setShop before onCreateView; null means there is nothing to show.
     */
    Shop mShop;



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(com.jalrato.app.R.layout.fragment_shop, container, false);
        if (mShop == null) {
            // With no shop, the screen is left through a back press, but the inflated layout is
            // still returned without being filled in.
            mActivity.onBackPressed();
        } else {
            setup(view);
        }
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The pin button behaves like the in-layout map button and shares its one-second debounce
        // timestamp.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore clicks that come within a second of the previous one
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());
                clickMapButton();
            }
        };
        updateRightButtonInterface.updateRightButton(getResources().getDrawable(R.drawable.pin_button, getContext().getTheme()), 0.55F, onClick);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Clearing the slot on pause keeps the pin and its listener from staying visible once
        // another screen takes over.
        updateRightButtonInterface.updateRightButton(null,0,null);
    }

    public void setShop(Shop shop) {
        mShop = shop;
    }

    /**
     * Text, sign and buttons are filled in first; the progress overlay then covers the image until
     * Glide reports either success or failure.
     */
    private void setup(View view) {
        setupTextViews(view);
        setupOpenSign(view);
        setupButtons(view);


        final FrameLayout progressBarLayout = view.findViewById(R.id.progressBarLayoutShop);
        progressBarLayout.setVisibility(View.VISIBLE);




        // Height is the full screen height unless it is below 1200 px; then it is divided by 3.5
        // and truncated by the int compound assignment. E.g. 1100 becomes 314, so the image is
        // requested at 628x314. A 1920 px screen requests 3840x1920.
        Point size = Utils.getScreenSize(mActivity);
        int imageHeight = size.y;
        if (imageHeight < 1200) {
            imageHeight /= 3.5f;
        }

        ImageView shopImage = view.findViewById(R.id.shopImageView);

        Glide.with(mActivity.getApplicationContext()).load(mShop.getImageUrl())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide continue its own handling, so the error
                        // drawable below is still shown after a failure.
                        progressBarLayout.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressBarLayout.setVisibility(View.GONE);
                        return false;
                    }
                })
                .apply(new RequestOptions().fitCenter().override((imageHeight*2), imageHeight ))
                .error(Glide.with(mActivity).load(R.drawable.shop_image))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(shopImage);
    }

    private void setupTextViews(View view) {
        BebasTextView title = view.findViewById(R.id.titleTextView);
        title.setText(mShop.getName());

        BebasTextView address = view.findViewById(R.id.addressTextView);
        String fullAddress = "";
        // Joins at most the first three address lines, with newlines between them and none after
        // the third; e.g. ["A","B","C","D"] gives "A\nB\nC".
        for (int i = 0; i < mShop.getAddress().length; i++) {
            if (i <= 2){
                if (i<2){
                    fullAddress += mShop.getAddress()[i] + "\n";
                }else{
                    fullAddress += mShop.getAddress()[i];
                }

            }
        }
        address.setText(fullAddress);

        InfoTextView hours = view.findViewById(R.id.hoursTextView);
        String hoursStr = "";
        // A heading is added only when there are fewer than three hour lines. With three or more,
        // the first three lines are shown without a heading.
        if (mShop.getWorkingTime().size() < 3){
            hoursStr = getStringForRes(R.string.opening_hrs) + "\n";
        }
        for (int i = 0; i < mShop.getWorkingTime().size(); i++) {
            if (i <= 2){
                if (i<2){
                hoursStr += mShop.getWorkingTime().get(i) + "\n";
                }else{
                    hoursStr += mShop.getWorkingTime().get(i);
                }
            }
        }
        hours.setText(hoursStr);
        InfoTextView disclaimer = view.findViewById(R.id.disclaimerTextView);
        View disclaimerDivider = view.findViewById(R.id.view);

        // The disclaimer appears only for Shop-type locations on screens whose ratio is above
        // 1.8888888. INVISIBLE keeps its space in the layout, unlike GONE.
        if (Utils.getScreenResolutionRatio(mActivity) > 1.8888888F && mShop.getType() == Shop.Type.Shop){
            disclaimer.setVisibility(View.VISIBLE);
            disclaimerDivider.setVisibility(View.VISIBLE);
        }else{
            disclaimer.setVisibility(View.INVISIBLE);
            disclaimerDivider.setVisibility(View.INVISIBLE);
        }
    }

    private void setupOpenSign(View view) {
        ConstraintLayout openSign = view.findViewById(R.id.openSign);
        BebasTextView signText = openSign.findViewById(R.id.signTextView);
        if (mShop.isOpen()) {
            openSign.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.openColor));
            signText.setText(getResources().getString(R.string.open));
        } else {
            openSign.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.closedColor));
            signText.setText(getResources().getString(R.string.closed));
        }
    }

    private void setupButtons(View view) {
        ActionButton mapButton = view.findViewById(R.id.mapButton);
        mapButton.setBackgroundColor(Color.parseColor("#989898"));
        mapButton.setTextColor(Color.WHITE);
        mapButton.setOnClickListener(mapButtonListener());

        ActionButton phoneButton = view.findViewById(R.id.phoneButton);
        phoneButton.setVisibility(View.GONE);
        // Each contact line is checked for "M: " and then "T: ", and the first match wins. The
        // button shows that line without its prefix, but a tap dials the shop's phone field, not
        // the label text.
        for (String contact : mShop.getContact()) {
            if (contact.contains("M: ")) {
                phoneButton.setText(contact.replace("M: ", ""));
                phoneButton.setOnClickListener(createOnClickListener(mShop.getPhone()));
                phoneButton.setVisibility(View.VISIBLE);
                break;
            } else if (contact.contains("T: ")) {
                phoneButton.setText(contact.replace("T: ", ""));
                phoneButton.setOnClickListener(createOnClickListener(mShop.getPhone()));
                phoneButton.setVisibility(View.VISIBLE);
                break;
            }
        }

        ActionButton emailButton = view.findViewById(R.id.emailButton);
        emailButton.setVisibility(View.GONE);
        // The first line containing "E: " supplies both the label and the mailto address, with the
        // prefix removed. If there is no such line, the button stays hidden.
        for (final String contact : mShop.getContact()) {

            if (contact.contains("E: ")) {
                emailButton.setText(contact.replace("E: ", ""));
                emailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", contact.replace("E: ", ""), null));

                        startActivity(Intent.createChooser(emailIntent, mActivity.getResources().getString(R.string.email_app_choose)));
                    }
                });
                emailButton.setVisibility(View.VISIBLE);
                break;
            }
        }

        ActionButton wayButton = view.findViewById(R.id.wayButton);
        wayButton.setBackgroundColor(Color.parseColor("#989898"));
        wayButton.setTextColor(Color.WHITE);
        wayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a maps URL with the raw latitude and longitude strings as the destination
                // and leaves it to the system to choose an app that handles it.
                String url = String.format("http://maps.google.com/maps?daddr=%s,%s", mShop.getLatitude(), mShop.getLongitude());
                Intent goToShop = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(goToShop);
            }
        });
    }

    private View.OnClickListener mapButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore clicks that come within a second of the previous one
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                clickMapButton();
            }
        };
    }

    private void clickMapButton() {
        // The pop is inclusive with a null name, so the whole child back stack of the active base
        // fragment is cleared, including this detail screen, before zooming. The cast requires the
        // active base fragment to be a LocationFragment.
        mActivity.getmActiveBaseFragment().getChildFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ((LocationFragment) mActivity.getmActiveBaseFragment()).zoomToShop(mShop);
    }

    private View.OnClickListener createOnClickListener(final String phone) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore clicks that come within a second of the previous one
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());

                int permissionCheck = ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.CALL_PHONE);

                // Without CALL_PHONE, this tap only requests the permission (request code 11); no
                // call is started in this handler, so the user must tap again after granting it.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.CALL_PHONE},
                            11);
                } else {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                }
            }
        };
    }

    private String getStringForRes(int stringId){
        return getResources().getString(stringId);
    }
}
