/*
 * Lets the user replace or remove a cover image. The delete option appears only when the
 * "chatting_background" preference in "SOGMAUM" holds a value. A new image is picked from the
 * gallery, cropped into the cache file "cropped", rotated from its EXIF tag, resized, and copied
 * to external storage, and that path goes into AppCache. If "settings_share_cover" is on (default
 * true), the copy is uploaded and the returned filename is sent to the server as the couple's
 * "cover_url"; removal sends "EXPIRED" instead. imageUploadHandler, bound to the main thread,
 * receives the upload result and also runs all loading-dialog work, so background code can call
 * the dialog helpers.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.soundcloud.android.crop.Crop;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ChangeCoverActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    /**
     * Sent in place of an uploaded filename when the cover is deleted; postCoverPhoto compares
     * against it to choose the clearing branch and stores it under "couple_cover_url".
     */
    private static final String COVER_PHOTO_EXPIRED = "EXPIRED";

    /**
     * Created and dismissed only inside runnables posted to imageUploadHandler, so it is only
     * touched on that handler's thread.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When this stored preference is null there is nothing to delete, so the picker opens at
        // once with no dialog.
        boolean hasImage = getSharedPreferences("SOGMAUM", 0).getString("chatting_background", null) != null;
        if (hasImage) {
            String[] item = {
                getString(R.string.gallery),
                getString(R.string.delete)
            };
            Dialog dialog = new AlertDialog.Builder(this).setIcon(null).setCancelable(true)
                    .setItems(item, this).setOnCancelListener(this).create();
            dialog.show();
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");

            Intent chooser = Intent.createChooser(intent, getString(R.string.change_cover));

            // The picker starts only if some app can resolve the chooser intent; otherwise nothing
            // is started here.
            if (chooser.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(chooser, Crop.REQUEST_PICK);
            }
        }
    }

    // OnClickListener
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index into the item array built in onCreate: 0 is gallery, 1 is delete.
        switch (which) {
            case 0: {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");

                Intent chooser = Intent.createChooser(intent, getString(R.string.change_cover));

                if (chooser.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(chooser, Crop.REQUEST_PICK);
                }
                break;
            }
            case 1: {
                dialog.dismiss();
                // The local cover path is cleared before either branch runs, whatever the server
                // later answers.
                AppCache.getInstance().setCoverImagePath(null);
                showLoadingDialog(getString(R.string.home_cover_changing));
                boolean shareCover = AppCache.getInstance().getSharedPreferences().getBoolean("settings_share_cover", true);
                // With sharing on, the removal goes to the server and postCoverPhoto finishes the
                // activity from its callback; with sharing off it stays local and finishes here.
                if (shareCover) {
                    postCoverPhoto(COVER_PHOTO_EXPIRED);
                } else {
                    AppCache.getInstance().setCoverImagePath(null);
                    NotificationHandler.callOnCoverUpdated();
                    dismissLoadingDialog();
                    Intent resultIntent = new Intent();
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }

                break;
            }
        }
    }

    /**
     * Backing out of the choice dialog ends the activity as cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A non-OK result from the picker or the crop screen is passed straight back to the
        // caller, and the activity ends.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Crop.REQUEST_PICK:
                    final Uri inputUri = intent.getData();

                    // Every crop targets the same cache file named "cropped".
                    Uri outputUri = Uri.fromFile(new File(
                            StorageUtils.getCacheDirectory(this), "cropped"));

                    if (inputUri != null && outputUri != null) {
                        Crop crop = new Crop(inputUri).output(outputUri);
                        crop.start(this);
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    break;
                case Crop.REQUEST_CROP:
                    // Shown before the EXIF read and the background task, so it stays up through
                    // resizing, copying and uploading; imageUploadHandler or the no-share branch
                    // dismisses it.
                    showLoadingDialog(getString(R.string.home_cover_changing));
                    // This try covers only the synchronous steps: reading the crop output and its
                    // EXIF orientation. A failure there cancels and finishes before any background
                    // work starts.
                    try {
                        final Uri cropUri = Crop.getOutput(intent);
                        ExifInterface exif = new ExifInterface(cropUri.getPath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        // Utils.exifToDegrees turns the EXIF orientation tag into an angle that is
                        // passed on to resizeImageFile.
                        final int rotationInDegrees = Utils.exifToDegrees(orientation);

                        // Resizing, copying and starting the upload run off the main thread. Only
                        // work posted to imageUploadHandler touches the UI.
                        new AsyncTask() {

                            @Override
                            protected Object doInBackground(Object[] params) {
                                String resizedPath = Utils.resizeImageFile(ChangeCoverActivity.this,
                                                                            cropUri.getPath(),
                                                                            rotationInDegrees, 1280);
                                // The resized file is moved to external storage as "cover". If
                                // that copy fails, saveToExternalDirectory returns the resized
                                // file itself, and the cache path points there instead.
                                File savedFile = saveToExternalDirectory(new File(resizedPath), "cover");
                                AppCache.getInstance().setCoverImagePath(savedFile.getPath());
                                boolean shareCover = AppCache.getInstance().getSharedPreferences()
                                        .getBoolean("settings_share_cover", true);
                                if (shareCover) {
                                    // The name is "cover_" plus a 14-digit local timestamp (year,
                                    // month, day, hour, minute, second), so uploads in different
                                    // seconds get different names. The result arrives later as a
                                    // message on imageUploadHandler.
                                    String filename = "cover_" + (new DateTime()).toString("yyyyMMddHHmmss");
                                    Utils.uploadImage(savedFile.getPath(), filename, imageUploadHandler);

                                } else {
                                    dismissLoadingDialog();
                                    // Posting moves the notification, setResult and finish from
                                    // the worker thread onto imageUploadHandler's thread.
                                    imageUploadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            NotificationHandler.callOnCoverUpdated();
                                            Intent resultIntent = new Intent();
                                            setResult(RESULT_OK, resultIntent);
                                            finish();
                                        }
                                    });
                                }

                                return null;
                            }
                        }.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    break;
            }
        } else {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Created during construction on the main thread, so it is bound to the main looper. It
     * receives the upload result as a message whose Bundle holds "filename". A null filename ends
     * the activity without setting a result; otherwise the name is sent to the server.
     */
    private Handler imageUploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissLoadingDialog();
            Bundle bundle = msg.getData();
            if ((bundle != null)) {
                String filename = bundle.getString("filename");
                if (filename == null) {
                    finish();
                    return;
                }
                showLoadingDialog(getString(R.string.home_cover_changing));
                postCoverPhoto(filename);
            }
        }
    };

    /**
     * Sends filename as the couple's "cover_url" field. On success with EXPIRED, it clears the
     * cover in the cached couple, in the cover path and under "couple_cover_url", and shows a
     * toast. With a real filename it asks Utils.removeImage to delete the previous image by name,
     * then records the new one. Both success paths notify listeners and finish with RESULT_OK; a
     * reported error finishes with RESULT_CANCELED.
     */
    public void postCoverPhoto(final String filename) {
        ServerRequestHelper.putCouple("cover_url", filename, new ServerResponseHandler() {

            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;

                // Utils.checkError returns false when the response carries no error, so this is
                // the success branch.
                if (!Utils.checkError(getApplicationContext(), res)) {
                    dismissLoadingDialog();
                    if (COVER_PHOTO_EXPIRED.equals(filename)) {
                        AppCache.getInstance().getCouple().cover_url = null;
                        AppCache.getInstance().setCoverImagePath(null);
                        // commit() writes synchronously, so the marker is stored before finish()
                        // below.
                        AppCache.getInstance().getSharedPreferences().edit().putString("couple_cover_url", COVER_PHOTO_EXPIRED).commit();

                        // Posted to imageUploadHandler so the toast is shown on the main thread.
                        imageUploadHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(ChangeCoverActivity.this, R.string.photo_removed, Toast.LENGTH_SHORT).show();
                            };
                        });
                    } else {
                        // The old name must be read before the assignment below overwrites it.
                        String prevFilename = AppCache.getInstance().getCouple().cover_url;
                        if (prevFilename != null) {
                            Utils.removeImage(prevFilename, null);
                        }

                        AppCache.getInstance().getCouple().cover_url = filename;

                    }
                    NotificationHandler.callOnCoverUpdated();
                    Intent resultIntent = new Intent();
                    setResult(RESULT_OK, resultIntent);

                    finish();
                } else {
                    dismissLoadingDialog();
                    Intent resultIntent = new Intent();
                    setResult(RESULT_CANCELED, resultIntent);

                    finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stores the current time as AppCache's last unlock time whenever this screen is
        // destroyed, however it ended.
        AppCache.getInstance().setLastUnlockTime(DateTime.now());
        super.onDestroy();
    }

    /**
     * Copies file to the Couplete folder in external storage under the given name, creating the
     * folder if needed, then deletes the source. For name "cover" the copy lands at Couplete/cover
     * and replaces the earlier content, since FileOutputStream truncates. On any exception the
     * original file is returned instead.
     */
    public File saveToExternalDirectory(File file, String name) {
        File out = file;
        try {
            File dir = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/Couplete");
            if (!dir.exists()) {
                dir.mkdir();
            }
            out = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/Couplete/" + name);

            out.createNewFile();

            InputStream in = new FileInputStream(file);
            OutputStream _out = new FileOutputStream(out);

            // Copies in 1024-byte chunks until read returns -1 at end of file; the loop stops on
            // any count of 0 or less.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                _out.write(buf, 0, len);
            }

            in.close();
            _out.flush();
            _out.close();

            file.delete();

        } catch (Exception e) {
            e.printStackTrace();
            return file;
        }

        return out;
    }

    /**
     * The dismissal and the new dialog are posted to the same handler, so they run in that order
     * and any older dialog is closed before a new one opens.
     */
    private void showLoadingDialog(final String message) {
        dismissLoadingDialog();

        imageUploadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips creating a dialog once finish() has been called.
                if (!isFinishing()) {
                    try {
                        // Uses the window's decor view context. If the window has no decor view
                        // yet, the exception is swallowed and no dialog appears.
                        Context context = getWindow().peekDecorView().getContext();
                        loadingDialog = new LoadingDialog(context);
                        loadingDialog.setMessage(message);
                        loadingDialog.show();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    private void dismissLoadingDialog() {
        // Posting lets this be called from the AsyncTask's worker thread. The dialog is checked
        // when the runnable runs, not when it is posted.
        imageUploadHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((loadingDialog != null) && (loadingDialog.isShowing())) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        });

    }

}
