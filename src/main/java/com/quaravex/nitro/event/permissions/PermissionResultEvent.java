/*
 * Bundles the outcome of a permission request: one granted flag for the whole request rather than
 * for each permission, the request code a receiver uses to match the result to its own request,
 * and the permission names, whose list is kept by reference.
 */
package com.quaravex.nitro.event.permissions;

import java.util.List;

public class PermissionResultEvent {
    private boolean granted;
    private int permissionRequestCode;
    private List<String> permissions;

    public PermissionResultEvent(boolean granted, int permissionRequestCode, List<String> permissions) {
        this.granted = granted;
        this.permissionRequestCode = permissionRequestCode;
        this.permissions = permissions;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }

    public int getPermissionRequestCode() {
        return permissionRequestCode;
    }

    public void setPermissionRequestCode(int permissionRequestCode) {
        this.permissionRequestCode = permissionRequestCode;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
