/*
 * Serializable sticker-pack record whose equality and hash use only id.
 */
package com.dorroria.couplete.models;

import java.io.Serializable;

public class StickerItem implements Serializable {
    private static final long serialVersionUID = -872318232644391918L;

    public String id;
    public int count;
    public String title;
    public String designer;
    public String previewUrl;
    public String iconUrl;
    public String pressedUrl;
    public boolean isPurchased = false;
    public boolean isGifted = false;
    public boolean isFree = false;

    @Override
    public boolean equals(Object o) {
        if (o instanceof StickerItem) {
            // Both equals and hashCode dereference id, so a null id throws NullPointerException.
            // Set id before comparing items or putting them in hash-based collections.
            return id.equals(((StickerItem) o).id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
