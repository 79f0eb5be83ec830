package com.ralnevel.android.eventedge.socialstream;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static request builders for the social stream. Each call starts from the base request object
 * given by AccountsAPI, adds its own fields and posts it to one named webservice action.
 */
public class SocialStreamAPI {

    /**
     * Get Social Feed.
     *
     * @param after      next feed timestamp
     * @param before     previous feed timestamp
     * @param type       favorite, announcement
     * @param searchText search from the search box
     * @param userId     to get only selected userId's feed else null
     * @return response in {@link JSONObject}.
     */
    static JSONObject getSocialFeed(String after, String before, String type, String searchText, String userId, String topicID, String groupType) {

        JSONObject reqObj = AccountsAPI.getEERequestJSONObject();

        try {
            // Only one paging cursor is ever sent. If both are given, "before" wins and "after" is
            // dropped.
            if (!TextUtils.isEmpty(before)) {
                reqObj.put("before", before);
            } else if (!TextUtils.isEmpty(after)) {
                reqObj.put("after", after);
            }
            // A search spans all types, so the type filter is left out whenever search text is
            // present.
            if (!TextUtils.isEmpty(type) && TextUtils.isEmpty(searchText)) {
                reqObj.put("type", type);
            }
            if (!TextUtils.isEmpty(topicID)) {
                reqObj.put("row_id", topicID);
            }
            if (!TextUtils.isEmpty(groupType)) {
                reqObj.put("group_type", groupType);
            }
            if (!TextUtils.isEmpty(userId)) {
                reqObj.put("usr_id", userId);
            }

            if (!TextUtils.isEmpty(searchText)) {
                reqObj.put("q", searchText);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A failure while filling fields is only logged. The request is still sent with whatever
        // fields were set before the failure.
        return AccountsAPI.getResponseFromWebservice("getSocialFeeds", reqObj);
    }


    /**
     * Get feed detail.
     *
     * @param feedId       selected feed id
     * @param parentFeedId parent feed id
     * @return response in {@link JSONObject}.
     */
    public static JSONObject getFeedDetail(String feedId, String parentFeedId, String after, String before) {

        JSONObject reqObj = AccountsAPI.getEERequestJSONObject();
        try {
            reqObj.put("feed_id", feedId).put("p_id", parentFeedId);
            if (!TextUtils.isEmpty(before)) {
                reqObj.put("before", before);
            } else if (!TextUtils.isEmpty(after)) {
                reqObj.put("after", after);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("getFeedDetail", reqObj);
    }

    /**
     * Add, reply to, edit or delete a Social Feed.
     *
     * @param action   add, reply, edit or delete
     * @param text     message string
     * @param parentId parent id for a reply, feed id for edit and delete
     * @param img      base64 string of image to be set in the request,set empty in case to remove image
     * @return response in {@link JSONObject}.
     */
    public static JSONObject manageFeed(Constants.FeedAction action, String text, int parentId, String img, String topicID, String groupType) {

        JSONObject reqObj = AccountsAPI.getEERequestJSONObject();
        try {
            if (action == Constants.FeedAction.ADD) {
                // A top-level post is sent with parent 0 as a number, while a reply sends its
                // parent id as a string.
                reqObj.put("a", "a").put("feed", text).put("p_id", 0);
            } else if (action == Constants.FeedAction.REPLY) {
                reqObj.put("a", "a").put("feed", text).put("p_id", String.valueOf(parentId));
            } else if (action == Constants.FeedAction.EDIT) {
                // For EDIT and DELETE, the parentId argument carries the feed's own id and is sent
                // under "id".
                reqObj.put("a", "e").put("feed", text).put("id", String.valueOf(parentId));
            } else if (action == Constants.FeedAction.DELETE) {
                reqObj.put("a", "d").put("id", String.valueOf(parentId));
            }
            // For EDIT an empty string is still sent as "media" so the image gets removed. For
            // every other action an empty image is left out. A null image is never sent.
            if (action == Constants.FeedAction.EDIT && img != null) {
                reqObj.put("media", img);
            } else if (!TextUtils.isEmpty(img)) {
                reqObj.put("media", img);
            }
            if (!TextUtils.isEmpty(topicID)) {
                reqObj.put("row_id", topicID);
            }
            if (!TextUtils.isEmpty(groupType)) {
                reqObj.put("group_type", groupType);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("manageFeed", reqObj);
    }

    /**
     * Same request as the overload above, but edit and delete take feedId while reply takes
     * parentId. Any other action, such as Detail, sends no "a" field.
     */
    public static JSONObject manageFeed(SocialStreamAdapter.Action action, String text, int feedId, int parentId, String img, String topicID, String groupType) {

        JSONObject reqObj = AccountsAPI.getEERequestJSONObject();
        try {
            if (action == SocialStreamAdapter.Action.New) {
                reqObj.put("a", "a").put("feed", text).put("p_id", 0);
            } else if (action == SocialStreamAdapter.Action.Reply) {
                reqObj.put("a", "a").put("feed", text).put("p_id", String.valueOf(parentId));
            } else if (action == SocialStreamAdapter.Action.Edit) {
                reqObj.put("a", "e").put("feed", text).put("id", String.valueOf(feedId));
            } else if (action == SocialStreamAdapter.Action.Delete) {
                reqObj.put("a", "d").put("id", String.valueOf(feedId));
            }
            if (action == SocialStreamAdapter.Action.Edit && img != null) {
                reqObj.put("media", img);
            } else if (!TextUtils.isEmpty(img)) {
                reqObj.put("media", img);
            }
            if (!TextUtils.isEmpty(topicID)) {
                reqObj.put("row_id", topicID);
            }
            if (!TextUtils.isEmpty(groupType)) {
                reqObj.put("group_type", groupType);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("manageFeed", reqObj);
    }

    /**
     * Upload the media for the feed id.
     *
     * @param image  base64 string of image.
     * @param feedId feed id which changes media
     * @return response in {@link JSONObject}.
     */
    public static JSONObject uploadMedia(String image, int feedId) {

        JSONObject reqObj = AccountsAPI.getEERequestJSONObject();
        try {
            reqObj.put("img", image).put("id", String.valueOf(feedId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("uploadFeedMedia", reqObj);
    }

    /**
     * Mark Favorite or report.
     *
     * @param flag   flag value sent with the action
     * @param feedId selected feed id
     * @param action favorite, report
     * @return response in {@link JSONObject}.
     */
    public static JSONObject markFavoriteOrReport(int flag, int feedId, String action) {

        JSONObject reqObj = AccountsAPI.getEERequestJSONObject();
        try {
            // Flag and id are sent as strings, and the action string goes out unchanged as "a".
            reqObj.put("a", action).put("flag", "" + flag).put("id", "" + feedId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("actionFeed", reqObj);
    }

    public static JSONObject getInitialFeeds(String feedType, String searchText, SocialStreamFragment.SocialTab socialTab, String groupType, String topicId) {
        // No cursor is sent, so the server's latest page is returned.
        return getSocialFeed(null, null, feedType, searchText, null, topicId, groupType);
    }


    public static JSONObject getNextFeeds(String feedType, String searchText, String after, SocialStreamFragment.SocialTab socialTab, String groupType, String topicId) {
        // The value passed as after is sent under the "before" key, which asks for entries older
        // than it.
        return getSocialFeed(null, after, feedType, searchText, null, topicId, groupType);
    }

    public static JSONObject getNewFeeds(String feedType, String searchText, String topFeedTimestamp, SocialStreamFragment.SocialTab socialTab, String groupType, String topicId) {
        // The top timestamp is sent under "after", which asks for entries newer than the newest
        // one shown.
        return getSocialFeed(topFeedTimestamp, null, feedType, searchText, null, topicId, groupType);
    }

    /**
     * Sends the same request as a DELETE through manageFeed, without row_id or group_type.
     */
    public static JSONObject deleteFeed(int feedId) {
        JSONObject reqObj = AccountsAPI.getEERequestJSONObject();
        try {
            reqObj.put("a", "d").put("id", String.valueOf(feedId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("manageFeed", reqObj);
    }
}
