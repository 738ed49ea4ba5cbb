// Stand-in for Couchbase Lite's DataSource: the database a query reads.
package com.couchbase.lite;

public class DataSource {
    final Database mDatabase;

    private DataSource(Database database) {
        mDatabase = database;
    }

    public static DataSource database(Database database) {
        return new DataSource(database);
    }
}
