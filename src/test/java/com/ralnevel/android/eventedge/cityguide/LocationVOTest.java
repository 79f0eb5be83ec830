/*
 * Checks two values LocationVO derives from its setters: the star drawable picked for a numeric
 * rating, and the categories list joined into one string. Both tests reuse a single LocationVO and
 * read the derived getter right after each setter. Each assertion therefore depends only on the
 * latest value set.
 */
package com.ralnevel.android.eventedge.cityguide;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** Issue 11: the rules of a place record. */
@RunWith(RobolectricTestRunner.class)
public class LocationVOTest {

    @Test
    public void ratingPicksTheStarsOfItsWholeOrHalfStep() {
        // The first nine ratings match, by index, the nine drawables in stars. Indexes 9 to 13
        // fall past stars.length, so they expect stars_regular_0. For example, -1 is below one,
        // 3.7 at index 12 lies between half steps, and 5.5 is above five.
        double[] ratings = {1, 1.5, 2, 2.5, 3, 3.5, 4, 4.5, 5, -1, 0, 0.5, 3.7, 5.5};
        int[] stars = {R.drawable.stars_regular_1, R.drawable.stars_regular_1_half, R.drawable.stars_regular_2,
                R.drawable.stars_regular_2_half, R.drawable.stars_regular_3, R.drawable.stars_regular_3_half,
                R.drawable.stars_regular_4, R.drawable.stars_regular_4_half, R.drawable.stars_regular_5};
        LocationVO place = new LocationVO();
        for (int i = 0; i < ratings.length; i++) {
            place.setRatings(ratings[i]);
            // none, below one, off the half steps or above five: no stars
            assertEquals("rating " + ratings[i], i < stars.length ? stars[i] : R.drawable.stars_regular_0, place.getRatingDrawableId());
        }
    }

    @Test
    public void categoriesJoinWithCommasWithoutBrackets() {
        LocationVO place = new LocationVO();
        // Before any setCategories call the getter returns null rather than an empty string, so
        // callers must handle both cases.
        assertNull(place.getCategories());
        place.setCategories(new ArrayList<>());
        // An empty list gives the empty string, not null.
        assertEquals("", place.getCategories());
        // The brackets inside "Pubs [UK]" are dropped from the item, and the items are joined with
        // a comma and a space, giving "Pubs UK" as the last part.
        place.setCategories(new ArrayList<>(List.of("Bars", "Cocktail Bars", "Pubs [UK]")));
        assertEquals("Bars, Cocktail Bars, Pubs UK", place.getCategories());

    }
}
