/*
 * Derives a stable file name from a URL by hashing it, so the same URL always maps to the same
 * cached file. Names hold only hex digits plus any extension.
 */
package com.mibetro.midrive.download.cache;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names a file after the hex MD5 of its URL plus the URL's extension (".../a.mp4" gives the MD5
 * followed by ".mp4"), so each URL has its own file.
 */
public class DefaultNameGenerator implements FileNameGenerator {
    @Override
    public String generate(String url) {
        String name;
        try {
            // %032x keeps leading zeros, so the hash part is always 32 characters. Java platforms
            // must support MD5, so the checked exception is rethrown unchecked.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(Charset.forName("UTF-8")));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // getFileExtensionFromUrl gives an empty string when it finds no extension, and then the
        // bare hash is the name.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return TextUtils.isEmpty(extension) ? name : name + "." + extension;
    }
}
