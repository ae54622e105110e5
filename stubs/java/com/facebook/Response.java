// Stand-in for the Facebook SDK 3.x, whose sign-in servers cannot be reached here: only the members
// this app calls. It signs in one local account, set by the system properties
// couplete.facebook.id and couplete.facebook.email (and couplete.facebook.gender).
package com.facebook;

/**
 * The answer to a Request; the data is given to the request's callback.
 */
public class Response {

    Response() {
    }
}
