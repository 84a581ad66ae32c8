/*
 * Robolectric tests of the main screen: the toolbar, the background-loaded grid, the two menu
 * filters, the store-link side list, the navigation drawer and the folder-pick result. start()
 * installs launchable alpha and Beta and a launcher-less Hidden before building the activity, so
 * the first load sees them. Tests that read the grid must first wait with
 * SampleApps.idleUntilLoaded, and drawer tests advance the main looper with settle because opening
 * and closing animate.
 */
package com.dorteto.appsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        SampleApps.install("com.example.beta", "Beta", true);
        PackageInfo alpha = SampleApps.install("com.example.alpha", "alpha", true);
        // A styled label: loadLabel gives a Spanned, not a String.
        SpannableString label = new SpannableString("alpha");
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        alpha.applicationInfo.nonLocalizedLabel = label;
        // Installs alpha again so the package manager reports the styled label.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alpha);
        SampleApps.install("com.example.hidden", "Hidden", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<String> gridNames() {
        GridView grid = activity.findViewById(R.id.gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            names.add(((AppItem) grid.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private DrawerLayout openDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        return drawer;
    }

    private static void settle(DrawerLayout drawer) {
        // Lets two seconds of drawer animation run, then computeScroll drives the drawer to its
        // end position, and idle runs whatever callbacks that step posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsToolbarGridSpinnerAndSideList() throws Exception {
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertTrue(activity.getSupportActionBar().isShowing());
        ListView side = activity.findViewById(R.id.listview);
        // The side list already has its nine rows before the grid has finished loading.
        assertEquals(9, side.getCount());
        SampleApps.idleUntilLoaded(activity);
        assertFalse(gridNames().isEmpty());
    }

    @Test
    public void firstLoadListsLaunchableAppsByLabel() throws Exception {
        SampleApps.idleUntilLoaded(activity);
        // The collator ignores case: "alpha" comes before "Beta".
        assertEquals(Arrays.asList("alpha", "Beta", "앱 정보"), gridNames());
        GridView grid = activity.findViewById(R.id.gridview);
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("alpha", ((TextView) row.findViewById(R.id.tv_grid)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.iv_grid)).getDrawable() != null);
    }

    @Test
    public void menuAllListsEveryAppAndDownloadGoesBack() throws Exception {
        SampleApps.idleUntilLoaded(activity);
        // The background fill runs at once; the grid and its adapter must still agree after it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity).clickMenuItem(R.id.action_all);
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        SampleApps.idleUntilLoaded(activity);
        // action_all adds launcher-less apps such as Hidden, and action_download returns to
        // launchable apps only.
        assertEquals(Arrays.asList("alpha", "Beta", "Hidden", "앱 정보"), gridNames());
        shadowOf(activity).clickMenuItem(R.id.action_download);
        SampleApps.idleUntilLoaded(activity);
        assertEquals(Arrays.asList("alpha", "Beta", "앱 정보"), gridNames());
    }

    @Test
    public void menuWhileLoadingOnlyShowsRetryToast() throws Exception {
        SampleApps.idleUntilLoaded(activity);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        // The click shows the spinner at once, so the load is still running when the next menu
        // item is picked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_circular).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_all);
        // A menu choice made during a load is refused with a toast and does not queue a second
        // load, so Hidden never appears.
        assertEquals(activity.getString(R.string.retry_after_loading), ShadowToast.getTextOfLatestToast());
        SampleApps.idleUntilLoaded(activity);
        assertFalse(gridNames().contains("Hidden"));
    }

    @Test
    public void sideListRowOpensItsStorePage() {
        ListView side = activity.findViewById(R.id.listview);
        // Position 8 is the last of the nine rows, drawn from drawable app_9 with a fixed title.
        View row = side.getAdapter().getView(8, null, side);
        assertEquals("\uce90\uc2dc\uc6d4\ub4dc", ((TextView) row.findViewById(R.id.tv_grid)).getText().toString());
        assertEquals(R.drawable.app_9,
                shadowOf(((ImageView) row.findViewById(R.id.iv_grid)).getDrawable()).getCreatedFromResId());
        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=example.promo.app9"), started.getData());
        // Row 0 links to the first promoted package, so each row carries its own package.
        side.getAdapter().getView(0, null, side).performClick();
        assertEquals(Uri.parse("market://details?id=example.promo.app1"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void navigationItemClosesDrawer() {
        DrawerLayout drawer = openDrawer();
        // Selecting item id 1 is handled (returns true) and closes the drawer without starting any
        // activity.
        assertTrue(activity.onNavigationItemSelected(new RoboMenuItem(1)));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backClosesOpenDrawerThenFinishes() {
        DrawerLayout drawer = openDrawer();
        // The first back press only closes the open drawer; the second, with the drawer closed,
        // finishes the activity.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void folderPickTakesPersistableGrant() {
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Docs");
        // Request code 1 is the folder pick. A cancelled result takes no grant even when it
        // carries a URI.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().setData(tree));
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(tree));
        List<UriPermission> granted = activity.getContentResolver().getPersistedUriPermissions();
        assertEquals(1, granted.size());
        assertEquals(tree, granted.get(0).getUri());
        // A successful pick keeps both read and write access to the tree persistently.
        assertTrue(granted.get(0).isReadPermission() && granted.get(0).isWritePermission());
    }
}
