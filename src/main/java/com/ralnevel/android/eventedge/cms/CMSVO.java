/*
 * Plain holder that CMSDAO.toVO fills from one cms_sections row; its getters and setters carry no
 * logic or checks.
 */
package com.ralnevel.android.eventedge.cms;

/**
 * One CMS section (table cms_sections). The description holds JSON text with the keys
 * description, web_link and location_address; the type id is the section_type column.
 */
public class CMSVO {

    /**
     * Negative ids mark local entries whose image_url names a bundled drawable.
     */
    private int about_section_id;
    private String about_title;
    /**
     * After CMSDAO.toVO this is never empty: a missing description becomes "{}".
     */
    private String description;
    /**
     * 0 when the section_type column is NULL.
     */
    private int about_type_id;
    /**
     * Bundled drawable id for local entries (negative section ids), 0 when none.
     */
    private int icon_image;
    /**
     * A drawable name for local entries, otherwise the stored URL; "" when the column is NULL.
     */
    private String image_url;

    public int getAbout_section_id() {
        return about_section_id;
    }

    public void setAbout_section_id(int about_section_id) {
        this.about_section_id = about_section_id;
    }

    public String getAbout_title() {
        return about_title;
    }

    public void setAbout_title(String about_title) {
        this.about_title = about_title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAbout_type_id() {
        return about_type_id;
    }

    public void setAbout_type_id(int about_type_id) {
        this.about_type_id = about_type_id;
    }

    public int getIcon_image() {
        return icon_image;
    }

    public void setIcon_image(int icon_image) {
        this.icon_image = icon_image;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
}
