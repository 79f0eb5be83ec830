package com.ralnevel.android.eventedge.dashboard;

/**
 * One module of the event's dashboard (a row of event_home_page).
 */
public class ModuleVO {

    private int fk_feature_id;
    private int main_feature_id;
    private String listing_menu_title;
    private String empty_text;
    private boolean has_sharing;
    private boolean is_private;
    private int sort_order;

    public int getFk_feature_id() {
        return fk_feature_id;
    }

    public void setFk_feature_id(int fk_feature_id) {
        this.fk_feature_id = fk_feature_id;
    }

    public int getMain_feature_id() {
        return main_feature_id;
    }

    public void setMain_feature_id(int main_feature_id) {
        this.main_feature_id = main_feature_id;
    }

    public String getListing_menu_title() {
        return listing_menu_title;
    }

    public void setListing_menu_title(String listing_menu_title) {
        this.listing_menu_title = listing_menu_title;
    }

    public String getEmpty_text() {
        return empty_text;
    }

    public void setEmpty_text(String empty_text) {
        this.empty_text = empty_text;
    }

    public boolean isHas_sharing() {
        return has_sharing;
    }

    public void setHas_sharing(boolean has_sharing) {
        this.has_sharing = has_sharing;
    }

    public boolean isIs_private() {
        return is_private;
    }

    public void setIs_private(boolean is_private) {
        this.is_private = is_private;
    }

    public int getSort_order() {
        return sort_order;
    }

    public void setSort_order(int sort_order) {
        this.sort_order = sort_order;
    }

    @Override
    public String toString() {
        return listing_menu_title;
    }
}
