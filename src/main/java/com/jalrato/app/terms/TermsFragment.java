/*
 * Builds the terms screen from the text that Terms has already loaded. For each JSON object in the
 * shared array, it adds a title TextView and a content TextView to the layout. The content passes
 * through a chain of string replacements that turns HTML entities and CR/LF runs into plain text.
 * The array is read once, at view creation, so text that arrives later is not shown until the view
 * is created again. A JSONException stops any further entries from being added.
 */
package com.jalrato.app.terms;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrato.app.ProteiniFragment;
import com.jalrato.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TermsFragment extends ProteiniFragment {

    public TermsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View v = inflater.inflate(R.layout.fragment_terms, container, false);

        setup(v);

        return v;
    }

    private void setup(View v) {
        setTitle(v, getResources().getString(R.string.t_and_c));

        // Takes whatever array Terms holds now; if loadTerms has not finished or has failed, the
        // array is empty and the loop adds nothing.
        JSONArray textArray = Terms.getInstance().getTextArray();
        System.out.println("TUKAAAAJ");
        System.out.println(textArray.toString());

        LinearLayout linearLayout = v.findViewById(R.id.textLayout);
        try {
            // Each entry yields a title view followed by a content view, so the layout ends up
            // with pairs in array order.
            for (int i=0; i<textArray.length(); i++) {
                // A non-object element throws JSONException, which ends the loop, while pairs
                // added earlier stay on screen.
                JSONObject object = textArray.getJSONObject(i);

                TextView title = new TextView(mActivity);
                title.setTextColor(Color.BLACK);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                TextView content = new TextView(mActivity);
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                content.setTextColor(Color.BLACK);

                // Both views are filled before either is added, so a missing title or content key
                // leaves out the whole pair rather than half of it.
                title.setText(object.getString("title"));
                // Bottom padding is in pixels, not sp, and separates the title from its content.
                title.setPadding(0,0,0,10);
                // In the chain below, the long CR/LF and &nbsp; runs must be replaced before the
                // single \r, \n and &nbsp; rules, or those rules would break the runs up first.
                // The double-space rule runs only once, so four spaces become two, not one.
                System.out.println(object);
                // Collapse leftover HTML entities and line breaks into plain text
                content.setText(object.getString("content")
                        .replace("&scaron;", "š")
                        .replace("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\n", "")
                        .replace("\r\n\r\n\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n\r\n\r\n", " ")
                        .replace("\r\n\r\n\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n\r\n\r\n", " ")
                        .replace("\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n\r\n\r\n", " ")
                        .replace("\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n\r\n\r\n\r\n", " ")
                        .replace("\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n\r\n&nbsp;\r\n&nbsp;\r\n\r\n\r\n", " ")
                        .replace("\r\n&nbsp;\r\n&nbsp;\r\n\r\n&nbsp;\r\n\r\n&nbsp;\r\n\r\n\r\n", " ")
                        .replace("\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n\r\n\r\n\r\n\r\n", " ")
                        .replace("\r\n\r\n\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n\r\n\r\n", " ")
                        .replace("\r\n&nbsp;\r\n\r\n&nbsp;\r\n&nbsp;\r\n\r\n&nbsp;\r\n\r\n\r\n", " ")
                        .replace("\r\n&nbsp;\r\n\r\n&nbsp;\r\n&nbsp;\r\n&nbsp;\r\n\r\n\r\n", " ")
                        .replace("\r\n&nbsp;\r\n\r\n&nbsp;\r\n&nbsp;\r\n", "")
                        .replace("\r\n&nbsp;&nbsp;&nbsp;", " ")
                        .replace("\r\n\r\n\r\n\r\n&nbsp;\r\n\r\n\r\n\r\n", " ")
                        .replace("\r\n\r\n&nbsp;\r\n\r\n\r\n&nbsp;\r\n\r\n\r\n", " ")
                        .replace("\r\n\r\n&nbsp;\r\n\r\n&nbsp;\r\n\r\n\r\n\r\n", " ")
                        .replace("&nbsp;\r\n\r\n\r\n\r\n", " ")
                        .replace("EUR\r\n\r\n\r\n", " EUR ")
                        .replace("\r", " ")
                        .replace("\n", " ")
                        .replace("&nbsp;", " ")
                        .replace("&Scaron;", "Š")
                        .replace("&egrave;", "è")
                        .replace("&Egrave;", "è".toUpperCase())
                        .replace("&agrave;", "à")
                        .replace("&Agrave;", "à".toUpperCase())
                        .replace("&ograve;", "ò")
                        .replace("&Ograve;", "ò".toUpperCase())
                        .replace("&ugrave;", "ù")
                        .replace("&Ugrave;", "ù".toUpperCase())
                        .replace("&igrave;", "ì")
                        .replace("&Igrave;", "ì".toUpperCase())
                        .replace("&rsquo;", "’")
                        .replace("  ", " ")
                        .replace("\u2028", "")
                        .replace(" ", " "));
                // Fifteen pixels of bottom padding separate this entry from the next title.
                content.setPadding(0,0,0,15);

                // Views are appended after any children already in the text layout.
                linearLayout.addView(title);
                linearLayout.addView(content);
            }
        } catch (JSONException e) {}
    }

}
