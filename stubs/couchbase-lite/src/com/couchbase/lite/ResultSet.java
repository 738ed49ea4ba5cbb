// Stand-in for Couchbase Lite's ResultSet: the rows of a query, read once, by next() or by iterating.
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class ResultSet implements Iterable<Result> {
    private final Iterator<Result> mRows;

    ResultSet(List<Result> rows) {
        mRows = rows.iterator();
    }

    /** The next row, or null when none is left. */
    public Result next() {
        return mRows.hasNext() ? mRows.next() : null;
    }

    @Override
    public Iterator<Result> iterator() {
        return mRows;
    }
}
