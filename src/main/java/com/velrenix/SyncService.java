package com.velrenix;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;

public class SyncService extends Service {
    /**
     * One adapter per process, shared by every service instance. The lock stops concurrent
     * onCreate calls from building two.
     */
    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapter sSyncAdapter = null;
    /**
     * Throwables that are not Exceptions are wrapped in an Exception with the same message and
     * stack trace before logging. The throwable is then passed to the default handler that was
     * set before this one, which ends the process as it would have without it.
     */
    static final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            if (ex instanceof Exception) {
                Crashlytics.logException(ex);
            } else {
                Exception exception = new Exception(ex.getMessage());
                exception.setStackTrace(ex.getStackTrace());
                Crashlytics.logException(exception);
            }
            if (previousUncaughtExceptionHandler != null)
                previousUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    };
    private static Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler;

    @Override
    public void onCreate() {
        if (Thread.getDefaultUncaughtExceptionHandler() != defaultUncaughtExceptionHandler)
            previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);

        // Essentially, create the sync adapter.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // The three-argument constructor is used only on API 11 and above.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    sSyncAdapter = new SyncAdapter(getApplicationContext(), true, false);
                else
                    sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /**
     * The platform calls onCreate before onBind, so the adapter exists here.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns the Binder object used for Inter-Process Communication.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
