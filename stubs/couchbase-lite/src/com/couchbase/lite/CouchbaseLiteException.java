// Stand-in for Couchbase Lite's CouchbaseLiteException (Couchbase Lite is not loadable on this host):
// the checked error of the database stand-in.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(String message) {
        super(message);
    }

    public CouchbaseLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
