/*
 * Small replacement for the TedPermission library (not served by any registry here). It checks
 * each permission with the context and does not ask the user: all granted, onPermissionGranted;
 * else it shows the denied message and calls onPermissionDenied with the denied ones.
 */
package com.gun0912.tedpermission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // The callbacks run synchronously inside check(), unlike the library, which reports only
        // after its own request activity returns.
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        // The library's denied dialog also offers a settings button; this one has only OK.
        if (deniedMessage != null) {
            new AlertDialog.Builder(context)
                    .setMessage(deniedMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        listener.onPermissionDenied(denied);
    }
}
