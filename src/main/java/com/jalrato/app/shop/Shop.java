/*
 * Holds one reseller location read from a backend JSON object, turning its HTML-formatted text
 * fields into plain lines and working out whether it is open right now. The constructor reads the
 * fields in a fixed order. If a key is missing, the JSONException is printed and every field after
 * it stays null. The open state is computed last, from the parsed hours and the current device
 * time. distance is not read from JSON and stays null until setDistance is called.
 */
package com.jalrato.app.shop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Shop {


    private static final String TAG = Shop.class.getName();

    private String name;
    private String[] address;
    private Type type;
    private String distance;
    private String email;
    private String[] contact;
    private String phone;
    private String latitude;
    private String longitude;
    private String googlePlaceId;
    private String imageUrl;
    private ArrayList<String> workingTime;
    private String openHours;
    private String closeHours;
    private boolean open;



    public Shop(JSONObject json){
        try {
            String resellerType = json.getString("reseller_type_id");
            // byTypeString returns null for any id other than "2" or "3", so getType can return
            // null.
            type = Type.byTypeString(resellerType);

            name = json.getString("title");

            // Splits on "<br />\r\n", "<br /> \r\n" or a bare CRLF, then removes leftover break
            // and bold tags from each piece; e.g. "Main 1<br />\r\n<b>City</b>" becomes ["Main 1",
            // "City"].
            address = json.getString("address").split("<br />\r\n|\\<br /> \r\n|\\r\n");
            for (int k = 0; k < address.length; k++) {
                address[k] = address[k].replace("<br />","").replace("</br>","").replace("<b>","").replace("</b>","");
            }

            email = json.getString("email");

            contact = json.getString("contact").split("<br />\r\n|\\<br /> \r\n|\\r\n");
            for (int l = 0; l < contact.length; l++) {
                contact[l] = contact[l].replace("<br />","").replace("</br>","").replace("<b>","").replace("</b>","");
            }

            phone = json.getString("phone");
            latitude = json.getString("latitude");
            longitude = json.getString("longitude");
            googlePlaceId = json.getString("google_place_id");
            imageUrl = json.getString("default_image_url");

            String[] workingTimeLines = json.getString("working_time").split("<br />\r\n|\\<br /> \r\n|\\r\n");

            workingTime = new ArrayList<String>();
            for (int j = 0; j < workingTimeLines.length; j++) {
                // Only lines containing a colon are kept as hours, e.g. "Mon\/Fri: 8-20" becomes
                // "Mon-Fri: 8-20"; lines without a colon are dropped.
                if (workingTimeLines[j].contains(":")) {
                    workingTime.add(workingTimeLines[j].replace("\\/", "-").replace("<br />","").replace("</br>","").replace("<b>","").replace("</b>",""));
                }
            }
            
            openHours = json.getString("hour_open");
            closeHours = json.getString("hour_close");
            // If the hour strings do not parse, the error is printed and open keeps its default
            // false.
            try {
                checkOpenTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }



    }

    public Type getType(){
        return this.type;
    }

    public String getName(){
        return this.name;
    }

    public String[] getAddress(){
        return this.address;
    }

    public String getDistance(){
        return this.distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getEmail() { return this.email; }

    public String getPhone() {
        return this.phone;
    }

    public String getLatitude() { return this.latitude; }

    public String getLongitude() { return this.longitude; }

    public String getGooglePlaceId() { return this.googlePlaceId; }

    public String[] getContact() { return this.contact; }

    public ArrayList<String> getWorkingTime() { return this.workingTime; }

    public String getImageUrl() {
        if (!imageUrl.contains("https://")) {
            this.imageUrl = imageUrl.replace("https:/", "https://");
        }
        return this.imageUrl;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Parsing "HH:mm:ss" yields a date in 1970. set(year, month, day) then moves it to today while
     * keeping the parsed time of day, so only times are compared. Example: open "08:00:00", close
     * "20:00:00", now 14:30 gives true. At exactly 08:00:00, after() is false, so the shop reads
     * as closed. If the close time is earlier than the open time, no moment is between them and
     * the result is always false.
     */
    private void checkOpenTime() throws ParseException {

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH); // Note: zero based!
        int day = calendar.get(Calendar.DAY_OF_MONTH);



        Date timeOpen = new SimpleDateFormat("HH:mm:ss").parse(openHours);
        Calendar calendarOpen = Calendar.getInstance();
        calendarOpen.setTime(timeOpen);
        calendarOpen.add(Calendar.DATE, 1);
        calendarOpen.set(year, month, day);

        Date timeClose = new SimpleDateFormat("HH:mm:ss").parse(closeHours);
        Calendar calendarClose = Calendar.getInstance();
        calendarClose.setTime(timeClose);
        calendarClose.add(Calendar.DATE, 1);
        calendarClose.set(year, month, day);

        Date now = calendar.getTime();
        if (now.after(calendarOpen.getTime()) && now.before(calendarClose.getTime())) {
            //checks whether the current time is between the opening and the closing time
            open = true;
        } else {
            open = false;
        }
    }

    public enum Type {
        Shop("2"), Gym("3");
        String typeString;

        Type(String string) {
            typeString = string;
        }

        /**
         * Linear search over the constants; an unknown or null id gives null.
         */
        static Type byTypeString(String type){
            for (Type t: Type.values()) {
                if (t.typeString.equals(type)) {
                    return t;
                }
            }
            return null;
        }
    }
}
