package com.dorroria.couplete.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.dorroria.couplete.AppConstants;
import com.dorroria.couplete.BaseApplication;
import com.dorroria.couplete.R;
import com.dorroria.couplete.models.Anniversary;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.server.ServerErrorResponse;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * Static helpers shared by the whole app: logging, server error reporting, date formatting, S3
 * client setup and transfers, image files and a few view and system look-ups.
 */
public class Utils {

	/**
	 * Stored S3 keys older than this are fetched again from the server.
	 */
	private static final long AWS_KEY_LIFETIME = 24 * 60 * 60 * 1000L;
	private static final int DEFAULT_IMAGE_MAX_SIZE = 1280;

	public static void LOG(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LOG_REMOTE(Throwable e) {
		Log.e("Couplete", "remote log", e);
		Crashlytics.logException(e);
	}

	/**
	 * True when the answer is an error: null (network failure) or carrying "error". The user is
	 * told by a toast with the server's message, or a generic text. Safe off the main thread.
	 */
	public static boolean checkError(final Context context, JSONObject res) {
		if (res != null && res.isNull("error")) return false;
		String message = null;
		JSONObject error = res != null ? res.optJSONObject("error") : null;
		if (error != null) {
			ServerErrorResponse errorResponse = ServerResponseParser.parseErrorResponse(error);
			if (errorResponse != null) message = errorResponse.msg;
		}
		final String text = message != null ? message
				: context.getString(res == null ? R.string.error_network : R.string.error_unknown);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
		return true;
	}

	/**
	 * The locale's medium date, e.g. "Jan 5, 2015"; it parses what it prints.
	 */
	public static DateTimeFormatter getSemiLongDateTimeFormatter() {
		return DateTimeFormat.mediumDate();
	}

	public static void logEventGA(String category, String action, String label) {
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
		if (label != null) builder.setLabel(label);
		BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER).send(builder.build());
	}

	public static void AWS_initS3Client() {
		AWS_initS3Client(null);
	}

