/*
 * Lists installed apps in a grid. Tapping one shows a text report of that package's components,
 * permissions, certificates and hashes, with buttons to launch, export, uninstall, open its
 * settings or open its store page. AppLoadTask reads the package list in the background and sorts
 * it by label with LabelComparator, then hands the result to appList on the UI thread for
 * AppListAdapter to draw. A tap runs AppDetailTask, which stores the looked-up package in the
 * packageInfo field and builds the report; showAppDialog then shows it. The save-text and save-APK
 * permission listeners read that same field later, so they act on whichever package was opened
 * last. The drawer shows a fixed list of recommended apps through SideListAdapter, and each one
 * opens its store page.
 */
package com.dorteto.appsinfo;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import io.fabric.sdk.android.Fabric;

/**
 * The adapters, tasks and listeners are inner classes that read and write this activity's fields
 * directly. onCreate must assign packageManager, appAdapter and progressBar before any task or
 * menu handler runs.
 */
public class MainActivity extends ADActivity implements NavigationView.OnNavigationItemSelectedListener  {

    /**
     * Backing list for the grid. It is replaced only in AppLoadTask.onPostExecute on the UI thread
     * and emptied by the menu handler before a reload. Each AppItem keeps its own checked flag, so
     * a recycled grid cell can redraw the right check state.
     */
    private List<AppItem> appList = new ArrayList<AppItem>();
    private AppListAdapter appAdapter;
    private ProgressBarCircularIndeterminate progressBar;
    private PackageManager packageManager;
    /**
     * Package from the latest AppDetailTask lookup, with activities, services, receivers,
     * providers, permissions and signatures filled in. The detail dialog, its buttons and both
     * permission listeners read it only when they fire. Opening another app first therefore
     * changes what they act on.
     */
    private PackageInfo packageInfo;

    /**
     * Filled once in onCreate with the recommended entries and shown in the drawer by
     * SideListAdapter.
     */
    private List<RecommendedApp> sideItems = new ArrayList<RecommendedApp>();

    private Menu menu;

    // Selection Mode
    private boolean selectionMode = false;
    // Filter Mode: 0 = launchable apps, 1 = all apps
    private int filterMode = 0;
    private ArrayList<String> selectedPackages = new ArrayList<String>();

    // Export Information
    private String pendingContent;

    private SharedPreferences prefs;

