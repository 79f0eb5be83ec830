/*
 * Holds one dashboard module's feature id and menu title as read by DashBoardDAO.
 */
package com.ralnevel.android.eventedge.dashboard;

/**
 * One module of the event's dashboard (a row of event_home_page).
 */
public class ModuleVO {

    private int fk_feature_id;
    private String listing_menu_title;

    public int getFk_feature_id() {
        return fk_feature_id;
    }

    public void setFk_feature_id(int fk_feature_id) {
        this.fk_feature_id = fk_feature_id;
    }

    public void setListing_menu_title(String listing_menu_title) {
        this.listing_menu_title = listing_menu_title;
    }

    /**
     * The grid's ArrayAdapter uses this as the cell text, so a cell shows the menu title.
     */
    @Override
    public String toString() {
        return listing_menu_title;
    }
}
