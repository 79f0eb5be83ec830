/*
 * Holds one city guide place as a serializable value object: plain getters and setters store the
 * listing details, while a few accessors work out their values when read. Setting the rating also
 * picks the matching star drawable, so ratings and ratingDrawableId stay in step as long as only
 * setRatings is used. Distance is computed on each call against the shared static
 * CityGuideActivity.currentLocation, so the result changes whenever that field changes.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.location.Location;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;

import java.io.Serializable;
import java.util.ArrayList;

class LocationVO implements Serializable {
    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String address;
    private String phone;
    private String pageURL;
    private String snippetText;
    private String photoURL;
    private String largeRatingsURL;
    private double latitude;
    private double longitude;
    private double ratings;
    /**
     * Stored as a list; getCategories flattens it into one comma-separated string.
     */
    private ArrayList<String> categories;
    /**
     * Starts at -1 rather than 0, so an unset count reads differently from a count of zero.
     */
    private int reviewCount = -1;
    private String tagline;
    private String citystate;
    private boolean isInYelp;
    /**
     * Set by setRatings from the rating value, but its public setter can also overwrite it
     * directly.
     */
    private int ratingDrawableId;

    public int getRatingDrawableId() {
        return ratingDrawableId;
    }

    public void setRatingDrawableId(int ratingDrawableId) {
        this.ratingDrawableId = ratingDrawableId;
    }

    String getTagline() {
        return tagline;
    }

    void setTagline(String tagline) {
        this.tagline = tagline;
    }

    String getCitystate() {
        return citystate;
    }

    void setCitystate(String citystate) {
        this.citystate = citystate;
    }

    boolean isInYelp() {
        return isInYelp;
    }

    void setInYelp(boolean isInYelp) {
        this.isInYelp = isInYelp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        // Adds the tel: scheme on every read, so the field itself holds only the bare number.
        return "tel:" + phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    String getPageURL() {
        return pageURL;
    }

    void setPageURL(String pageURL) {
        this.pageURL = pageURL;
    }

    String getSnippetText() {
        return snippetText;
    }

    void setSnippetText(String snippetText) {
        this.snippetText = snippetText;
    }

    String getPhotoURL() {
        return photoURL;
    }

    void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    String getLargeRatingsURL() {
        return largeRatingsURL;
    }

    void setLargeRatingsURL(String ratingsURL) {
        this.largeRatingsURL = ratingsURL;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    double getRatings() {
        return ratings;
    }

    void setRatings(double ratings) {
        this.ratings = ratings;

        // Works out the star drawable again on every rating change; e.g. setRatings(3.5) stores
        // 3.5 and selects the three-and-a-half-star drawable.
        setRatingDrawableId(getRatingDrawable(ratings));
    }

    double getDistance() {
        // A temporary Location, with the place name as its provider string, built only so
        // distanceTo can be called.
        Location locB = new Location(name);
        locB.setLatitude(latitude);
        locB.setLongitude(longitude);

        // distance in miles from the current location, or -1 when it is unknown
        if (CityGuideActivity.currentLocation != null) {
            // distanceTo returns meters, and the factor scales them; e.g. 1000 meters gives about
            // 0.62.
            return (CityGuideActivity.currentLocation.distanceTo(locB) * 0.000621371192237334);
        } else {
            return -1;
        }
    }

    String getCategories() {
        // ArrayList.toString gives "[a, b]", and removing the brackets leaves "a, b"; every
        // bracket is removed, including any inside a category name, and null is returned when no
        // list is set.
        return categories == null ? null : categories.toString().replace("[", "").replace("]", "");
    }

    void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    int getReviewCount() {
        return reviewCount;
    }

    void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    /**
     * Only exact half steps from 1 to 5 get their own star image; zero, negatives and any other
     * value, such as 3.7 or 6, keep the zero-star default. Exact == comparison works here because
     * half steps are exactly representable as doubles.
     */
    private int getRatingDrawable(double rating) {
        int drawableId = R.drawable.stars_regular_0;
        if (rating <= 0) {
            drawableId = R.drawable.stars_regular_0;
        } else if (rating == 1) {
            drawableId = R.drawable.stars_regular_1;
        } else if (rating == 1.5) {
            drawableId = R.drawable.stars_regular_1_half;
        } else if (rating == 2) {
            drawableId = R.drawable.stars_regular_2;
        } else if (rating == 2.5) {
            drawableId = R.drawable.stars_regular_2_half;
        } else if (rating == 3) {
            drawableId = R.drawable.stars_regular_3;
        } else if (rating == 3.5) {
            drawableId = R.drawable.stars_regular_3_half;
        } else if (rating == 4) {
            drawableId = R.drawable.stars_regular_4;
        } else if (rating == 4.5) {
            drawableId = R.drawable.stars_regular_4_half;
        } else if (rating == 5) {
            drawableId = R.drawable.stars_regular_5;
        }
        return drawableId;
    }
}
