/*
 * Stand-in for the host platform (kd.bos), which can't be had here: a query condition, tested here
 * against the rows of the in-memory store. A condition on a reference compares the referenced pk,
 * and numbers compare by value whatever their Java type. A joined QFilter counts as one
 * parenthesised unit, and the joins are evaluated in the order they were made.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String field;
    private final String op;
    private final Object value;
    private final List<QFilter> joins = new ArrayList<>();
    private final List<Boolean> joinIsAnd = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joins.add(filter);
        joinIsAnd.add(true);
        return this;
    }

    public QFilter and(String field, String op, Object value) {
        return and(new QFilter(field, op, value));
    }

    public QFilter or(QFilter filter) {
        joins.add(filter);
        joinIsAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (int i = 0; i < joins.size(); i++) {
            result = joinIsAnd.get(i) ? result && joins.get(i).test(row) : result || joins.get(i).test(row);
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        Object actual = row.get(field);
        switch (op) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "<=":
                return actual != null && value != null && compare(actual, value) <= 0;
            case ">=":
                return actual != null && value != null && compare(actual, value) >= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static boolean same(Object a, Object b) {
        a = pk(a);
        b = pk(b);
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** A reference reads as its pk. */
    public static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Orders two values of one kind; numbers by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = pk(a);
        b = pk(b);
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }
}
