/*
 * Robolectric tests of the details dialog opened by tapping a grid cell: the text it builds,
 * saving that text, exporting the APK, and the buttons bt_1 to bt_5 for launch, export, uninstall,
 * settings and store. Every test starts from start(), which installs a launchable Beta and a
 * launcher-less Hidden before the activity is built, waits for the first grid load and marks
 * storage as mounted. openDetails follows the tap-to-dialog path: a ProgressDialog appears, and an
 * InfoDialog replaces it once the details are loaded. Write permission is granted per test, so
 * tests that leave it out reach the denial paths.
 */
package com.dorteto.appsinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AppDetailsTest {

    private MainActivity activity;
    private PackageInfo beta;
    private PackageManager pm;

    @Before
    public void start() throws Exception {
        // Beta is kept so tests can add signatures, activities and permissions to it and read its
        // APK path.
        beta = SampleApps.install("com.example.beta", "Beta", true);
        SampleApps.install("com.example.hidden", "Hidden", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pm = activity.getPackageManager();
        // The grid must be filled before openDetails looks labels up in it.
        SampleApps.idleUntilLoaded(activity);
        // Save and export write under getExternalStorageDirectory, so storage is mounted for every
        // test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Taps the grid row with this label and waits for the details dialog. */
    private Dialog openDetails(String label) throws Exception {
        GridView grid = activity.findViewById(R.id.gridview);
        int position = 0;
        // Linear search by label, so the label must be present in the current grid.
        while (!((AppItem) grid.getItemAtPosition(position)).getName().equals(label)) {
            position++;
        }
        // Builds the view the adapter would show for that cell and clicks it, which runs the same
        // handling as a tap.
        grid.getAdapter().getView(position, null, grid).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog must already be visible right after the click, before any looper
        // idling, which shows that it is opened synchronously.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // The details load in the background, so the test idles until the newest dialog is the
        // InfoDialog and then checks that the loading dialog was dismissed.
        SampleApps.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof InfoDialog);
        assertFalse(loading.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        // Save, export and launch report their results in an AlertDialog, so the newest one
        // carries the message under test.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // Uses the same format as ApkHasher, two lowercase digits per byte, so the expected
            // digests compare as plain strings.
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    @Test
    public void tapShowsEveryDetailOfTheApp() throws Exception {
        // cert.der from the test resources supplies a real certificate, so the details can show
        // its subject and derive a key hash from it.
        byte[] cert;
        try (InputStream in = getClass().getResourceAsStream("/cert.der")) {
            cert = in.readAllBytes();
        }
        beta.signatures = new Signature[] {new Signature(cert)};
        ActivityInfo main = new ActivityInfo();
        main.name = "com.example.beta.Main";
        main.packageName = beta.packageName;
        beta.activities = new ActivityInfo[] {main};
        beta.requestedPermissions = new String[] {"com.example.permission.SYNC"};
        // Installs Beta again so the package manager reports the added signature, activity and
        // requested permission.
        shadowOf(pm).installPackage(beta);
        // The requested permission points to this group, and the details print the group's
        // description in parentheses after the permission name.
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "com.example.group.DATA";
        group.nonLocalizedDescription = "Sample data";
        shadowOf(pm).addPermissionGroupInfo(group);
        PermissionInfo permission = new PermissionInfo();
        permission.name = "com.example.permission.SYNC";
        permission.group = group.name;
        shadowOf(pm).addPermissionInfo(permission);

        Dialog dialog = openDetails("Beta");
        assertEquals("Beta", text(dialog, R.id.dialog_title));
        assertNotNull(((ImageView) dialog.findViewById(R.id.dialog_icon)).getDrawable());
        String details = text(dialog, R.id.dialog_message);
        String apk = beta.applicationInfo.publicSourceDir;
        // The details open with package name, APK path, size and version, in that order and one
        // per line. The 3000-byte sample APK shows as 2.9 kB, and versionName 1.2 with versionCode
        // 12 shows as 1.2(12).
        assertTrue(details, details.startsWith(activity.getString(R.string.package_name) + "com.example.beta\n"
                + activity.getString(R.string.file_path) + apk + "\n"
                + activity.getString(R.string.file_size) + "2.9 kB\n"
                + activity.getString(R.string.version_info) + "1.2(12)\n"));
        assertTrue(details.contains(activity.getString(R.string.activity_info) + "com.example.beta.Main\n"));
        // Beta declares no services, so the services line carries the no_info text.
        assertTrue(details.contains(activity.getString(R.string.service_info) + activity.getString(R.string.no_info)));
        assertTrue(details.contains("com.example.permission.SYNC\n(Sample data)\n"));
        assertTrue(details.contains("CN=Sample Signer, O=Example"));
        byte[] bytes = Files.readAllBytes(new File(apk).toPath());
        // names are the MessageDigest algorithm names, and labels are the headings the details
        // print, which match ApkHasher.Algorithm's constant names. Each block is " - " and the
        // label, a newline, the hex digest and a blank line.
        String[] names = {"MD5", "SHA1", "SHA-256", "SHA-384", "SHA-512"};
        String[] labels = {"MD5", "SHA1", "SHA256", "SHA384", "SHA512"};
        for (int i = 0; i < names.length; i++) {
            assertTrue(labels[i], details.contains(" - " + labels[i] + "\n"
                    + hex(MessageDigest.getInstance(names[i]).digest(bytes)) + "\n\n"));
        }
        // The key hash is the SHA-1 of the certificate bytes in standard Base64, and it is the
        // last line of the details.
        String keyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert));
        assertTrue(details.endsWith(activity.getString(R.string.key_hash_info) + "\n" + keyHash + "\n"));
    }

    @Test
    public void saveWritesTheDetailsFileAndReplacesIt() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dialog dialog = openDetails("Beta");
        // Writes a much longer file under the same name first; matching contents after saving
        // shows the old file is replaced entirely, not just overwritten at its start.
        File saved = new File(Environment.getExternalStorageDirectory(), "[AppInfo]Beta.txt");
        Files.write(saved.toPath(), "an older and much longer text than the details".repeat(100).getBytes());
        dialog.findViewById(R.id.dialog_positive).performClick();
        // The saved file holds exactly the dialog's message text, read back as UTF-8.
        assertEquals(text(dialog, R.id.dialog_message), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("[AppInfo]Beta.txt로 저장되었습니다.", latestMessage());

        // A slash in the label makes the file path invalid: nothing is written, and it says so.
        SampleApps.install("com.example.slash", "A/B", true);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        SampleApps.idleUntilLoaded(activity);
        // Here the file name "[AppInfo]A/B.txt" needs a folder "[AppInfo]A" that does not exist.
        openDetails("A/B").findViewById(R.id.dialog_positive).performClick();
        assertEquals("[AppInfo]A/B.txt을 저장하지 못했습니다.", latestMessage());
    }

    @Test
    public void tapOnAnUninstalledAppShowsNoDialog() throws Exception {
        // The grid was loaded before the deletion, so position 0 still shows Beta.
        shadowOf(pm).deletePackage("com.example.beta");
        GridView grid = activity.findViewById(R.id.gridview);
        grid.getAdapter().getView(0, null, grid).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog closes and no details dialog follows, so the newest dialog is still
        // the loading one.
        SampleApps.idleUntil(() -> !loading.isShowing());
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void saveAndExportWithoutPermissionWriteNothing() throws Exception {
        Dialog dialog = openDetails("Beta");
        // Without the grant, save shows only a toast naming WRITE_EXTERNAL_STORAGE.
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals("Permission Denied\n[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", ShadowToast.getTextOfLatestToast());
        // Export still shows its confirm step, but confirming writes nothing either.
        dialog.findViewById(R.id.bt_2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // An empty storage root shows that neither the text file nor the APK copy was written.
        assertEquals(0, Environment.getExternalStorageDirectory().list().length);
    }

    @Test
    public void exportCopiesTheApkAfterConfirming() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openDetails("Beta").findViewById(R.id.bt_2).performClick();
        // The confirm dialog uses the InfoDialog view ids: the app label as title and a message
        // naming the storage folder.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Beta", text(confirm, R.id.dialog_title));
        assertTrue(text(confirm, R.id.dialog_message).contains(Environment.getExternalStorageDirectory().getAbsolutePath()));
        assertEquals(activity.getString(R.string.sava_apk), text(confirm, R.id.dialog_positive));
        confirm.findViewById(R.id.dialog_positive).performClick();
        // Confirming closes the dialog, so the export listener dismisses it itself, since
        // InfoDialog's positive button does not.
        assertFalse(confirm.isShowing());
        File copy = new File(Environment.getExternalStorageDirectory(), "Beta.apk");
        // The copy must match the installed APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(beta.applicationInfo.publicSourceDir).toPath()),
                Files.readAllBytes(copy.toPath()));
        assertEquals("Beta" + activity.getString(R.string.apk_saved), latestMessage());

        SampleApps.install("com.example.slash", "A/B", true);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        SampleApps.idleUntilLoaded(activity);
        // "A/B.apk" needs a folder "A" under the storage root, which does not exist, so export
        // reports failure.
        openDetails("A/B").findViewById(R.id.bt_2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals("A/B" + activity.getString(R.string.apk_save_failed), latestMessage());
    }

    @Test
    public void launchStartsTheAppOrSaysItCannot() throws Exception {
        // bt_1 starts an activity in Beta's package.
        openDetails("Beta").findViewById(R.id.bt_1).performClick();
        assertEquals("com.example.beta", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // Hidden appears only under action_all; it has no launcher activity, so launching it fails
        // with error_execute_app.
        shadowOf(activity).clickMenuItem(R.id.action_all);
        SampleApps.idleUntilLoaded(activity);
        openDetails("Hidden").findViewById(R.id.bt_1).performClick();
        assertEquals(activity.getString(R.string.error_execute_app), latestMessage());
    }

    @Test
    public void uninstallAsksToDeleteThePackage() throws Exception {
        // bt_3 asks the system to delete the package rather than removing it directly.
        openDetails("Beta").findViewById(R.id.bt_3).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals(Uri.parse("package:com.example.beta"), started.getData());
    }

    @Test
    public void settingsOpensAppDetailsOrFallsBackToTheAppList() throws Exception {
        Dialog dialog = openDetails("Beta");
        // The first tap opens the application details settings for Beta.
        dialog.findViewById(R.id.bt_4).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.example.beta"), started.getData());

        // This registers an activity only for ACTION_MANAGE_APPLICATIONS_SETTINGS and turns on
        // checkActivities, so an intent with no matching activity now throws. The details-settings
        // intent fails, and the second tap falls back to the app list.
        ComponentName manage = new ComponentName("com.android.settings", "ManageApplications");
        shadowOf(pm).addActivityIfNotPresent(manage);
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(manage, filter);
        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.findViewById(R.id.bt_4).performClick();
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void storeOpensTheMarketPage() throws Exception {
        // bt_5 opens Beta's page through the market scheme.
        openDetails("Beta").findViewById(R.id.bt_5).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.beta"), started.getData());
    }
}
