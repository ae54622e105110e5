// Stand-in for the Facebook SDK 3.x, whose sign-in servers cannot be reached here: only the members
// this app calls. It signs in one local account, set by the system properties
// couplete.facebook.id and couplete.facebook.email (and couplete.facebook.gender).
package com.facebook.model;

/**
 * A Facebook user.
 */
public interface GraphUser {

    String getId();

    /**
     * The named property ("id", "email", "gender"), or null when the user has none.
     */
    Object getProperty(String propertyName);
}
