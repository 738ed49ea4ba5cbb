// Stand-in for Couchbase Lite's DatabaseConfiguration: says in which folder a database keeps its file
// (the app's files dir).
package com.couchbase.lite;

import android.content.Context;

public class DatabaseConfiguration {
    private final String mDirectory;

    public DatabaseConfiguration(Context context) {
        mDirectory = context.getFilesDir().getAbsolutePath();
    }

    public String getDirectory() {
        return mDirectory;
    }

    @Override
    public String toString() {
        return "DatabaseConfiguration{directory=" + mDirectory + "}";
    }
}
