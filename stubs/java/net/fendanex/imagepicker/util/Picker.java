// Replacement for the image-picker library net.fendanex.imagepicker, which no registry serves:
// only the members this app calls.
package net.fendanex.imagepicker.util;

import android.app.Activity;
import android.content.Intent;

import net.fendanex.imagepicker.model.ImageEntry;

import java.util.ArrayList;

/**
 * Lets the user pick one or more images with the platform's picker. The picked images are copied
 * to files, and the listener gets them on the main thread.
 */
public class Picker {

    public interface PickListener {
        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    private final Activity activity;
    private final PickListener listener;

    private Picker(Builder builder) {
        this.activity = builder.activity;
        this.listener = builder.listener;
    }

    /**
     * Opens the picker. The listener is held until the pick ends.
     */
    public void startActivity() {
        PickerActivity.pendingListener = listener;
        activity.startActivity(new Intent(activity, PickerActivity.class));
    }

    public static class Builder {
        private final Activity activity;
        private final PickListener listener;

        /**
         * themeResId styled the library's own picker screens. The platform's picker, which replaces
         * them, draws its own, so the theme is not used.
         */
        public Builder(Activity activity, PickListener listener, int themeResId) {
            this.activity = activity;
            this.listener = listener;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
