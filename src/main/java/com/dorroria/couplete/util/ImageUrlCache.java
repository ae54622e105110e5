package com.dorroria.couplete.util;

import com.amazonaws.services.s3.AmazonS3Client;
import com.dorroria.couplete.AppConstants;
import com.dorroria.couplete.BaseApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide map from an S3 key in the "couplete" bucket (URL-decoded) to a presigned GET URL,
 * signed with BaseApplication.awsS3client. A URL is reused until it comes within an hour of its
 * expiry, so the image loader sees one URL per key for most of a day.
 */
public class ImageUrlCache {

	private static final long URL_LIFETIME = 24 * 60 * 60 * 1000L;
	private static final long URL_RENEW_MARGIN = 60 * 60 * 1000L;

	private static ImageUrlCache instance;

	private final Map<String, SignedUrl> urls = new HashMap<String, SignedUrl>();
	/**
	 * The client the cached URLs were signed with; a new client (new keys) drops them.
	 */
	private AmazonS3Client signingClient;

	public static synchronized ImageUrlCache getInstance() {
		if (instance == null) instance = new ImageUrlCache();
		return instance;
	}

	/**
	 * Null for a null or empty key and while there is no S3 client yet. A value that is already an
	 * http(s) URL, or a local file:// photo not yet uploaded, is returned as it is.
	 */
	public synchronized String getImageUrl(String key) {
		if (key == null || key.isEmpty()) return null;
		if (key.startsWith("http") || key.startsWith("file://")) return key;
		AmazonS3Client client = BaseApplication.awsS3client;
		if (client == null) return null;
		if (client != signingClient) {
			urls.clear();
			signingClient = client;
		}
		long now = System.currentTimeMillis();
		SignedUrl signed = urls.get(key);
		if (signed == null || signed.expiresAt - now < URL_RENEW_MARGIN) {
			Date expiration = new Date(now + URL_LIFETIME);
			signed = new SignedUrl(client.generatePresignedUrl(AppConstants.AWS_S3_BUCKET_NAME, key, expiration).toString(),
					expiration.getTime());
			urls.put(key, signed);
		}
		return signed.url;
	}

	private static class SignedUrl {
		final String url;
		final long expiresAt;

		SignedUrl(String url, long expiresAt) {
			this.url = url;
			this.expiresAt = expiresAt;
		}
	}
}
