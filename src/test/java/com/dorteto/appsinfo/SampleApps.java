/*
 * Test-side helper standing in for the device. install registers a package in Robolectric's
 * package manager with a real APK file, a label, a version and an icon, and the idle helpers
 * advance the main looper while the app's background loading runs on other threads. Tests call
 * install before building MainActivity, or reload through a menu item afterwards, and call
 * idleUntilLoaded after anything that starts a load.
 */
package com.dorteto.appsinfo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Does the device's part for the tests and the start: installed apps and the main looper. */
final class SampleApps {

    private SampleApps() {
    }

    /** Installs a package whose APK is a real file; launchable ones get a launcher activity. */
    static PackageInfo install(String packageName, String label, boolean launchable) throws IOException {
        // The APK is a real temporary file, so reading, hashing and copying it work like they
        // would on a device.
        File apk = File.createTempFile(packageName, ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            for (int i = 0; i < 3000; i++) {
                // Writes 3000 bytes; write keeps only the low 8 bits of each value. For
                // "com.example.beta", i=0 gives 'c' (99) and i=1 gives 'o'+1 (112), so each
                // package gets different contents and different digests.
                out.write(packageName.charAt(i % packageName.length()) + i);
            }
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Each sample app shows version 1.2 with code 12, so the details read 1.2(12).
        info.versionName = "1.2";
        info.versionCode = 12;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        // Both source paths name the same file; the app reads publicSourceDir for hashing and
        // export.
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(packageName, new ColorDrawable(0xFF1E88E5));
        // Also gives the running app's own package an icon on every install, so its own grid cell
        // has one too.
        shadowOf(pm).setApplicationIcon(RuntimeEnvironment.getApplication().getPackageName(), new ColorDrawable(0xFF43A047));
        // Only packages with a MAIN/LAUNCHER activity appear in the default grid; the others
        // appear only under action_all.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
        return info;
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 3000 rounds of a 10 ms sleep, so the wait lasts at least 30 seconds before
        // failing. The sleep lets background threads progress, and idle runs what they posted to
        // the main thread.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked again because the loop may have ended on its count rather than
        // on the condition.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    static void idleUntilLoaded(MainActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progress_circular);
        // A hidden progress view marks a finished load. Menu clicks show it synchronously, so
        // calling this right after a click cannot see a stale hidden state.
        idleUntil(() -> progress.getVisibility() == View.GONE);
    }
}
