package com.hjq.permissions;

import java.util.List;

/**
 * Small working replacement for the XXPermissions library (served by no registry here): the
 * answer to a permission request.
 */
public interface OnPermission {
    void hasPermission(List<String> granted, boolean all);

    void noPermission(List<String> denied, boolean never);
}
