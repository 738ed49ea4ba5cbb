// Stand-in for Couchbase Lite's Result: one row of a SelectResult.all() query, the document nested under
// the database's name.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

public class Result {
    private final String mDatabaseName;
    private final HashMap<String, Object> mDocument;

    Result(String databaseName, HashMap<String, Object> document) {
        mDatabaseName = databaseName;
        mDocument = document;
    }

    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(mDatabaseName, Document.copy(mDocument));
        return map;
    }
}
