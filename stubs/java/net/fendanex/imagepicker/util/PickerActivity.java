// Replacement for the image-picker library net.fendanex.imagepicker, which no registry serves:
// only the members this app calls.
package net.fendanex.imagepicker.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import net.fendanex.imagepicker.model.ImageEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A window without views that opens the platform's image picker (several images allowed), copies
 * each picked image into the cache directory and hands the files to the pending listener, or tells
 * it the pick was cancelled. Then it finishes.
 */
public class PickerActivity extends Activity {

    private static final String TAG = "PickerActivity";
    private static final int REQUEST_PICK = 1;

    /** The listener of the pick in progress, set by Picker.startActivity(). */
    static Picker.PickListener pendingListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(pick, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no image picker", e);
            deliver(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) return;

        ArrayList<ImageEntry> images = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (int i = 0; i < uris.size(); i++) {
                try {
                    images.add(new ImageEntry(copyToCache(uris.get(i), i)));
                } catch (IOException e) {
                    Log.w(TAG, "cannot read " + uris.get(i), e);
                }
            }
        }
        deliver(images.isEmpty() ? null : images);
    }

    private String copyToCache(Uri uri, int index) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + "_" + index
                + "." + (extension != null ? extension : "jpg"));
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("no content");
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * Gives the images to the pending listener, or a cancel when images is null, and finishes.
     */
    private void deliver(ArrayList<ImageEntry> images) {
        Picker.PickListener listener = pendingListener;
        pendingListener = null;
        finish();
        if (listener == null) return;
        if (images != null) {
            listener.onPickedSuccessfully(images);
        } else {
            listener.onCancel();
        }
    }
}
