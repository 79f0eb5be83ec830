package com.ralnevel.android.eventedge.cityguide;

import android.location.Location;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Issue 11: the rules of a place record. */
@RunWith(RobolectricTestRunner.class)
public class LocationVOTest {

    @After
    public void noLocation() {
        CityGuideActivity.currentLocation = null;
    }

    private static int stars(double rating) {
        LocationVO place = new LocationVO();
        place.setRatings(rating);
        return place.getRatingDrawableId();
    }

    @Test
    public void ratingPicksTheStarsOfItsWholeOrHalfStep() {
        assertEquals(R.drawable.stars_regular_1, stars(1));
        assertEquals(R.drawable.stars_regular_1_half, stars(1.5));
        assertEquals(R.drawable.stars_regular_2, stars(2));
        assertEquals(R.drawable.stars_regular_2_half, stars(2.5));
        assertEquals(R.drawable.stars_regular_3, stars(3));
        assertEquals(R.drawable.stars_regular_3_half, stars(3.5));
        assertEquals(R.drawable.stars_regular_4, stars(4));
        assertEquals(R.drawable.stars_regular_4_half, stars(4.5));
        assertEquals(R.drawable.stars_regular_5, stars(5));
        // none, below one, off the half steps or above five: no stars
        for (double rating : new double[]{-1, 0, 0.5, 3.7, 5.5}) {
            assertEquals("rating " + rating, R.drawable.stars_regular_0, stars(rating));
        }
    }

    @Test
    public void categoriesJoinWithCommasAndDistanceNeedsALocation() {
        LocationVO place = new LocationVO();
        assertNull(place.getCategories());
        place.setCategories(new ArrayList<>());
        assertEquals("", place.getCategories());
        place.setCategories(new ArrayList<>(Arrays.asList("Bars", "Cocktail Bars", "Pubs [UK]")));
        assertEquals("Bars, Cocktail Bars, Pubs UK", place.getCategories());

        place.setLatitude(40.7590);
        place.setLongitude(-73.9845);
        assertEquals(-1, place.getDistance(), 0);
        Location here = new Location("test");
        here.setLatitude(40.7580);
        here.setLongitude(-73.9855);
        CityGuideActivity.currentLocation = here;
        // 139 m
        assertEquals(0.0864, place.getDistance(), 0.001);
    }
}