	/**
	 * Sets BaseApplication.awsCredentials and awsS3client from the keys stored in prefs at once;
	 * keys that are missing or older than a day are fetched with getAPIkeys, every key it returns
	 * is stored under its own name and the client is set again. done (optional) gets whether a
	 * client was set, waiting for the server only when no keys were stored.
	 */
	public static void AWS_initS3Client(Callback<Boolean> done) {
		final SharedPreferences pref = BaseApplication.getContext().getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE);
		long timestamp = pref.getLong(AppConstants.PREFERENCE_AWS_KEY_TIMESTAMP, 0);
		if (pref.getString(AppConstants.PREFERENCE_AWS_ACCESS_KEY, null) != null
				&& pref.getString(AppConstants.PREFERENCE_AWS_SECRET_KEY, null) != null) {
			setS3Client(pref, done);
			if (System.currentTimeMillis() - timestamp < AWS_KEY_LIFETIME) return;
			done = null;
		}
		final Callback<Boolean> then = done;
		ServerRequestHelper.getAPIkeys(new ServerResponseHandler<Map<String, String>>() {
			@Override
			public void handleResponse(Map<String, String> keys) {
				if (keys == null || keys.get(AppConstants.PREFERENCE_AWS_ACCESS_KEY) == null
						|| keys.get(AppConstants.PREFERENCE_AWS_SECRET_KEY) == null) {
					if (then != null) then.callback(false);
					return;
				}
				SharedPreferences.Editor editor = pref.edit();
				for (Map.Entry<String, String> key : keys.entrySet()) {
					editor.putString(key.getKey(), key.getValue());
				}
				editor.putLong(AppConstants.PREFERENCE_AWS_KEY_TIMESTAMP, System.currentTimeMillis()).apply();
				setS3Client(pref, then);
			}
		});
	}

	private static void setS3Client(SharedPreferences pref, Callback<Boolean> done) {
		BaseApplication.awsCredentials = new BasicAWSCredentials(pref.getString(AppConstants.PREFERENCE_AWS_ACCESS_KEY, null),
				pref.getString(AppConstants.PREFERENCE_AWS_SECRET_KEY, null));
		BaseApplication.awsS3client = newS3Client(BaseApplication.awsCredentials);
		if (done != null) done.callback(true);
	}

	/**
	 * An S3 client; with ServerRequestHelper.LOCAL_SERVER set it talks to that address with
	 * path-style bucket access (/bucket/key). That server's ETag header arrives as "Etag" (its HTTP
	 * server normalises header names), which this SDK looks up case-sensitively, so the SDK's MD5
	 * comparison of uploads against the ETag is switched off (this SDK's switch for it).
	 */
	public static AmazonS3Client newS3Client(AWSCredentials credentials) {
		AmazonS3Client client = new AmazonS3Client(credentials);
		if (ServerRequestHelper.LOCAL_SERVER != null) {
			System.setProperty("com.amazonaws.services.s3.disableGetObjectMD5Validation", "true");
			client.setEndpoint(ServerRequestHelper.LOCAL_SERVER);
			client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
		}
		return client;
	}

	/**
	 * Time of day on the 12-hour clock, e.g. "PM 03:05".
	 */
	public static String get12hoursString(DateTime dateTime) {
		return dateTime.toString("a hh:mm");
	}

	/**
	 * Like get12hoursString, on the full hour: "PM 03:00".
	 */
	public static String get12hoursStringRound(DateTime dateTime) {
		return get12hoursString(dateTime.withMinuteOfHour(0));
	}

	/**
	 * Relative text such as "5 minutes ago"; under a minute gives R.string.now.
	 */
	public static String getAgoString(Context context, DateTime dateTime) {
		long now = System.currentTimeMillis();
		if (now - dateTime.getMillis() < DateUtils.MINUTE_IN_MILLIS) return context.getString(R.string.now);
		return DateUtils.getRelativeTimeSpanString(dateTime.getMillis(), now, DateUtils.MINUTE_IN_MILLIS).toString();
	}

	public static String resizeImageFile(Context context, String path, int rotationDegree) {
		return resizeImageFile(context, path, rotationDegree, DEFAULT_IMAGE_MAX_SIZE);
	}

	/**
	 * Decodes the image, rotates it by rotationDegree, scales its longer side down to maxSize and
	 * writes it as a JPEG temp file in the cache dir. Returns that file's path, or null when the
	 * file cannot be written.
	 */
	public static String resizeImageFile(Context context, String path, int rotationDegree, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postRotate(rotationDegree);
		Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		try {
			File file = File.createTempFile("resized", ".jpg", context.getCacheDir());
			writeJpeg(resized, file);
			return file.getPath();
		} catch (IOException e) {
			LOG_REMOTE(e);
			return null;
		}
	}

	private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Uploads to the "couplete" bucket as key + ".jpg", a key without a folder going under the
	 * signed-in user's username ("<username>/<key>.jpg", as the readers of profile_pic and photo
	 * urls expect); h gets "filename" (the stored key) or what=8.
	 */
	public static void uploadImage(String path, String key, Handler h) {
		if (!key.contains("/")) key = AppCache.getInstance().getUser().username + "/" + key;
		new AmazonS3PublicUploadTask(path, key, BaseApplication.awsCredentials, h).execute();
	}

	/**
	 * Uploads each file as keyPrefix + "_" + index; h gets one message per file.
	 */
	public static void uploadImage(List<String> paths, String keyPrefix, Handler h) {
		for (int i = 0; i < paths.size(); i++) {
			uploadImage(paths.get(i), keyPrefix + "_" + i, h);
		}
	}

	/**
	 * Uploads to the public "wish-images" bucket; h gets the object's full URL under "filename".
	 */
	public static void uploadWishImagePublic(String path, String key, Handler h) {
		new AmazonS3UploadTask(path, key, BaseApplication.awsCredentials, h).execute();
	}

	/**
	 * Deletes the object from the "couplete" bucket. The key may be URL-encoded, as Photo.url is.
	 */
	public static void removeImage(String key, Handler h) {
		try {
			key = URLDecoder.decode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG_REMOTE(e);
		}
		new AmazonS3DeleteTask(key, BaseApplication.awsCredentials, h).execute();
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static Point getWindowSize(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size;
	}

	public static Point getDisplaySize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	public static int exifToDegrees(int exifOrientation) {
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			default: return 0;
		}
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Days from the anniversary's next occurrence to today: negative before it, 0 on the day. A
	 * date already past (a birthday) counts to its next yearly return.
	 */
	public static int getDaysBetween(Anniversary anniversary) {
		LocalDate today = new LocalDate();
		LocalDate date = anniversary.date.toLocalDate();
		if (date.isBefore(today)) {
			date = date.withYear(today.getYear());
			if (date.isBefore(today)) date = date.plusYears(1);
		}
		return Days.daysBetween(date, today).getDays();
	}

	public static Bitmap drawable2Bitmap(Context context, int resId) {
		Drawable drawable = context.getResources().getDrawable(resId);
		if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * A blurred copy: three box-blur passes each way, which come close to a gaussian blur.
	 */
	public static Bitmap blur(Bitmap bitmap, int radius) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] transposed = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 3; pass++) {
			boxBlurTransposed(pixels, transposed, w, h, radius);
			boxBlurTransposed(transposed, pixels, h, w, radius);
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Blurs each row of in (w by h) and writes it as a column of out (h by w).
	 */
	private static void boxBlurTransposed(int[] in, int[] out, int w, int h, int r) {
		int n = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int[] sum = new int[4];
			for (int i = -r; i <= r; i++) addPixel(sum, in[row + Math.min(Math.max(i, 0), w - 1)], 1);
			for (int x = 0; x < w; x++) {
				out[x * h + y] = (sum[0] / n) << 24 | (sum[1] / n) << 16 | (sum[2] / n) << 8 | (sum[3] / n);
				addPixel(sum, in[row + Math.min(x + r + 1, w - 1)], 1);
				addPixel(sum, in[row + Math.max(x - r, 0)], -1);
			}
		}
	}

	private static void addPixel(int[] sum, int pixel, int sign) {
		sum[0] += sign * (pixel >>> 24);
		sum[1] += sign * ((pixel >> 16) & 0xff);
		sum[2] += sign * ((pixel >> 8) & 0xff);
		sum[3] += sign * (pixel & 0xff);
	}

	/**
	 * The bitmap scaled to a square of size by size px and clipped to a circle.
	 */
	public static Bitmap GetBitmapClippedCircle(Bitmap bitmap, int size) {
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2, top = (bitmap.getHeight() - side) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * Copies src to dst; notifyMediaScanner asks the media scanner to list the copy in the gallery.
	 */
	public static void copyFile(Context context, File src, File dst, boolean notifyMediaScanner) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		if (notifyMediaScanner) context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dst)));
	}

	/**
	 * Draws the view into external storage's Couplete/name.jpg, for sharing. Null on failure.
	 */
	public static File saveView(View v, String name) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(bitmap));
			File dir = new File(Environment.getExternalStorageDirectory(), "Couplete");
			dir.mkdirs();
			File file = new File(dir, name + ".jpg");
			writeJpeg(bitmap, file);
			return file;
		} catch (Exception e) {
			LOG_REMOTE(e);
			return null;
		}
	}

	/**
	 * Rotates the image file in place by 90 degrees counter-clockwise, as the photo view shows it.
	 */
	public static void rotateImage(File file) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		Matrix matrix = new Matrix();
		matrix.postRotate(-90);
		writeJpeg(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true), file);
	}

	public static void hideSoftKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	/**
	 * Server "alarm" value to a Schedule.ALARM_* constant; unknown values give ALARM_NONE.
	 */
	public static int getScheduleAlarmInt(String value) {
		switch (value) {
			case "on_time": return Schedule.ALARM_ONTIME;
			case "5min": return Schedule.ALARM_MINUTE_5;
			case "15min": return Schedule.ALARM_MINUTE_15;
			case "30min": return Schedule.ALARM_MINUTE_30;
			case "1hour": return Schedule.ALARM_HOUR;
			case "1day": return Schedule.ALARM_DAY;
			default: return Schedule.ALARM_NONE;
		}
	}

	/**
	 * Server "repeat_period" value to a Schedule.REPEAT_* constant; unknown values give REPEAT_NONE.
	 */
	public static int getScheduleRepeatInt(String value) {
		switch (value) {
			case "daily": return Schedule.REPEAT_DAILY;
			case "weekly": return Schedule.REPEAT_WEEKLY;
			case "monthly": return Schedule.REPEAT_MONTHLY;
			case "yearly": return Schedule.REPEAT_YEARLY;
			default: return Schedule.REPEAT_NONE;
		}
	}

	/**
	 * The file path behind a file: or media content: URI, or null when there is none.
	 */
	public static String getFileNameByUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor == null) return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The first e-mail address among the device's accounts, or null.
	 */
	public static String getEmail(Context context) {
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) return account.name;
		}
		return null;
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	/**
	 * Shows the action bar's overflow button even on devices with a menu key.
	 */
	public static void forceOverflowMenu(Context context) {
		try {
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(ViewConfiguration.get(context), false);
		} catch (Exception e) {
			LOG("Utils", "forceOverflowMenu: " + e);
		}
	}

	public static void setTaskDescription(Activity activity, String label, int iconRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.setTaskDescription(new ActivityManager.TaskDescription(label,
					BitmapFactory.decodeResource(activity.getResources(), iconRes)));
		}
	}
}
