/*
 * Turns image URLs into Universal Image Loader disk-cache file names made from the decimal
 * hashCode of the URL, with any signing part removed first.
 */
package com.dorroria.couplete.util;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class SignedUrlFileNameGenerator implements FileNameGenerator {
	@Override
	public String generate(String url) {
		String filtered;

		// Strip the signing parameters so the cache key stays stable across signatures
		if(url != null && url.contains("AWSAccessKeyId")) {
			// For "img/a.jpg?Expires=1&AWSAccessKeyId=K&Signature=S", cutting at AWSAccessKeyId
			// leaves "img/a.jpg?Expires=1&". Cutting at Expires then leaves "img/a.jpg?" before
			// hashing.
			filtered = url.substring(0, url.indexOf("AWSAccessKeyId"));
			if(filtered.contains("Signature")) {
				filtered = filtered.substring(0, filtered.indexOf("Signature"));
			}

			if(filtered.contains("Expires")) {
				filtered = filtered.substring(0, filtered.indexOf("Expires"));
			}
			// The file name is the hash as text, which can be negative, for example a leading "-".
			filtered = String.valueOf(filtered.hashCode());
		} else {
			filtered = String.valueOf(url.hashCode());
		}
		return filtered;
	}
}
