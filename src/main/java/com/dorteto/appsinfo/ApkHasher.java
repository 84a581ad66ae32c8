/*
 * Computes a hex digest of an installed package's APK. The enum maps each choice to its
 * MessageDigest name, and hash resolves the APK path through the package manager, streams the file
 * through the digest, then formats the bytes as text.
 */
package com.dorteto.appsinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of an installed package's APK file.
 */
public class ApkHasher {

    public enum Algorithm {
        MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256"), SHA384("SHA-384"), SHA512("SHA-512");

        /**
         * The algorithm name given to MessageDigest.getInstance; it differs from the constant's
         * own name, for example "SHA-256" for SHA256.
         */
        private final String digestName;

        Algorithm(String digestName) {
            this.digestName = digestName;
        }
    }

    /**
     * Returns the lower-case hex digest of the package's APK, or an empty string when the package
     * or its file cannot be read.
     */
    public static String hash(Context context, String packageName, Algorithm algorithm) {
        try {
            String apkPath = context.getPackageManager().getApplicationInfo(packageName, 0).publicSourceDir;
            MessageDigest digest = MessageDigest.getInstance(algorithm.digestName);
            InputStream in = new FileInputStream(apkPath);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x on a byte prints two lowercase digits and treats negative bytes as
                // unsigned, so -1 becomes "ff" and 10 becomes "0a"; SHA-256's 32 bytes give 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException | IOException e) {
            Log.e("ApkHasher", e.toString());
            return "";
        }
    }
}
