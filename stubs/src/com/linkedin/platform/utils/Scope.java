/*
 * Stand-in for com.linkedin.platform.utils.Scope (LinkedIn mobile SDK, a sign-in service, not
 * served). Written for this project from its callers: the permissions a sign-in asks for. The
 * local sign-in grants every one, so they are not kept.
 */
package com.linkedin.platform.utils;

public class Scope {

    public static final LIPermission R_BASICPROFILE = new LIPermission("r_basicprofile");
    public static final LIPermission R_EMAILADDRESS = new LIPermission("r_emailaddress");
    public static final LIPermission W_SHARE = new LIPermission("w_share");

    private Scope() {
    }

    public static Scope build(LIPermission... permissions) {
        // The permissions are dropped here; the SDK's Scope keeps them for the sign-in request.
        return new Scope();
    }

    public static class LIPermission {
        public LIPermission(String name) {
        }
    }
}
