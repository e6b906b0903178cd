// Stand-in for the Naver store IAP SDK's AppstoreSecurity (a billing SDK, not rebuilt): SHA1withRSA verification of a
// receipt against the app's base64 X.509 public key.
package com.nhn.android.appstore.iap.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class AppstoreSecurity {
    /** False on any bad input. */
    public static boolean verify(String base64PublicKey, String signedData, String base64Signature) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey))));
            signature.update(signedData.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(base64Signature));
        } catch (Exception e) {
            return false;
        }
    }
}
