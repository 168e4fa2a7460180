// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): a query on one
// collection of the in-memory store, with Firestore's semantics: documents lacking a filtered or ordered
// field are left out, values compare across types (null < boolean < number < timestamp < string < list <
// map), ties go by document id in the direction of the last orderBy, limit cuts the sorted result.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private static final class Clause {
        final String field;
        final String op;
        final Object value;

        Clause(String field, String op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    final String path;
    private final List<Clause> filters;
    private final List<Clause> orders;
    private final long limit;

    Query(String path, List<Clause> filters, List<Clause> orders, long limit) {
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    Query(String path) {
        this(path, new ArrayList<Clause>(), new ArrayList<Clause>(), -1);
    }

    private Query where(String field, String op, Object value) {
        List<Clause> more = new ArrayList<>(filters);
        more.add(new Clause(field, op, LocalStore.normalize(value)));
        return new Query(path, more, orders, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    /**
     * Any list is kept here, even an empty one, which then matches no document; Firestore throws
     * for an empty list in an in filter.
     */
    public Query whereIn(String field, List<? extends Object> values) {
        return where(field, "in", values);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Clause> more = new ArrayList<>(orders);
        more.add(new Clause(field, null, direction));
        return new Query(path, filters, more, limit);
    }

    /**
     * No check is made on the value: 0 gives an empty result and a negative limit means no limit,
     * whereas Firestore throws unless the limit is positive.
     */
    public Query limit(long limit) {
        return new Query(path, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        // The matching documents are read at the moment get is called, not later from a backend as
        // in Firestore.
        return LocalStore.done(run());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return LocalStore.listen(this::run, listener);
    }

    QuerySnapshot run() {
        List<Clause> order = new ArrayList<>(orders);
        for (Clause filter : filters) {
            // A range filter without an orderBy orders by its field, as Firestore does.
            if (order.isEmpty() && (filter.op.equals(">=") || filter.op.equals("<="))) {
                order.add(new Clause(filter.field, null, Direction.ASCENDING));
            }
        }
        List<QueryDocumentSnapshot> hits = new ArrayList<>();
        for (Map.Entry<String, HashMap<String, Object>> doc : LocalStore.children(path).entrySet()) {
            if (matches(doc.getValue(), order)) {
                hits.add(new QueryDocumentSnapshot(path + "/" + doc.getKey(), doc.getValue()));
            }
        }
        final Object lastDirection = order.isEmpty() ? Direction.ASCENDING : order.get(order.size() - 1).value;
        hits.sort((a, b) -> {
            for (Clause clause : order) {
                int c = LocalStore.compare(a.data.get(clause.field), b.data.get(clause.field));
                if (c != 0) {
                    return clause.value == Direction.DESCENDING ? -c : c;
                }
            }
            int c = a.getId().compareTo(b.getId());
            return lastDirection == Direction.DESCENDING ? -c : c;
        });
        if (limit >= 0 && hits.size() > limit) {
            hits = new ArrayList<>(hits.subList(0, (int) limit));
        }
        return new QuerySnapshot(hits);
    }

    private boolean matches(Map<String, Object> data, List<Clause> order) {
        for (Clause clause : order) {
            if (!data.containsKey(clause.field)) {
                return false;
            }
        }
        for (Clause filter : filters) {
            if (!data.containsKey(filter.field)) {
                return false;
            }
            Object value = data.get(filter.field);
            if (filter.op.equals("in")) {
                boolean found = false;
                for (Object candidate : (List<?>) filter.value) {
                    found |= LocalStore.compare(value, candidate) == 0;
                }
                if (!found) {
                    return false;
                }
            } else if (filter.op.equals("==")) {
                if (LocalStore.compare(value, filter.value) != 0) {
                    return false;
                }
            } else {
                // Range filters only match values of the filter value's type.
                int c = LocalStore.compare(value, filter.value);
                if (LocalStore.typeOrder(value) != LocalStore.typeOrder(filter.value) || (filter.op.equals(">=") ? c < 0 : c > 0)) {
                    return false;
                }
            }
        }
        return true;
    }
}
