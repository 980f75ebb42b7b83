package com.lorrelio.manly_pro.utils.showme;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature (SHA1withRSA) over purchase data against the app's base64 X.509
 * public key. Data and signature must be present. An empty key means the app holds no key to check
 * with: then only the presence of both is required, and the store's own answer decides.
 */
public class SignatureVerifier {

    public static boolean verify(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e("SignatureVerifier", "purchase data or signature missing");
            return false;
        }
        if (TextUtils.isEmpty(base64PublicKey)) {
            return true;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("SignatureVerifier", "signature check failed: " + e);
            return false;
        }
    }
}
