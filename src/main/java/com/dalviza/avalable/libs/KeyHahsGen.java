/*
 * One static call reads the package's signatures through PackageManager and logs one digest per
 * certificate under the KeyHash tag. Nothing is returned, and any failure is logged rather than
 * thrown.
 */
package com.dalviza.avalable.libs;

import java.security.MessageDigest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.dalviza.avalable.utils.Log;

/**
 * Logs the key hash (SHA-1 of each signing certificate, in Base64) that the app is signed with.
 */
public class KeyHahsGen {

	private static final String TAG = "KeyHash";

	public static void gen(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (info.signatures == null)
				return;
			for (Signature signature : info.signatures) {
				// A new digest for each signature, so each hash covers only that certificate.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d(TAG, Base64.encodeToString(md.digest(), Base64.NO_WRAP));
			}
		} catch (Exception e) {
			Log.e(TAG, e);
		}
	}
}
