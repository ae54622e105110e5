/*
 * Plain holder for one call's duration and whether this side placed it.
 */
package com.dorroria.couplete.models;

public class CoupleteCall {
    public int duration;
    public boolean callFromMe;
}