    /**
     * Runs after TedPermission has checked WRITE_EXTERNAL_STORAGE for the dialog's save-info
     * button. It relies on pendingContent being set by that button just before the check, and on
     * packageInfo still holding the app whose dialog was open.
     */
    PermissionListener saveTextPermission = new PermissionListener() {
        @Override
        public void onPermissionGranted() {

            String storageMsg = "";
            // The file name wraps the app label, so a label "Maps" gives "[AppInfo]Maps.txt".
            // saveToStorage places it at the external storage root, and saving the same app again
            // overwrites that file.
            String fName = "[AppInfo]" + packageInfo.applicationInfo.loadLabel(packageManager).toString() + ".txt";
            // The message names the file in both cases; only the text after the name depends on
            // whether saveToStorage returned true.
            if (saveToStorage(fName, pendingContent)) storageMsg = fName + "로 저장되었습니다.";
            else storageMsg = fName + "을 저장하지 못했습니다.";
            MessageUtils.showMessage(MainActivity.this,storageMsg);
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // Nothing is written when permission is refused; the toast lists the denied permission
            // names.
            Toast.makeText(MainActivity.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Same permission flow as saveTextPermission, but started from the export confirmation in the
     * detail dialog. The package exported is whatever packageInfo holds when the grant arrives.
     */
    PermissionListener saveApkPermission = new PermissionListener() {
        @Override
        public void onPermissionGranted() {

            // Save APK
            boolean exported = ApkExporter.export(MainActivity.this, packageInfo, packageManager);

            // The success or failure string resource is appended directly after the label, so the
            // outcome reads as one message about that app.
            MessageUtils.showMessage(MainActivity.this,
                    packageInfo.applicationInfo.loadLabel(packageManager) + MainActivity.this.getString(exported ? R.string.apk_saved : R.string.apk_save_failed));
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Toast.makeText(MainActivity.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
        }
    };


    /**
     * Order matters here. Crashlytics starts before the layout is set. packageManager, appAdapter
     * and progressBar are assigned before AppLoadTask is executed, because its onPreExecute and
     * doInBackground use all three.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.applist_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 플로팅 버튼 제거
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The layout's floating button is hidden right away, so it never shows on this screen.
        fab.setVisibility(View.GONE);

        // Banner AD
        showAd(18, R.id.ad_banner_layout);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's home button to the drawer. The two string resources are
        // the accessibility descriptions for the open and closed states.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.common_open_on_phone, R.string.apk_saved);

        drawer.setDrawerListener(toggle);
        // syncState runs after the listener is set so the toolbar icon matches the drawer's
        // current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        packageManager = getPackageManager();
        appAdapter = new AppListAdapter();

        // The grid starts empty and fills when AppLoadTask's onPostExecute notifies appAdapter.
        GridView gv = (GridView) findViewById(R.id.gridview);
        gv.setAdapter(appAdapter);

        progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.progress_circular);

        // filterMode is still 0 here, so the first load lists only packages that have a launch
        // intent.
        new AppLoadTask().execute(true);


        /*
        Enter the information of the PICTURE(R.drawable), app title and Package Name. :-)
         */
        RecommendedApp lib_0 = new RecommendedApp();
        // Each recommended entry needs three things: a drawable shown in the drawer, a store
        // package id that becomes the market URI on tap, and a title shown next to the icon.
        lib_0.setIconRes(R.drawable.app_1);
        lib_0.setPackageName("example.promo.app1");
        lib_0.setTitle("\ubab0\ub798\uce74\ud1a1");

        RecommendedApp lib_1 = new RecommendedApp();
        lib_1.setIconRes(R.drawable.app_2);
        lib_1.setPackageName("example.promo.app2");
        lib_1.setTitle("\ubab0\ud3f0\ub9e4\ub2c8\uc800");

        RecommendedApp lib_2 = new RecommendedApp();
        lib_2.setIconRes(R.drawable.app_3);
        lib_2.setPackageName("example.promo.app3");
        lib_2.setTitle("\ubbf8\ubbf8\uc0f5");

        RecommendedApp lib_3 = new RecommendedApp();
        lib_3.setIconRes(R.drawable.app_4);
        lib_3.setPackageName("example.promo.app4");
        lib_3.setTitle("\ud3ec\ucf13\ubaac\uace0 \ud55c\uad6d\uccb4\uc721\uad00");

        RecommendedApp lib_4 = new RecommendedApp();
        lib_4.setIconRes(R.drawable.app_5);
        lib_4.setPackageName("example.promo.app5");
        lib_4.setTitle("\ub9c8\uc774\ubba4\uc9c1");

        RecommendedApp lib_5 = new RecommendedApp();
        lib_5.setIconRes(R.drawable.app_6);
        lib_5.setPackageName("example.promo.app6");
        lib_5.setTitle("\uc194\ud1a1\ud1a1");

        RecommendedApp lib_6 = new RecommendedApp();
        lib_6.setIconRes(R.drawable.app_7);
        lib_6.setPackageName("example.promo.app7");
        lib_6.setTitle("\ub3fc\uc9c0\ud0a4\uc6b0\uae30");

        RecommendedApp lib_7 = new RecommendedApp();
        lib_7.setIconRes(R.drawable.app_8);
        lib_7.setPackageName("example.promo.app8");
        lib_7.setTitle("\uaf2c\ub9c8\ud0a4\uc6b0\uae30");

        RecommendedApp lib_8 = new RecommendedApp();
        lib_8.setIconRes(R.drawable.app_9);
        lib_8.setPackageName("example.promo.app9");
        lib_8.setTitle("\uce90\uc2dc\uc6d4\ub4dc");

        // The drawer shows the entries in the order they are added here.
        sideItems.add(lib_0);
        sideItems.add(lib_1);
        sideItems.add(lib_2);
        sideItems.add(lib_3);
        sideItems.add(lib_4);
        sideItems.add(lib_5);
        sideItems.add(lib_6);
        sideItems.add(lib_7);
        sideItems.add(lib_8);

        SideListAdapter adapter = new SideListAdapter();
        ListView lv = (ListView) findViewById(R.id.listview);
        // The drawer ListView reads sideItems through this adapter. sideItems is complete at this
        // point, so no later notify is needed.
        lv.setAdapter(adapter);

    }

    /**
     * Back first closes an open drawer. Only when the drawer is already closed does it leave the
     * activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The inflated menu is kept so the activity holds a reference to its own options menu.
        this.menu = menu;

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While progressBar is visible, an AppLoadTask is running. Refusing here keeps a second
        // load from starting until the first one hides the bar in onPostExecute, and the method
        // returns false.
        if(progressBar.getVisibility() == View.VISIBLE){
            MessageUtils.showToast(this, getString(R.string.retry_after_loading), Toast.LENGTH_SHORT);
        }else {

            switch (item.getItemId()) {
                case R.id.action_download: {
                    // filterMode must be set before the task is executed, because doInBackground
                    // reads it to choose the package filter. Mode 0 keeps launchable apps only.
                    filterMode = 0;
                    // Clearing and notifying first empties the grid at once, so stale cells do not
                    // show while the new list loads.
                    appList.clear();
                    appAdapter.notifyDataSetChanged();
                    new AppLoadTask().execute(true);
                    break;
                }
                case R.id.action_all:
                    // Mode 1 lists every installed package, including those without a launcher
                    // entry.
                    filterMode = 1;
                    appList.clear();
                    appAdapter.notifyDataSetChanged();
                    new AppLoadTask().execute(true);
                    break;
            }

            // Any other item, including the two above after their reload starts, is passed to the
            // superclass.
            return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Handles the result for any request code. On versions after KitKat, it keeps read and
        // write access to the returned document tree across restarts by taking a persistable
        // grant. Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            Uri uri = null;
            // check is above kitkat
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                uri = resultData.getData();
                DocumentFile.fromTreeUri(this, uri);
                grantUriPermission(this.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }


    /**
     * Closes the drawer for any item and reports the item as handled by returning true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        menuItem.getItemId();

        String marketURI = "";
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        if(!"".equals("")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + marketURI));
            startActivity(intent);
        }

        return true;
    }

    /**
     * Adapter over appList for the grid. Each cell shows the app's label and icon, plus a check
     * overlay driven by the item's checked flag.
     */
    public class AppListAdapter extends BaseAdapter {

        AppListAdapter(){

        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return getAppItem(position);
        }

        public AppItem getAppItem(int position) {
            return appList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart by position only.
            return 0;
        }

        /**
         * Inflates a new cell when no view is recycled, and otherwise reuses the views cached in
         * its tag. Both paths set a new click listener, so the listener always refers to the
         * position bound now. A listener kept from an earlier binding would open or toggle the
         * wrong app.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.applist_item, null);

                TextView tvName = (TextView) convertView.findViewById(R.id.tv_grid);
                ImageView iv = (ImageView) convertView.findViewById(R.id.iv_grid);
                final LinearLayout checkView = (LinearLayout) convertView.findViewById(R.id.check);

                final String appName = appList.get(position).getName();

                // The overlay state comes from the item itself, not from whatever a previous
                // binding left on the view.
                if(appList.get(position).isChecked()){
                    checkView.setVisibility(View.VISIBLE);
                }else{
                    checkView.setVisibility(View.GONE);
                }

                tvName.setText(appName);
                iv.setImageDrawable(appList.get(position).getIcon());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In selection mode, a tap flips the item's checked flag and the overlay
                        // together so they stay in step. Otherwise the tap starts AppDetailTask
                        // for that package name.
                        if(selectionMode){
                            if(!appList.get(position).isChecked()){
                                checkView.setVisibility(View.VISIBLE);
                                appList.get(position).setChecked(true);
                            }else{
                                checkView.setVisibility(View.GONE);
                                appList.get(position).setChecked(false);
                            }

                        }else {
                            new AppDetailTask().execute(appList.get(position).getPackageName());
                        }
                    }
                });



                // Caching the three child views in the tag lets the reuse branch skip
                // findViewById.
                AppViewHolder viewHolder = new AppViewHolder(tvName, iv, checkView);
                convertView.setTag(viewHolder);

            } else {
                // Reuse branch: the holder's views now belong to a new position, so the label,
                // icon, overlay and listener are all rebound.
                final AppViewHolder viewHolder = (AppViewHolder) convertView.getTag();
                final String appName = appList.get(position).getName();


                if(appList.get(position).isChecked()){
                    viewHolder.checkView.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.checkView.setVisibility(View.GONE);
                }

                viewHolder.nameView.setText(appName);
                viewHolder.iconView.setImageDrawable(appList.get(position).getIcon());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(selectionMode){
                            if(!appList.get(position).isChecked()){
                                viewHolder.checkView.setVisibility(View.VISIBLE);
                                appList.get(position).setChecked(true);
                            }else{
                                viewHolder.checkView.setVisibility(View.GONE);
                                appList.get(position).setChecked(false);
                            }

                        }else {
                            new AppDetailTask().execute(appList.get(position).getPackageName());
                        }
                    }
                });
            }
            return convertView;
        }

    }

    /**
     * Same view-holder pattern as AppListAdapter, over sideItems. Each row opens the store page
     * for its package.
     */
    public class SideListAdapter extends BaseAdapter {

        SideListAdapter(){

        }

        @Override
        public int getCount() {
            return sideItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getSideItem(position);
        }

        public RecommendedApp getSideItem(int position) {
            return sideItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are told apart by position only.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.side_item, null);

                TextView tvName = (TextView) convertView.findViewById(R.id.tv_grid);
                ImageView iv = (ImageView) convertView.findViewById(R.id.iv_grid);

                final String appName = sideItems.get(position).getTitle();

                tvName.setText(appName);
                // The icon is loaded from its drawable resource id each time a row is bound.
                iv.setImageDrawable(getResources().getDrawable(sideItems.get(position).getIconRes()));

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + sideItems.get(position).getPackageName()));
                        startActivity(intent);
                    }
                });

