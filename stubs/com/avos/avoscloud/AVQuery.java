// Stand-in for the LeanCloud Android SDK and its cloud (not served here): see LocalCloud.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A query on one cloud class, run against LocalCloud. As on the cloud, a condition on an array
 * field matches when an element matches, and without include a pointer holds only class and id.
 */
public class AVQuery<T extends AVObject> {
    private final String className;
    /** {key, operator, value encoded as stored} */
    private final List<Object[]> conditions = new ArrayList<>();
    private final List<String> includes = new ArrayList<>();
    /** keys, "-" in front for descending */
    private final List<String> orders = new ArrayList<>();
    /**
     * -1 means no limit here, so find() returns every matching row, unlike the LeanCloud cloud,
     * which returns at most 100 results when no limit is set.
     */
    private int limit = -1;

    public AVQuery(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    private AVQuery<T> where(String key, String op, Object value) {
        if ("eq".equals(op)) {
            for (int i = conditions.size() - 1; i >= 0; i--)
                if (key.equals(conditions.get(i)[0]) && "eq".equals(conditions.get(i)[1])) conditions.remove(i);
        }
        conditions.add(new Object[]{key, op, LocalCloud.encode(value, false)});
        return this;
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        return where(key, "eq", value);
    }

    public AVQuery<T> whereContainedIn(String key, Collection<?> values) {
        return where(key, "in", values == null ? Collections.emptyList() : values);
    }

    public AVQuery<T> whereContainsAll(String key, Collection<?> values) {
        return where(key, "all", values == null ? Collections.emptyList() : values);
    }

    /** Fills the pointed objects of key; a dotted path ("a.b") fills a and then b inside it. */
    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        orders.clear();
        return addDescendingOrder(key);
    }

    public AVQuery<T> addAscendingOrder(String key) {
        orders.add(key);
        return this;
    }

    public AVQuery<T> addDescendingOrder(String key) {
        orders.add("-" + key);
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> setLimit(int limit) {
        return limit(limit);
    }

    /** The values this query requires of key (by equality or containedIn), for push records. */
    List<Object> valuesOf(String key) {
        List<Object> out = new ArrayList<>();
        for (Object[] c : conditions) {
            if (!key.equals(c[0])) continue;
            if ("eq".equals(c[1])) out.add(c[2]);
            if ("in".equals(c[1]) || "all".equals(c[1])) out.addAll((List<?>) c[2]);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : LocalCloud.rows(className)) if (matches(row)) rows.add(row);
        if (!orders.isEmpty()) Collections.sort(rows, (a, b) -> {
            for (String o : orders) {
                boolean desc = o.startsWith("-");
                String k = desc ? o.substring(1) : o;
                int c = compare(value(a, k), value(b, k));
                if (c != 0) return desc ? -c : c;
            }
            return 0;
        });
        List<T> out = new ArrayList<>();
        for (int i = 0; i < rows.size() && (limit < 0 || out.size() < limit); i++) {
            Map<String, Object> row = rows.get(i);
            for (String inc : includes) LocalCloud.include(row, inc.split("\\."), 0);
            out.add((T) LocalCloud.toObject(className, row));
        }
        return out;
    }

    public void findInBackground(FindCallback<T> callback) {
        LocalCloud.background(this::find, callback);
    }

    public T get(String objectId) throws AVException {
        Object[] c = {"objectId", "eq", objectId};
        conditions.add(c);
        try {
            T t = getFirst();
            if (t == null) throw new AVException(AVException.OBJECT_NOT_FOUND, "Object is not found.");
            return t;
        } finally {
            conditions.remove(c);
        }
    }

    public T getFirst() throws AVException {
        int old = limit;
        limit = 1;
        try {
            List<T> l = find();
            return l.isEmpty() ? null : l.get(0);
        } finally {
            limit = old;
        }
    }

    private boolean matches(Map<String, Object> row) {
        for (Object[] c : conditions) {
            Object v = value(row, (String) c[0]);
            Object q = norm(c[2]);
            List<?> vs = v instanceof List ? (List<?>) v : Arrays.asList(v);
            boolean ok;
            switch ((String) c[1]) {
                case "eq":
                    ok = q instanceof List ? q.equals(v) : vs.contains(q);
                    break;
                case "in":
                    ok = false;
                    for (Object e : vs) ok |= e != null && ((List<?>) q).contains(e);
                    break;
                default:
                    ok = v instanceof List && vs.containsAll((List<?>) q);
            }
            if (!ok) return false;
        }
        return true;
    }

    /** The normalized value at a key of a stored row; dotted keys go into nested maps. */
    private static Object value(Map<String, Object> row, String key) {
        Object v = row;
        for (String k : key.split("\\.")) v = v instanceof Map ? ((Map<?, ?>) v).get(k) : null;
        return norm(v);
    }

    /** Pointers become "Class/objectId", files "File/objectId", dates their ISO text, numbers doubles. */
    private static Object norm(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object e : (List<?>) v) l.add(norm(e));
            return l;
        }
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            Object t = m.get("__type");
            if ("Date".equals(t)) return m.get("iso");
            if ("Pointer".equals(t) || "Object".equals(t)) return m.get("className") + "/" + m.get("objectId");
            if ("File".equals(t)) return "File/" + m.get("objectId");
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }
}
