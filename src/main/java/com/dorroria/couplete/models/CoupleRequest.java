/*
 * Plain holder for a couple request between two phone numbers.
 */
package com.dorroria.couplete.models;

public class CoupleRequest {
    public String id;
    public String fromPhone;
    public String fromUsername;
    public String toPhone;
}
