/*
 * Plain holder for an error's numeric code, type string and message text.
 */
package com.dorroria.couplete.server;

public class ServerErrorResponse {
    public int code;
    public String type;
    public String msg;
}
