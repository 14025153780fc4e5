package com.veldavia.checkersonline;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The player on this device: a guest until logged in. The server gives a guest its id; login
 * gives the account's id, name and rating.
 */
public class User {
    private static final int DEFAULT_RATING = 1500;

    private final String guestName;
    private int id;
    private String name;
    private int rating;
    private boolean auth;

    public User(String guestName) {
        this.guestName = guestName;
        clearUserInfo();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public boolean isAuth() {
        return auth;
    }

    public int getRating() {
        return rating;
    }

    /**
     * Reads the login_success payload, for example {"id":5,"name":"ann","rating":1510}.
     */
    public void setUserInfo(String userInfo) {
        try {
            JSONObject json = new JSONObject(userInfo);
            id = json.getInt("id");
            name = json.getString("name");
            rating = json.optInt("rating", DEFAULT_RATING);
            auth = true;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the ratings payload, one rating per kind and time class, for example
     * {"1_0":1500,"1_1":1520,...}; the user's rating is the best of them.
     */
    public void setRatings(String ratings) {
        try {
            JSONObject json = new JSONObject(ratings);
            Iterator<String> keys = json.keys();
            int best = 0;
            while (keys.hasNext()) {
                best = Math.max(best, json.getInt(keys.next()));
            }
            if (best > 0) rating = best;
        } catch (Exception e) {
        }
    }

    public void clearUserInfo() {
        id = 0;
        name = guestName;
        rating = DEFAULT_RATING;
        auth = false;
    }
}
