// Stand-in for Couchbase Lite's QueryBuilder: starts a query.
package com.couchbase.lite;

public class QueryBuilder {
    private QueryBuilder() {
    }

    public static Query select(SelectResult... results) {
        return new Query();
    }
}