                SideViewHolder viewHolder = new SideViewHolder(tvName, iv);
                convertView.setTag(viewHolder);

            } else {
                // On reuse, the cached views get the new position's title and icon, and a new
                // listener replaces the old one.
                SideViewHolder viewHolder = (SideViewHolder) convertView.getTag();
                final String appName = sideItems.get(position).getTitle();

                viewHolder.nameView.setText(appName);
                viewHolder.iconView.setImageDrawable(getResources().getDrawable(sideItems.get(position).getIconRes()));

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + sideItems.get(position).getPackageName()));
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }

    }

    /**
     * Holds the three child views of one grid cell. They are final because a cell keeps the same
     * views for its whole life.
     */
    private class AppViewHolder {

        public final TextView nameView;
        public final ImageView iconView;
        public final LinearLayout checkView;

        public AppViewHolder(TextView tvName, ImageView iv, LinearLayout checkView) {
            this.nameView = tvName;
            this.iconView = iv;
            this.checkView = checkView;
        }
    }
    /**
     * Holds the title and icon views of one drawer row.
     */
    private class SideViewHolder {

        public final TextView nameView;
        public final ImageView iconView;

        public SideViewHolder(TextView tvName, ImageView iv) {
            this.nameView = tvName;
            this.iconView = iv;
        }
    }

    /**
     * Loads the installed package list off the UI thread and shows progressBar while it runs.
     * loadedApps is private to each task instance, so the work never touches appList until
     * onPostExecute.
     */
    public class AppLoadTask extends AsyncTask<Boolean, Void, Void> {

        // Filled in the background; appList takes it over on the UI thread in onPostExecute.
        private final List<AppItem> loadedApps = new ArrayList<AppItem>();

        @Override
        protected void onPreExecute() {
            // A visible progressBar also makes onOptionsItemSelected refuse a reload.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Boolean... loadLaunchable) {

            List<PackageInfo> packageInfos = new ArrayList<>();

            // Filter Mode - Download App
            if (filterMode == 0) {
                Iterator<PackageInfo> appinfo_itr = packageManager.getInstalledPackages(0).iterator();
                PackageInfo pInfo;
                while (appinfo_itr.hasNext()) {
                    pInfo = appinfo_itr.next();
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pInfo.applicationInfo.packageName);
                    // A null launch intent means the package has no launcher entry, so mode 0
                    // skips it.
                    if (launchIntent == null) {
                        continue;
                    } else {
                        packageInfos.add(pInfo);
                    }
                }
                // Filter Mode - All App
            } else {
                Iterator<PackageInfo> appinfo_itr = packageManager.getInstalledPackages(0).iterator();
                PackageInfo pInfo;
                while (appinfo_itr.hasNext()) {
                    pInfo = appinfo_itr.next();
                    packageInfos.add(pInfo);
                }
            }

            // Sorting happens before the items are built, so the list comes out in label order.
            Collections.sort(packageInfos, new LabelComparator());

            for (PackageInfo packageInfo : packageInfos) {
                AppItem appItem = new AppItem();
                appItem.setName(packageInfo.applicationInfo.loadLabel(packageManager).toString());
                appItem.setPackageName(packageInfo.applicationInfo.packageName);
                // getApplicationIcon throws NameNotFoundException if the package can no longer be
                // found. The item is then still listed, but without an icon.
                try {
                    appItem.setIcon(packageManager.getApplicationIcon(packageInfo.applicationInfo.packageName));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                loadedApps.add(appItem);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // appList is replaced only here, on the UI thread, once the background fill is done,
            // and the adapter learns of it at once.
            appList.clear();
            appList.addAll(loadedApps);
            appAdapter.notifyDataSetChanged();
            // Hiding the bar also lets the menu start loads again.
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Orders PackageInfo objects by app label, using a Korean-locale Collator at PRIMARY strength.
     * Labels that differ only in case or accents compare equal: "app" and "App" give 0, and
     * Collections.sort, being stable, keeps their listed order. Labels are loaded again on every
     * comparison.
     */
    private class LabelComparator implements Comparator {
        Collator collator = Collator.getInstance(Locale.KOREAN);

        public int compareLabels(final PackageInfo o1, final PackageInfo o2) {
            // PRIMARY strength compares base letters only; setting it on every call always sets
            // the same value.
            collator.setStrength(Collator.PRIMARY);
            final CharSequence label1 = o1.applicationInfo.loadLabel(packageManager);
            final CharSequence label2 = o2.applicationInfo.loadLabel(packageManager);
            return collator.compare(label1.toString(), label2.toString());
        }

        @Override
        public int compare(final Object o1, final Object o2) {
            // Raw Comparator; the casts throw ClassCastException if anything other than
            // PackageInfo is sorted with it.
            return compareLabels((PackageInfo) o1, (PackageInfo) o2);
        }
    }


    /**
     * Shows a loading dialog that can't be cancelled, builds the report for one package name in
     * the background, then shows it in an InfoDialog with action buttons. As a side effect, it
     * replaces the activity's packageInfo field, which everything in that dialog reads later.
     */
    public class AppDetailTask extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // ProgressDialog.show already displays the dialog. setCancelable(false) keeps the user
            // from dismissing it while the report is built.
            progressDialog = ProgressDialog.show(MainActivity.this, "", MainActivity.this.getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... packageName) {

            String appDetails = "";

            try {
                // Get Package Info
                packageInfo = getPackageManager().getPackageInfo( packageName[0],
                        PackageManager.GET_ACTIVITIES
                                | PackageManager.GET_SERVICES
                                | PackageManager.GET_RECEIVERS
                                | PackageManager.GET_PROVIDERS
                                | PackageManager.GET_PERMISSIONS
                                | PackageManager.GET_SIGNATURES
                                | PackageManager.GET_SHARED_LIBRARY_FILES
                                | PackageManager.GET_URI_PERMISSION_PATTERNS);

                // File Size ex) KiB, MiB..
                File appFile = new File(packageInfo.applicationInfo.publicSourceDir);
                // File.length returns 0 when the file can't be read. A 5,000,000-byte APK prints
                // as "4.8 MB"; see formatSize.
                String fileSize = formatSize(appFile.length());

                // File Date
                SimpleDateFormat entryDateFormatter = new SimpleDateFormat("yyyy년 MM월 dd일 HH시 mm분 ss초");

                // Set AppDetails
                {
                    // Package Name
                    appDetails += getString(R.string.package_name);
                    appDetails += packageInfo.packageName + "\n";

                    // File Path
                    appDetails += getString(R.string.file_path);
                    appDetails += packageInfo.applicationInfo.publicSourceDir + "\n";

                    // File Size
                    appDetails += getString(R.string.file_size);
                    appDetails += fileSize + "\n";

                    // Version Info
                    appDetails += getString(R.string.version_info);
                    // Version shows as name followed by code in parentheses, for example
                    // "1.2(12)".
                    appDetails += packageInfo.versionName + "(" + packageInfo.versionCode + ")" + "\n";

                    // First Install Time
                    appDetails += getString(R.string.first_install_dt);
                    try {
                        // NoSuchFieldError is caught for fields that may be missing from the
                        // platform's PackageInfo at run time. In that case the line is left empty
                        // and the report goes on.
                        appDetails += entryDateFormatter.format(packageInfo.firstInstallTime) + "\n";
                    } catch (NoSuchFieldError e) {
                        appDetails += "\n";
                    }

                    // Last Update Time
                    appDetails += getString(R.string.last_update_dt);
                    try {
                        appDetails += entryDateFormatter.format(packageInfo.lastUpdateTime) + "\n";
                    } catch (NoSuchFieldError e) {
                        appDetails += "\n";
                    }

                    // SDK_INT min
                    appDetails += getString(R.string.min_sdk_version);
                    try {
                        // Same guard as the install times, for an ApplicationInfo field that may
                        // be missing at run time.
                        appDetails += packageInfo.applicationInfo.minSdkVersion + "\n";
                    } catch (NoSuchFieldError e) {
                        appDetails += "\n";
                    }

                    // SDK_INT target
                    appDetails += getString(R.string.target_sdk_version);
                    appDetails += packageInfo.applicationInfo.targetSdkVersion + "\n";

                    // UID
                    appDetails += getString(R.string.uid);
                    appDetails += packageInfo.applicationInfo.uid + "\n";

                    // Activity List
                    appDetails += getString(R.string.activity_info);
                    // The array is null when the package declares no activities, and then the
                    // heading is followed by no_info.
                    if (packageInfo.activities != null) {
                        for (ActivityInfo activityInfo : packageInfo.activities) {
                            appDetails += activityInfo.name + "\n";
                        }
                    } else appDetails += getString(R.string.no_info);

                    // Lib Path
                    appDetails += getString(R.string.native_lib_path);
                    if (packageInfo.applicationInfo.nativeLibraryDir != null) {
                        appDetails += packageInfo.applicationInfo.nativeLibraryDir + "\n";
                    } else appDetails += getString(R.string.no_info);

                    // Service List
                    appDetails += getString(R.string.service_info);
                    if (packageInfo.services != null) {
                        for (ServiceInfo serviceInfo : packageInfo.services) {
                            appDetails += serviceInfo.name + "\n";
                        }
                    } else appDetails += getString(R.string.no_info);

                    // Receiver List
                    appDetails += getString(R.string.receiver_info);
                    if (packageInfo.receivers != null) {
                        for (ActivityInfo receiverInfo : packageInfo.receivers) {
                            appDetails += receiverInfo.name + "\n";
                        }
                    } else appDetails += getString(R.string.no_info);

                    // Provider List
                    appDetails += getString(R.string.provider_info);
                    if (packageInfo.providers != null) {
                        for (ProviderInfo providerInfo : packageInfo.providers) {
                            appDetails += providerInfo.name + "\n";
                        }
                    } else appDetails += getString(R.string.no_info);

                    // Permission List
                    appDetails += getString(R.string.permission_info);
                    // Each requested permission is followed by its group description from
                    // getPermissionDescription. That line is empty when no group is found.
                    if (packageInfo.requestedPermissions != null) {
                        for (String permission : packageInfo.requestedPermissions) {
                            appDetails += permission + "\n";
                            appDetails += getPermissionDescription(permission);
                        }
                    } else appDetails += getString(R.string.no_info);

                    // Signature Info
                    appDetails += getString(R.string.sign_info);
                    if (packageInfo.signatures == null) {
                        appDetails += getString(R.string.no_sign_info);
                    } else {
                        for (int i = 0; i < packageInfo.signatures.length; i++) {
                            byte[] rawCertData;
                            ByteArrayInputStream bais;
                            try {

                                // Each signature's bytes are parsed as an X.509 certificate, and
                                // its subject, issuer, serial number and public key are appended.
                                // A signature that fails to parse is skipped, and the rest still
                                // print.
                                rawCertData = packageInfo.signatures[i].toByteArray();
                                bais = new ByteArrayInputStream(rawCertData);
                                X509Certificate cert_x509 = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(bais);


                                appDetails += " -SubjectDN\n";
                                appDetails += cert_x509.getSubjectDN() + "\n";
                                appDetails += "\n -IssuerDN\n";
                                appDetails += cert_x509.getIssuerDN() + "\n";
                                appDetails += "\n -SerialNumber\n";
                                appDetails += cert_x509.getSerialNumber() + "\n";
                                appDetails += "\n -PublicKey\n";
                                appDetails += cert_x509.getPublicKey() + "\n";

                            } catch (CertificateException e) {
                                e.printStackTrace();
                            }
                        }

                        appDetails += "\n";
                    }

                    // Digest Info
                    appDetails += getString(R.string.hash_info);

                    appDetails += " - MD5\n";
                    // ApkHasher is asked for five digests of the same package, one per algorithm,
                    // and each is followed by a blank line.
                    appDetails += ApkHasher.hash(MainActivity.this, packageInfo.packageName, ApkHasher.Algorithm.MD5) + "\n\n";

                    appDetails += " - SHA1\n";
                    appDetails += ApkHasher.hash(MainActivity.this, packageInfo.packageName, ApkHasher.Algorithm.SHA1) + "\n\n";

                    appDetails += " - SHA256\n";
                    appDetails += ApkHasher.hash(MainActivity.this, packageInfo.packageName, ApkHasher.Algorithm.SHA256) + "\n\n";

                    appDetails += " - SHA384\n";
                    appDetails += ApkHasher.hash(MainActivity.this, packageInfo.packageName, ApkHasher.Algorithm.SHA384) + "\n\n";

                    appDetails += " - SHA512\n";
                    appDetails += ApkHasher.hash(MainActivity.this, packageInfo.packageName, ApkHasher.Algorithm.SHA512) + "\n\n";

                    appDetails += getString(R.string.key_hash_info) + "\n";
                    // Base64 of the first signature's SHA-1 digest. It ends in its own line break,
                    // so no newline is added here.
                    appDetails += getSignatureHash(packageInfo.packageName);



                }

            } catch (PackageManager.NameNotFoundException e) {
                // Only the package lookup throws here. When it fails, the loading dialog is closed
                // and null is returned, so no info dialog is shown.
                if (progressDialog != null) progressDialog.dismiss();
                e.printStackTrace();
                appDetails = null;
            }

            return appDetails;
        }

        @Override
        protected void onPostExecute(String content) {
            // Show Dialog

            if (content != null) showAppDialog(content);
        }

        /**
         * Builds the report dialog titled with the app label. save_info copies the report into
         * pendingContent and asks for storage permission, and saveTextPermission then does the
         * writing. Five buttons in layout_bt act on packageInfo: launch, export, uninstall, app
         * settings and store page.
         */
        protected void showAppDialog(final String content) {

            if (progressDialog != null) progressDialog.dismiss();

            InfoDialog.Builder mDialog = new InfoDialog.Builder(MainActivity.this);
            mDialog.setTitle(packageInfo.applicationInfo.loadLabel(packageManager).toString())
                    .setMessage(content)
                    .setPositiveButton(MainActivity.this.getString(R.string.save_info), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // pendingContent has to be set before the permission check, because
                            // saveTextPermission reads it whenever the grant arrives.
                            pendingContent = content;


                            new TedPermission(MainActivity.this)
                                    .setPermissionListener(saveTextPermission)
                                    .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                                    .setPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                                    .check();
                        }
                    });

            try {
                // create needs the app icon. If the package can't be found by now, no dialog is
                // shown at all and the exception is only printed.
                final Dialog buttonDialog = mDialog.create(packageManager.getApplicationIcon(packageInfo.packageName));
                buttonDialog.setCancelable(true);
                LinearLayout layout = (LinearLayout) buttonDialog.findViewById(R.id.layout_bt);
                // layout_bt holds the five action buttons; it is made visible only in this dialog.
                layout.setVisibility(View.VISIBLE);

                Button bt_1 = (Button) buttonDialog.findViewById(R.id.bt_1);
                bt_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // getLaunchIntentForPackage returns null for a package without a
                            // launcher entry. Any failure to start it ends in the error message.
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                            startActivity(launchIntent);//null pointer check in case package name was not found
                        } catch (Exception e) {
                            MessageUtils.showMessage(MainActivity.this,MainActivity.this.getString(R.string.error_execute_app));
                        }
                    }
                });

                Button bt_2 = (Button) buttonDialog.findViewById(R.id.bt_2);
                bt_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A second InfoDialog asks for confirmation and names the external storage
                        // root as the destination. Its positive button leads to saveApkPermission.
                        String appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                        InfoDialog.Builder mDialog = new InfoDialog.Builder(MainActivity.this);
                        mDialog.setTitle(appName)
                                .setMessage(appName + "을 추출하시겠습니까?" + "\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " 에 파일이 저장됩니다.")
                                .setPositiveButton(MainActivity.this.getString(R.string.sava_apk), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The confirmation closes before the permission request,
                                        // so only the permission prompt is left on screen.
                                        dialog.dismiss();
                                        new TedPermission(MainActivity.this)
                                                .setPermissionListener(saveApkPermission)
                                                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                                                .setPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                                                .check();
                                    }
                                });

                        try {
                            final Dialog mDialogAlert = mDialog.create(packageManager.getApplicationIcon(packageInfo.packageName));
                            mDialogAlert.setCancelable(true);
                            mDialogAlert.show();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                    }
                });

                Button bt_3 = (Button) buttonDialog.findViewById(R.id.bt_3);
                bt_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DELETE with a package: URI, such as package:com.example.app,
                        // opens the system's uninstall prompt for that package.
                        Intent intent = new Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:" + packageInfo.packageName));
                        startActivity(intent);
                    }
                });

                Button bt_4 = (Button) buttonDialog.findViewById(R.id.bt_4);
                bt_4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selectedPackage = packageInfo.packageName;
                        try {
                            // Opens the system settings page for this one package. If no activity
                            // handles that action, the general applications list opens instead.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + selectedPackage));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                        }
                    }
                });

                Button bt_5 = (Button) buttonDialog.findViewById(R.id.bt_5);
                bt_5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens the store page for the package shown in the dialog.
                        intent.setData(Uri.parse("market://details?id=" + packageInfo.packageName));
                        startActivity(intent);
                    }
                });


                // The dialog is shown only after all five buttons are wired.
                buttonDialog.show();

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Size is in bytes, and the printed value is always the remaining size divided by 1024. Trace
     * for 5,000,000: one shift gives 4882 with unitIndex 1; then 4882 > 1024 raises unitIndex to
     * 2; 4882/1024 ≈ 4.77 prints "4.8 MB". For 2000: no shift, unitIndex becomes 1, and it prints
     * "2.0 kB". Up to 1024 bytes the unit letter is a blank, so 500 prints "0.5  B".
     */
    private String formatSize(long size) {
        // Shift down by 1024 until the value fits the unit shown
        int unitIndex = 0;
        // The loop stops once size is at most 1,048,576. After the check below, dividing by 1024
        // then gives a value no greater than 1024 in the chosen unit.
        for (; size > 1048576L; size >>= 10) {
            unitIndex++;
        }
        if (size > 1024L) {
            unitIndex++;
        }
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        return String.format("%.1f %cB", size / 1024.0f, " kMGTPE".charAt(unitIndex));
    }

    /**
     * Returns "(<group description>)\n" for a permission whose group can be found, and an empty
     * string otherwise. Failures in either lookup are printed and never stop the report being
     * built.
     */
    private String getPermissionDescription(String permissionName) {

        String permissionDes = "";

        try {
            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionName, PackageManager.GET_META_DATA);

            PermissionGroupInfo permissionGroupInfo = null;
            try {
                // The group lookup only runs after the permission itself is found. A missing group
                // leaves permissionDes empty.
                permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
                CharSequence permissionGroupInfoDes = permissionGroupInfo.loadDescription(packageManager);
                permissionDes = "(" + permissionGroupInfoDes.toString() + ")\n";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return permissionDes;

    }



    /**
     * Writes result under the external storage root only when storage is mounted, and returns
     * whether it was written. A write replaces any earlier contents of the file.
     */
    private boolean saveToStorage(String path, String result) {

        boolean saved = false;

        // Nothing is written unless external storage is mounted; then saved stays false.
        String state = Environment.getExternalStorageState();
        if (true == state.equals(Environment.MEDIA_MOUNTED)) {

            // 절대경로(루트 경로)를 얻음
            String getExternalStorage = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();

            File saveDirectory = new File(getExternalStorage);
            // Both branches write the same way. The first runs only when the root directory is
            // missing, and it writes nothing if mkdirs fails.
            if (!saveDirectory.exists()) {
                if (true == saveDirectory.mkdirs()) {
                    File file;
                    FileOutputStream outStream = null;

                    file = new File(getExternalStorage + "/" + path);
                    try {
                        // createNewFile returns false for a file that already exists. isFile is
                        // still true in that case, so the write goes on and FileOutputStream
                        // truncates the old contents.
                        file.createNewFile();

                        if (file.isFile()) {
                            outStream = new FileOutputStream(file);
                            // getBytes uses the platform default charset to encode the report.
                            outStream.write(result.getBytes());
                            outStream.flush();
                            outStream.close();
                            // saved turns true only after write, flush and close all succeed. An
                            // IOException leaves it false with nothing reported.
                            saved = true;
                        }
                    } catch (IOException e) {

                    } finally {
                        try {
                            // Closing again in finally covers a failure after the stream was
                            // opened; an error from this close is ignored.
                            if (outStream != null) outStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {

                File file;
                FileOutputStream outStream = null;

                file = new File(getExternalStorage + "/" + path);
                try {
                    // createNewFile returns false for a file that already exists. isFile is still
                    // true in that case, so the write goes on and FileOutputStream truncates the
                    // old contents.
                    file.createNewFile();

                    if (file.isFile()) {
                        outStream = new FileOutputStream(file);
                        outStream.write(result.getBytes());
                        outStream.flush();
                        outStream.close();
                        // saved turns true only after write, flush and close all succeed. An
                        // IOException leaves it false with nothing reported.
                        saved = true;
                    }
                } catch (IOException e) {

                } finally {
                    try {
                        if (outStream != null) outStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return saved;
    }

    /**
     * Looks up the package again with only GET_SIGNATURES and digests the first signature's bytes
     * with "SHA", which names SHA-1 among the standard MessageDigest algorithms. The 20-byte
     * digest becomes 28 Base64 characters plus a line break. An empty signature array, or any
     * exception, gives an empty string; exceptions are logged under the tag "name not found".
     */
    private String getSignatureHash(String pkgname) {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo pkginfo = manager.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed
            for (int i = 0; 0 < pkginfo.signatures.length; ++i) {
                Signature sign = pkginfo.signatures[i];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sign.toByteArray());

                // Base64.DEFAULT ends the result with a line break.
                return new String(Base64.encode(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            Log.e("name not found", e.toString());
        }
        return "";
    }

}
