/*
 * ConstraintLayout that fills its profile image, name and points rows from a User when setUserData
 * is called. The constructors only pass through to the layout, so the child views with the
 * looked-up ids must already be inflated before that call.
 */
package com.jalrato.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.jalrato.app.bebasobjects.BebasAutoResizeTextView;
import com.jalrato.app.bebasobjects.BebasTextView;

import java.util.HashMap;

public class ProfileBar extends ConstraintLayout {

    public ProfileBar(Context context) {
        super(context);
    }

    public ProfileBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ProfileBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUserData(User user, int textColor) {

        HashMap<String, Object> data = user.getPersonalData();

        ImageView imageView = findViewById(R.id.profileImage);

        if (user.getProfilePicture() != null) {
            Utils.makeCircleImage(getResources(), imageView, user.getProfilePicture());
        } else {
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.profile_bg, null));
        }

        BebasAutoResizeTextView nameTextView = findViewById(R.id.nameTextView);
        nameTextView.setTextColor(textColor);
        // String concatenation turns a missing name part into the text "null".
        nameTextView.setText(data.get("firstName") + " " + data.get("lastName"));

        BebasTextView pointsTextView = findViewById(R.id.pointsTextView);
        // Copies the name colour, which is textColor.
        pointsTextView.setTextColor(nameTextView.getCurrentTextColor());

        // Without a memberType, the points text is left as it was.
        if (data.get("memberType") != null) {

            // equals compares the stored object with a String, so only the string values "0" or
            // "1" pick the points-balance label. An Integer 0, or any other value, gets the
            // member-status label.
            if (data.get("memberType").equals("0") || data.get("memberType").equals("1")) {

                String points;
                // A missing value or the text "null" is shown as 0.
                if (data.get("points") == null || data.get("points").toString().equals("null")) {
                    points = "0";
                } else {
                    points = data.get("points").toString();
                }

                pointsTextView.setText(getResources().getString(R.string.your_points_balance) + " " + points);
            } else {

                String points;
                if (data.get("points") == null || data.get("points").toString().equals("null")) {
                    points = "0";
                } else {
                    points = data.get("points").toString();
                }

                pointsTextView.setText(getResources().getString(R.string.member_status) + " " + points);
            }
        }
    }
}
