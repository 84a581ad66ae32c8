/*
 * Copies an installed package's APK into the external storage root under the app's label,
 * reporting success as a boolean instead of throwing.
 */
package com.dorteto.appsinfo;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ApkExporter {

    /**
     * Copies the package's APK, byte for byte, to "<label>.apk" at the external storage root,
     * which is the folder that the confirm dialog names. An existing file of that name is replaced.
     * Returns whether the copy was written.
     */
    public static boolean export(Activity activity, PackageInfo packageInfo, PackageManager packageManager) {
        String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        // A label containing a slash names a subfolder of the root; if that folder does not exist,
        // opening the output throws and the method returns false.
        File target = new File(Environment.getExternalStorageDirectory(), label + ".apk");
        try {
            InputStream in = new FileInputStream(packageInfo.applicationInfo.publicSourceDir);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    // Reads chunks of at most 8192 bytes until read returns -1, so a 20000-byte
                    // APK takes at least three reads and is never held whole in memory.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    // The nested finally blocks close the output first, and they close the input
                    // even when opening the output fails.
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
