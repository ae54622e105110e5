/*
 * Activity without its own screen that lets the user choose a new background picture and returns
 * its path. It opens the system image picker, passes the chosen image to the Crop library shaped
 * like the screen, then corrects rotation from EXIF, resizes, moves the result into a folder on
 * external storage and records the path in AppCache. The caller gets RESULT_OK with the path as
 * intent data, RESULT_CANCELED, or the picker's or cropper's own non-OK code.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Window;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.soundcloud.android.crop.Crop;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Utils;

import java.io.File;

public class ChangeBackgroundActivity extends Activity implements DialogInterface.OnCancelListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Reusing Crop.REQUEST_PICK as the request code routes the picker's result into the
        // matching case of onActivityResult.
        startActivityForResult(intent, Crop.REQUEST_PICK);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Crop.REQUEST_PICK:
                    Display display;
                    int width;
                    int height;
                    // getSize needs API 13; older devices use the deprecated width and height
                    // getters.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        width = size.x;
                        height = size.y;
                    } else {
                        display = getWindowManager().getDefaultDisplay();
                        width = display.getWidth();
                        height = display.getHeight();
                    }

                    Uri inputUri = intent.getData();
                    Uri outputUri = Uri.fromFile(new File(StorageUtils.getCacheDirectory(this), "cropped"));

                    if (inputUri != null && outputUri != null) {
                        // Dividing by 4 keeps the screen's ratio and dividing by 2 caps the output
                        // at half the screen; a 1080 by 1920 display gives aspect 270:480 and a
                        // maximum of 540 by 960.
                        new Crop(inputUri).output(outputUri).withAspect(width / 4, height / 4).withMaxSize(width / 2, height / 2).start(this);
                    } else {
                        this.setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                    break;
                case Crop.REQUEST_CROP:
                    Uri cropUri = Crop.getOutput(intent);
                    try {
                        // The EXIF orientation of the cropped file becomes a rotation in degrees
                        // that is passed to resizeImageFile; any exception from here through the
                        // copy ends in RESULT_CANCELED.
                        ExifInterface exif = new ExifInterface(cropUri.getPath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        int rotationInDegrees = Utils.exifToDegrees(orientation);
                        final String croppedPath = Utils.resizeImageFile(this, cropUri.getPath(), rotationInDegrees);
                        File savedImage = saveToExternalDirectory(new File(croppedPath));
                        AppCache.getInstance().setBackgroundImagePath(savedImage.getPath());
                        Intent resultIntent = new Intent();
                        // The path is wrapped with Uri.parse, so the caller reads a plain file
                        // path from getData rather than a file: URI.
                        resultIntent.setData(Uri.parse(savedImage.getPath()));
                        this.setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        } else {
            // A cancelled pick or crop passes its result code straight back to the caller.
            this.setResult(resultCode);
            finish();
        }
    }

    /**
     * Copies the image to one fixed background file in an app folder at the root of external
     * storage and deletes the source, so each call writes the same target. If anything throws, the
     * original file is returned instead.
     */
    private File saveToExternalDirectory(File file) {
        File newFile;
        try {
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Couplete");
            if (!f.exists()) {
                f.mkdir();
            }
            newFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Couplete/background");
            Utils.copyFile(this, file, newFile, false);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            newFile = file;
        }
        return newFile;
    }

}
