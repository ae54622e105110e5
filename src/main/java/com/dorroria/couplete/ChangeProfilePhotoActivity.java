/*
 * Lets the user replace or remove a profile photo, either their own or the partner's, as chosen by
 * the "user" extra. A replacement is picked from the gallery, then square-cropped to at most 320
 * by 320 into the cache file "cropped". It is then rotated from its EXIF tag, resized with size
 * 640 on the main thread and uploaded, and the returned filename is sent through
 * ServerRequestHelper.setProfilePicture. Removal sends the marker "EXPIRED" instead of a filename.
 * Once the server answers, profile listeners are notified and the activity finishes with
 * RESULT_OK.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.soundcloud.android.crop.Crop;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.models.User;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Utils;

import java.io.File;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeProfilePhotoActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {

    /**
     * Passed to postProfilePhoto in place of an uploaded filename when delete is chosen, so it is
     * also what gets stored as the preference value.
     */
    private static final String PROFILE_PHOTO_EXPIRED = "EXPIRED";

    /**
     * Id resolved from the "user" extra; null means the cached user's own photo.
     */
    private String userId;
    private LoadingDialog loadingDialog;
    /**
     * The cached user or partner object. Its profile_pic decides whether the dialog appears, and
     * postProfilePhoto updates it in place.
     */
    private User user;
    private boolean isUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The "user" extra is a boolean (false = the partner) or a User. A missing extra, or an id
        // equal to the cached user's id, targets the user's own photo. Any other id targets the
        // cached partner. isUser picks which preference key receives the new filename.
        Object extra = getIntent().getExtras() == null ? null : getIntent().getExtras().get("user");
        userId = extra instanceof User ? ((User) extra).id : Boolean.FALSE.equals(extra) ? AppCache.getInstance().getPartner().id : null;
        user = AppCache.getInstance().getUser();
        if (userId != null && !userId.equals(user.id)) {
            user = AppCache.getInstance().getPartner();
            isUser = false;
        } else {
            isUser = true;
        }

        // The delete option is offered only when the target already has a profile_pic; otherwise
        // the picker opens at once.
        boolean hasImage = user.profile_pic != null;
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

            startActivityForResult(intent, Crop.REQUEST_PICK);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.LOG(getClass().getSimpleName(), "onResume");
    }

    // OnClickListener
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the item array from onCreate: 0 picks from the gallery, 1 deletes the
        // current photo.
        switch (which) {
        case 0:
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");

            startActivityForResult(intent, Crop.REQUEST_PICK);

            dialog.dismiss();
            break;
        case 1:
            dialog.dismiss();

            showLoadingDialog(getString(R.string.photo_uploading));
            postProfilePhoto(PROFILE_PHOTO_EXPIRED);

            break;
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case Crop.REQUEST_PICK:
                final Uri inputUri = intent.getData();

                Uri outputUri = Uri.fromFile(new File(
                        StorageUtils.getCacheDirectory(this), "cropped"));

                if (inputUri != null && outputUri != null) {
                    // The crop is forced square and capped at 320 by 320 pixels before the further
                    // resize below.
                    Crop crop = new Crop(inputUri).output(outputUri).asSquare().withMaxSize(320, 320);
                    crop.start(this);
                }
                break;
            case Crop.REQUEST_CROP:
                try {
                    final Uri cropUri = Crop.getOutput(intent);

                    ExifInterface exif = new ExifInterface(cropUri.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    int rotationInDegrees = Utils.exifToDegrees(orientation);
                    // Resizing runs synchronously here on the main thread, before the loading
                    // dialog is shown.
                    String resizedPath = Utils.resizeImageFile(this, cropUri.getPath(),
                            rotationInDegrees, 640);

                    showLoadingDialog(getString(R.string.home_profile_changing));
                    // The name is "profile_" plus a 14-digit local yyyyMMddHHmmss timestamp.
                    String filename = "profile_" + (new DateTime()).toString("yyyyMMddHHmmss");

                    // This handler is created here on the main thread and receives the upload
                    // result. A null "filename" entry ends the activity without setting a result;
                    // otherwise the name is sent to the server.
                    Utils.uploadImage(resizedPath, filename, new Handler() {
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
                                showLoadingDialog(getString(R.string.home_profile_changing));
                                postProfilePhoto(filename);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissLoadingDialog();
                    setResult(RESULT_CANCELED);
                    finish();
                }

                break;
            }
        } else {
            // Non-OK results from the picker or the crop screen are passed back to the caller
            // together with their intent.
            setResult(resultCode, intent);
            finish();
        }
    }

    /**
     * On a success response, it asks Utils.removeImage to delete the previous photo by name and
     * refreshes the target User from the response's "user" object. It also stores filename under
     * the preference key that isUser picks. Listeners are notified and RESULT_OK is set whether or
     * not checkError reported an error.
     */
    public void postProfilePhoto(final String filename) {
        ServerRequestHelper.setProfilePicture(filename, new ServerResponseHandler() {

            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;

                Context context = getApplicationContext();

                dismissLoadingDialog();
                if (!Utils.checkError(getApplicationContext(), res)) {
                    // Read before parseUser below, which may replace profile_pic with the new
                    // value.
                    String prevFilename = user.profile_pic;
                    if (prevFilename != null) {
                        Utils.removeImage(prevFilename, null);
                    }

                    try {
                        // A missing or malformed "user" object is only logged; the preference is
                        // still written below.
                        ServerResponseParser.parseUser(user, res.getJSONObject("user"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AppCache.getInstance().getSharedPreferences().edit().putString(isUser ? "profile_pic" : "profile_pic_partner", filename).apply();
                }

                NotificationHandler.callOnProfileUpdated();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Closes any current dialog right away, then builds the new one on the UI thread;
     * runOnUiThread runs it at once when already on that thread.
     */
    private void showLoadingDialog(final String message) {
        dismissLoadingDialog();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the window has no decor view yet, the exception is swallowed and no
                    // dialog appears.
                    Context context = getWindow().peekDecorView().getContext();
                    loadingDialog = new LoadingDialog(context);
                    loadingDialog.setMessage(message);
                    loadingDialog.show();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Runs on the calling thread, unlike showLoadingDialog's creation step. It does nothing when
     * no dialog exists or it is already hidden.
     */
    private void dismissLoadingDialog() {
        if ((loadingDialog != null) && (loadingDialog.isShowing())) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

}
