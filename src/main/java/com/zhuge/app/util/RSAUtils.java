/*
 * Encrypts a string with RSA under a public key embedded in the class and returns Base64 text, or
 * null after reporting any failure.
 */
package com.zhuge.app.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 用服务器的公钥加密登录密码
 */
public class RSAUtils {
    /**
     * Base64 of an X.509 SubjectPublicKeyInfo encoding, the form that X509EncodedKeySpec expects.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCfbFLy0WWFTUA20CA7eDWz0Sad22d6UfuYoohYbqTgGee3abLi4Hb9MBA3gQE5Emow8r0vNJRmtyZIBoVTjJqvEHskerZPKoEjLC42fUI7fBASXN/PQLvYx8PTSlB3QcYoiW6wKSIOBml6VZQ1zU+TANJ1nyz3dLxDbrIzohjGcQIDAQAB";

    /**
     * RSA with PKCS#1 padding under the server's public key, as Base64 text; null if it fails.
     */
    public static String publicKeyEncodeRSA(String data) {
        try {
            // The key is decoded and parsed again on every call; nothing is cached.
            byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 padding is random, so the same input gives different output each time.
            // It also limits the input to the key's byte length minus 11; longer UTF-8 input
            // throws and ends in null. NO_WRAP keeps the output on one line.
            return Base64.encodeToString(cipher.doFinal(data.getBytes("utf-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Util.handleException("Zhuge.RSA", "publicKeyEncodeRSA", e);
            return null;
        }
    }
}
