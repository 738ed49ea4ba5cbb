// Stand-in for Couchbase Lite's query (Select/From/Where/OrderBy in one class): execute() reads the
// documents of the database given to from(), keeps those for which the where expression is true, sorts
// them by the orderings, and returns one row per document.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Query {
    private DataSource mFrom;
    private Expression mWhere;
    private Ordering[] mOrderings = new Ordering[0];

    Query() {
    }

    public Query from(DataSource dataSource) {
        mFrom = dataSource;
        return this;
    }

    public Query where(Expression expression) {
        mWhere = expression;
        return this;
    }

    public Query orderBy(Ordering... orderings) {
        mOrderings = orderings;
        return this;
    }

    public ResultSet execute() throws CouchbaseLiteException {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        for (HashMap<String, Object> document : mFrom.mDatabase.documents()) {
            if (mWhere == null || Boolean.TRUE.equals(mWhere.evaluate(document))) {
                rows.add(document);
            }
        }
        rows.sort((left, right) -> {
            for (Ordering ordering : mOrderings) {
                int order = ordering.compare(left, right);
                if (order != 0) {
                    return order;
                }
            }
            return 0;
        });
        List<Result> results = new ArrayList<>();
        for (HashMap<String, Object> row : rows) {
            results.add(new Result(mFrom.mDatabase.getName(), row));
        }
        return new ResultSet(results);
    }
}
