/*
 * Stand-in for the host platform (kd.bos), which can't be had here: its database, held in memory.
 * It keeps the rows of each entity by pk, the links between bills (source to target), the host's
 * settings, and a log of the operations and requests that a run made. Loads hand out copies, so a
 * change reaches the store only when it is saved.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HostStore {

    /** A link from a source bill to a bill made from it. */
    public record Link(String source, long sourceId, String target, long targetId) {
    }

    private static final Map<String, Map<Object, DynamicObject>> ROWS = new LinkedHashMap<>();
    private static final List<Link> LINKS = new ArrayList<>();
    private static final Map<String, String> SETTINGS = new HashMap<>();
    private static final List<String> LOG = new ArrayList<>();
    private static final Set<String> CHANGED = new LinkedHashSet<>();

    /** Empties the store, for a new run. */
    public static void clear() {
        ROWS.clear();
        LINKS.clear();
        SETTINGS.clear();
        LOG.clear();
        CHANGED.clear();
    }

    /** Writes a copy of the bill under its entity and pk; a change made by a run. */
    public static void save(DynamicObject bill) {
        String entity = bill.getDynamicObjectType().getName();
        ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(bill.getPkValue()), bill.copy());
        CHANGED.add(entity);
    }

    /** Removes a bill and its links. */
    public static void delete(String entity, Object pk) {
        if (table(entity).remove(key(pk)) != null) {
            CHANGED.add(entity);
        }
        long id = ((Number) key(pk)).longValue();
        LINKS.removeIf(l -> l.source().equals(entity) && l.sourceId() == id || l.target().equals(entity) && l.targetId() == id);
    }

    /** A copy of the bill, or null. */
    public static DynamicObject load(String entity, Object pk) {
        DynamicObject row = table(entity).get(key(pk));
        return row == null ? null : row.copy();
    }

    /**
     * The stored rows that meet every filter, in the order they were stored, or ordered by
     * "field desc" / "field asc" (empty values last). Callers copy what they hand out.
     */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = table(entity).values().stream()
                .filter(r -> filters == null || Arrays.stream(filters).allMatch(f -> f.test(r)))
                .collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<Object> order = parts.length > 1 && "desc".equalsIgnoreCase(parts[1])
                    ? (a, b) -> QFilter.compare(b, a) : QFilter::compare;
            rows.sort(Comparator.comparing(r -> r.get(parts[0]), Comparator.nullsLast(order)));
        }
        return rows;
    }

    public static List<DynamicObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static List<Link> links() {
        return LINKS;
    }

    public static Map<String, String> settings() {
        return SETTINGS;
    }

    public static void log(String line) {
        LOG.add(line);
    }

    public static List<String> log() {
        return LOG;
    }

    /** The entities that a run saved or deleted rows of. */
    public static Set<String> changed() {
        return CHANGED;
    }

    /** The rows of an entity by pk; empty for an entity with none. */
    private static Map<Object, DynamicObject> table(String entity) {
        return ROWS.getOrDefault(entity, Collections.emptyMap());
    }

    /** Whole-number pks are kept as Long, whatever type they came in. */
    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }
}
