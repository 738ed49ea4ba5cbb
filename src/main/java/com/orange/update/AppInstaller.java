package com.orange.update;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helper to install apps from apps_orange.
 */
public final class AppInstaller {

    private static final String PACKAGE_NAME_APPS_ORANGE = "com.orange.update";

    private static final String ACTION_INSTALL_PACKAGE =
            "com.orange.update.action.INSTALL_PACKAGE";
    private static final String FILE_PROVIDER_AUTHORITIES = ".apps_orange.fileprovider";

    public static final int INSTALL_SUCCEEDED = PartnerAppInstallResult.INSTALL_SUCCEEDED;
    /**
     * ERROR_UNKNOWN, ERROR_API_UNAVAILABLE and ERROR_NO_PERMISSION use values the service does not
     * return (1, 2 and 5), so all codes share one int space.
     */
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_FILE_READ_FAILED = PartnerAppInstallResult.FILE_READ_FAILED;
    public static final int ERROR_API_UNAVAILABLE = 3;
    public static final int ERROR_NO_PERMISSION = 4;
    public static final int ERROR_INSTALL_FAILED = PartnerAppInstallResult.INSTALL_FAILED;

    private static AppInstaller sAppInstaller;

    private ExecutorService mExecutorService;

    private AppInstaller() {
        // With a single thread, installs run one at a time and off the thread that delivers
        // onServiceConnected.
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    public static synchronized AppInstaller getInstance() {
        if (sAppInstaller == null) {
            sAppInstaller = new AppInstaller();
        }
        return sAppInstaller;
    }

    /**
     * The explicit package restricts binding to the apps_orange service.
     */
    private Intent getInstallServiceIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_INSTALL_PACKAGE);
        intent.setPackage(PACKAGE_NAME_APPS_ORANGE);
        return intent;
    }

    /**
     * Installs the file.
     *
     * <p>Installing the file means prompting the user for interactions if necessary. This method
     * blocks until the installation is done, canceled, or has failed.
     *
     * @param context    the context.
     * @param fileName   the name of the file to be installed.
     *
     * @return the result code of the install.
     */
    public int installSync(Context context, String fileName) {
        int result = ERROR_UNKNOWN;
        InstallServiceConnection connection = new InstallServiceConnection(context, fileName, null);
        boolean isServiceBound = false;

        try {
            // A false return without an exception is reported as ERROR_API_UNAVAILABLE below.
            isServiceBound = context.bindService(getInstallServiceIntent(), connection, Context
                    .BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            result = ERROR_NO_PERMISSION;
        } catch (IllegalArgumentException e) {
            result = ERROR_API_UNAVAILABLE;
        }

        if (isServiceBound) {
            try {
                // Do not call this on the main thread. onServiceConnected is delivered there, so
                // mDone would never become true.
                synchronized (connection) {
                    // The install may already have finished before we start waiting.
                    while (!connection.mDone) {
                        // The loop re-checks mDone because wait() may return spuriously.
                        connection.wait();
                    }
                }
                // mResultCode is written before mDone is set under the same lock, so the value
                // read here is the final one.
                result = connection.getResultCode();
            } catch (InterruptedException e) {
                // Keep the interrupt status; return ERROR_UNKNOWN.
                Thread.currentThread().interrupt();
            }
        } else if (ERROR_UNKNOWN == result) {
            result = ERROR_API_UNAVAILABLE;
        }

        return result;
    }

    /**
     * Installs the file asynchronously.
     *
     * @param context  the context.
     * @param fileName the name of the file to be installed.
     * @param callback the callback to receive the result; may be {@code null}.
     */
    public void installAsync(Context context, String fileName, Callback callback) {
        InstallServiceConnection connection =
                new InstallServiceConnection(context, fileName, callback);

        try {
            // Bind failures reach the callback synchronously or through its handler, and the
            // service is never contacted.
            if (!context.bindService(getInstallServiceIntent(), connection, Context
                    .BIND_AUTO_CREATE) && callback != null) {
                callback.dispatch(fileName, ERROR_API_UNAVAILABLE);
            }
        } catch (SecurityException e) {
            if (callback != null) {
                callback.dispatch(fileName, ERROR_NO_PERMISSION);
            }
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.dispatch(fileName, ERROR_API_UNAVAILABLE);
            }
        }
    }

    /**
     * With a null handler, results arrive on the executor thread, or on the caller's thread when
     * binding fails.
     */
    public static abstract class Callback {
        /*package*/ Handler mHandler;

        /**
         * Constructor.
         *
         * @param handler the handler on which methods will be called, could be {@code null}.
         */
        public Callback(Handler handler) {
            mHandler = handler;
        }

        /* package */void dispatch(String fileName, int resultCode) {
            if (null == mHandler) {
                onCompleted(fileName, resultCode);
            } else {
                mHandler.post(new CompletionRunnable(fileName, resultCode));
            }
        }

        /**
         * Called when the installation fails.
         *
         * @param fileName   the name of the file on which the operation is attempted.
         * @param resultCode the result code; will be one of {@link AppInstaller#ERROR_UNKNOWN},
         *                   {@link AppInstaller#ERROR_NO_PERMISSION},
         *                   {@link AppInstaller#ERROR_API_UNAVAILABLE},
         *                   {@link AppInstaller#ERROR_FILE_READ_FAILED}, and {@link
         *                   AppInstaller#ERROR_INSTALL_FAILED}
         */
        public void onFailed(String fileName, int resultCode) {
        }

        /* package */void onCompleted(String fileName, int resultCode) {
            if (INSTALL_SUCCEEDED == resultCode) {
                onInstalled(fileName);
            } else {
                onFailed(fileName, resultCode);
            }
        }

        /**
         * Called when the installation succeeds.
         *
         * @param fileName the name of the file to be installed.
         */
        public void onInstalled(String fileName) {
        }

        private final class CompletionRunnable implements Runnable {
            private String mFileName;
            private int mResultCode;

            private CompletionRunnable(String fileName, int resultCode) {
                mFileName = fileName;
                mResultCode = resultCode;
            }

            @Override
            public void run() {
                onCompleted(mFileName, mResultCode);
            }
        }
    }

    /**
     * There is one instance per install. It serves as both the binding and the task run on the
     * executor.
     */
    private class InstallServiceConnection implements ServiceConnection, Runnable {
        private Context mContext;
        private String mFileName;
        private Callback mCallback;
        private IPartnerAppInstallService mIPartnerAppInstallService;
        private int mResultCode;
        private boolean mDone;

        private InstallServiceConnection(Context context, String fileName, Callback callback) {
            mContext = context;
            mFileName = fileName;
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIPartnerAppInstallService = IPartnerAppInstallService.Stub.asInterface(service);
            mExecutorService.execute(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIPartnerAppInstallService = null;
        }

        @Override
        public void run() {
            // The file must sit directly in this app's external files directory.
            File file = new File(mContext.getExternalFilesDir(null), mFileName);
            if (!file.exists() || !file.canRead()) {
                mResultCode = ERROR_FILE_READ_FAILED;
            } else {
                // The authority is this package name followed by ".apps_orange.fileprovider". Only
                // read access is granted, and only to the installer package.
                try {
                    Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() +
                            FILE_PROVIDER_AUTHORITIES, file);
                    mContext.grantUriPermission(PACKAGE_NAME_APPS_ORANGE, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    IPartnerAppInstallService service = mIPartnerAppInstallService;
                    if (null == service) {
                        throw new RemoteException();
                    }
                    mResultCode = service.installApp(uri);
                    // Map the error codes to be separated from INSTALL_SUCCESS=1.
                    if (PartnerAppInstallResult.FILE_READ_FAILED == mResultCode) {
                        mResultCode = ERROR_FILE_READ_FAILED;
                    } else if (PartnerAppInstallResult.INSTALL_SUCCEEDED != mResultCode) {
                        mResultCode = ERROR_INSTALL_FAILED;
                    }
                } catch (RemoteException e) {
                    mResultCode = ERROR_API_UNAVAILABLE;
                } catch (SecurityException e) {
                    mResultCode = ERROR_NO_PERMISSION;
                } catch (IllegalArgumentException e) {
                    mResultCode = ERROR_FILE_READ_FAILED;
                }
            }
            // Waiters are released before the callback runs, so installSync does not depend on the
            // callback.
            synchronized (this) {
                mDone = true;
                notifyAll();
            }
            if (null != mCallback) {
                mCallback.dispatch(mFileName, mResultCode);
            }
            try {
                // Unbinding comes last. An IllegalArgumentException means the connection is no
                // longer registered.
                mContext.unbindService(this);
            } catch (IllegalArgumentException e) {
                // Do nothing.
            }
        }

        public int getResultCode() {
            return mResultCode;
        }
    }
}
