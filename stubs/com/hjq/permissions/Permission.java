package com.hjq.permissions;

import android.Manifest;

/**
 * Small working replacement for the XXPermissions library (served by no registry here): the
 * permission groups its callers ask for.
 */
public final class Permission {

    public static final class Group {
        public static final String[] STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
