/*
 * Keeps the application Context in a static field so that storage code can reach the app's files
 * directory. init must run before getDataDirectory, which dereferences that Context.
 */
package com.rentarix.android.shared.browser;

import android.content.Context;

import java.io.File;

/**
 * The app's data folder. The app hands in its Context once at start, before any storage is used.
 */
public class DataDirectory {

    private static Context context;

    private DataDirectory() {}

    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * Context.getFilesDir() of the Context given to init.
     */
    public static File getDataDirectory() {
        return context.getFilesDir();
    }
}
