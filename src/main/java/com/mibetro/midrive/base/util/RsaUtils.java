/*
 * Encrypts text with an RSA public key given as Base64 X.509 bytes and returns Base64 text. It has
 * one static method and keeps no state between calls, so it builds a new key and cipher on every
 * call.
 */
package com.mibetro.midrive.base.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {

    /**
     * Encrypts the UTF-8 bytes of data with RSA/ECB/PKCS1Padding under a Base64 X.509 public key.
     * Input longer than one block (key length in bytes minus the 11 bytes of padding) is encrypted
     * block by block and the results are joined. The output is Base64 without line breaks.
     */
    public static String encryptByPublicKey(String data, String publicKey) throws Exception {
        // Base64.DEFAULT decoding accepts line breaks in the key text. Bytes that are not a valid
        // X.509 key make generatePublic throw, and that exception reaches the caller as Exception.
        byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] input = data.getBytes("UTF-8");
        // A 1024-bit key takes blocks of 128 - 11 = 117 bytes.
        int blockSize = (key.getModulus().bitLength() + 7) / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty data runs no iterations, so the result is the Base64 of zero bytes.
        for (int offset = 0; offset < input.length; offset += blockSize) {
            // doFinal resets the cipher after each chunk, so the same instance can encrypt the
            // next one. Each call returns one modulus-sized block: with a 1024-bit key, 200 input
            // bytes become chunks of 117 and 83 bytes and 256 output bytes.
            out.write(cipher.doFinal(input, offset, Math.min(blockSize, input.length - offset)));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
