/*
 * Plain holder for a state icon: id, description, image URL and index.
 */
package com.dorroria.couplete.models;

public class StateIcon {
    public String id;
    public String description;
    public String iconUrl;
    public int idx;
}
