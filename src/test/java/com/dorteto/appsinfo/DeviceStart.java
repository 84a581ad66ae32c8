/*
 * Asserts nothing and exists only for its printout. Installing before the activity is built lets
 * the first background load see all three apps, and waiting afterwards lets the grid fill before
 * it is read.
 */
package com.dorteto.appsinfo;

import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric stands in for the device. Installs three sample apps (one without a
 * launcher), starts MainActivity as Android does and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    @Test
    public void start() throws Exception {
        SampleApps.install("com.example.notes", "메모장", true);
        SampleApps.install("com.example.camera", "Camera", true);
        // Has no launcher activity, so it is left out of the default grid, which lists only
        // launchable apps.
        SampleApps.install("com.example.service", "Background Service", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grid fills in the background; printing before the progress view is hidden would show
        // an unfinished grid.
        SampleApps.idleUntilLoaded(activity);

        System.out.println("== toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        GridView grid = activity.findViewById(R.id.gridview);
        System.out.println("== grid:");
        // Labels print in the grid's order, which the loader sorts with a case-insensitive
        // collator.
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println("   " + ((AppItem) grid.getItemAtPosition(i)).getName());
        }
        ListView side = activity.findViewById(R.id.listview);
        System.out.println("== side list:");
        // The side-list rows are fixed and present at once; they do not wait for the load.
        for (int i = 0; i < side.getCount(); i++) {
            System.out.println("   " + ((RecommendedApp) side.getItemAtPosition(i)).getTitle());
        }
    }
}
