package com.orange.update;

/**
 * For internal use only.
 */
class PartnerAppInstallResult {
    /**
     * These codes come from the service through installApp and must match its values.
     */
    static final int INSTALL_SUCCEEDED = 1;
    /**
     * The file to be installed cannot be accessed by apps_orange.
     */
    static final int FILE_READ_FAILED = 2;
    /**
     * Installation failed.
     */
    static final int INSTALL_FAILED = 5;
}
