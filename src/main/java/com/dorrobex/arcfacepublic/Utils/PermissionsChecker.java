/*
 * Checks permissions against a context: lacksPermissions returns true as soon as one given
 * permission is denied, and false when all are granted or none are passed.
 */
package com.dorrobex.arcfacepublic.Utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsChecker {
    public static final String[] PERMISSIONS = {"android.permission.READ_PHONE_STATE", "android.permission.CAMERA"};
    private final Context mContext;

    public PermissionsChecker(Context context) {
        this.mContext = context;
    }

    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }
}
