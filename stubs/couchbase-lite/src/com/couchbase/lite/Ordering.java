// Stand-in for Couchbase Lite's Ordering: sorts query rows by a property, ascending unless descending()
// (values compare as in Expression).
package com.couchbase.lite;

import java.util.Map;

public class Ordering {
    private final Expression mExpression;
    private final boolean mAscending;

    private Ordering(Expression expression, boolean ascending) {
        mExpression = expression;
        mAscending = ascending;
    }

    public static Ordering property(String property) {
        return new Ordering(Expression.property(property), true);
    }

    public Ordering descending() {
        return new Ordering(mExpression, false);
    }

    int compare(Map<String, Object> left, Map<String, Object> right) {
        int order = Expression.compare(mExpression.evaluate(left), mExpression.evaluate(right));
        return mAscending ? order : -order;
    }
}
