// Stand-in for Couchbase Lite's SelectResult: only all(), which returns each whole document nested
// under the database's name.
package com.couchbase.lite;

public class SelectResult {
    private SelectResult() {
    }

    public static SelectResult all() {
        return new SelectResult();
    }
}
