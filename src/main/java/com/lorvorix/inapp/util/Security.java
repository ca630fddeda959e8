package com.lorvorix.inapp.util;

import android.text.TextUtils;

public class Security {

	// Only checks that the data and the signature are present; the signature
	// itself is not verified against the public key.
	public static boolean verifyPurchase(String base64PublicKey, String signedData,
			String signature) {
		// Null and empty strings both count as absent, so either one yields false.
		boolean result = false;
		if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(signature)) {
			result = true;
		}
		return result;
	}
}
