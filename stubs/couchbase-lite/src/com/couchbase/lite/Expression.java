// Stand-in for Couchbase Lite's Expression: a property of a document or a constant, and the comparisons
// equalTo and greaterThan, evaluated on each document by Query. Values compare in the order
// null < booleans < numbers < strings < arrays < objects; numbers by value, whatever their class.
// A comparison with a missing or null value is not true.
package com.couchbase.lite;

import java.util.List;
import java.util.Map;

public class Expression {
    private interface Evaluator {
        Object evaluate(Map<String, Object> document);
    }

    private final Evaluator mEvaluator;

    private Expression(Evaluator evaluator) {
        mEvaluator = evaluator;
    }

    public static Expression property(String property) {
        // Only a top-level key is looked up, so a dotted path such as "a.b" is read here as a
        // single key name; Couchbase Lite's property expression instead follows such a key path
        // into nested dictionaries.
        return new Expression(document -> document.get(property));
    }

    public static Expression value(Object value) {
        Object constant = Json.normalizeValue(value);
        return new Expression(document -> constant);
    }

    public Expression equalTo(Expression expression) {
        return new Expression(document -> {
            Object left = evaluate(document);
            Object right = expression.evaluate(document);
            return left != null && right != null && compare(left, right) == 0 && (left instanceof Number || left.equals(right));
        });
    }

    public Expression greaterThan(Expression expression) {
        return new Expression(document -> {
            Object left = evaluate(document);
            Object right = expression.evaluate(document);
            return left != null && right != null && compare(left, right) > 0;
        });
    }

    Object evaluate(Map<String, Object> document) {
        return mEvaluator.evaluate(document);
    }

    @SuppressWarnings("unchecked")
    static int compare(Object left, Object right) {
        int byType = Integer.compare(rank(left), rank(right));
        if (byType != 0) {
            return byType;
        }
        if (left instanceof Boolean) {
            return ((Boolean) left).compareTo((Boolean) right);
        }
        if (left instanceof Number) {
            if (left instanceof Long && right instanceof Long) {
                return ((Long) left).compareTo((Long) right);
            }
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        if (left instanceof String) {
            return ((String) left).compareTo((String) right);
        }
        if (left instanceof List) {
            List<Object> a = (List<Object>) left;
            List<Object> b = (List<Object>) right;
            for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
                int item = compare(a.get(i), b.get(i));
                if (item != 0) {
                    return item;
                }
            }
            return Integer.compare(a.size(), b.size());
        }
        if (left instanceof Map) {
            // Dictionaries are ranked by entry count alone, so two of the same size compare as 0
            // and greaterThan is false between them; Couchbase Lite's collation goes on to compare
            // their keys and values.
            return Integer.compare(((Map<?, ?>) left).size(), ((Map<?, ?>) right).size());
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof String) {
            return 3;
        } else if (value instanceof List) {
            return 4;
        }
        return 5;
    }
}
