/*
 * Builds the contact screen: a title and two buttons. One button opens an email app chooser
 * addressed to the support address from resources, and the other calls the support number. Calling
 * needs the CALL_PHONE runtime permission, so a tap without it only requests the permission, and a
 * later tap after it is granted places the call.
 */
package com.jalrato.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class HelpFragment extends ProteiniFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        setup(view);

        return view;
    }

    private void setup(View view) {
        setTitle(view, getResources().getString(R.string.contact_text));

        ActionButton emailButton = view.findViewById(R.id.emailButton);
        // The email button text is set to 50 sp and the phone button below to 20 sp. Scaled pixels
        // follow the user's font-size setting.
        emailButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", getResources().getString(R.string.support_email), null));
                startActivity(Intent.createChooser(intent,
                        mActivity.getResources().getString(R.string.email_app_choose)));
            }
        });

        ActionButton phoneButton = view.findViewById(R.id.phoneButton);
        phoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps within 1000 ms of the last accepted tap are dropped, using the
                // getLastClickTime and setLastClickTime pair.
                if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                    return;
                }
                setLastClickTime(SystemClock.elapsedRealtime());
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Request code 11 identifies this request in the activity's permission result
                    // callback. No call is placed on this tap.
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.CALL_PHONE}, 11);
                } else {
                    // ACTION_CALL dials without asking the user, which is why the permission check
                    // above must pass first.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" +
                            getResources().getString(R.string.support_phone_calling)));
                    startActivity(callIntent);
                }
            }
        });
    }
}
