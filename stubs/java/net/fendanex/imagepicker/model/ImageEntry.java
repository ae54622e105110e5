// Replacement for the image-picker library net.fendanex.imagepicker, which no registry serves:
// only the members this app calls.
package net.fendanex.imagepicker.model;

/**
 * One picked image.
 */
public class ImageEntry {

    /** Path of a local file holding the image. */
    public String path;

    public ImageEntry(String path) {
        this.path = path;
    }
}
