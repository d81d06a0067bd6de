/*
 * Static helpers for downloaded files. One picks a storage folder, falling back from shared
 * external storage to the app's own files dir; the other computes a file's MD5 so a finished file
 * can be checked against an expected hash.
 */
package com.mibetro.midrive.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 下载目录与文件校验
 */
public class DownloadDirs {
    /**
     * Local broadcast sent when a download ends (success, error or cancel), with the URL in the
     * "url" extra.
     */
    public static final String ACTION_DOWNLOAD_END = "com.mibetro.midrive.download.ACTION_DOWNLOAD_END";

    /**
     * The folder name under the public external storage, e.g. "DCIM/xxx", so downloads show in
     * the gallery. Without usable external storage, the same name under the app's files dir.
     */
    public static File getDir(Context context, String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // Either unmounted storage or a folder that can't be created on it switches to the
        // internal files dir.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || (!dir.isDirectory() && !dir.mkdirs())) {
            dir = new File(context.getFilesDir(), name);
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * @return 文件的MD5（小写十六进制），读取失败时为null
     */
    public static String getFileHash(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The stream is closed in finally, so a read error still releases the file before the
            // catch turns the error into null.
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // Signum 1 reads the digest as unsigned, and %032x pads with leading zeros, so a
            // digest that starts with zero bytes still gives 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
