/*
 * Stand-in for the ad service's base activity: showAd places no ad.
 */
package com.dorteto.appsinfo;

import android.support.v7.app.AppCompatActivity;

public class ADActivity extends AppCompatActivity {

    protected void showAd(int adType, int layoutId) {
    }
}
