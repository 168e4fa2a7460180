// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): the in-memory
// document store in this JVM behind FirebaseFirestore, and its synchronous door for the server stand-in
// (Cloud Functions) and for tests. Documents are kept by path ("events/event1/details/profile"); a
// collection's documents are those whose parent path is the collection's, and deleting a document leaves
// its subcollections, as in Firestore. Values are stored as Firestore returns them (Long, Double, Timestamp,
// String, Boolean, null, HashMap, ArrayList); reads return deep copies. Snapshot listeners are told on the
// main looper after every change that alters what they see. The store starts from /seed.json on the class
// path: {"collection/doc": {fields}, ...}, where {"_seconds": n} is a Timestamp.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import server.CloudFunctions;

public class LocalStore {
    private static final Map<String, HashMap<String, Object>> documents = new HashMap<>();
    private static final List<Watch<?>> watches = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();

    static {
        loadSeed();
    }

    private LocalStore() {
    }

    /** The fields of a document (a deep copy), or null when it does not exist. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> read(String docPath) {
        return (Map<String, Object>) normalize(documents.get(docPath));
    }

    /** Writes a document, replacing it or merging nested maps field by field into it. */
    @SuppressWarnings("unchecked")
    public static synchronized void write(String docPath, Map<String, Object> data, boolean merge) {
        HashMap<String, Object> fields = (HashMap<String, Object>) normalize(data);
        HashMap<String, Object> old = documents.get(docPath);
        if (merge && old != null) {
            merge(old, fields);
        } else {
            documents.put(docPath, fields);
        }
        changed();
    }

    /** Removes a document (not its subcollections); the server's delete trigger then runs. */
    public static synchronized void delete(String docPath) {
        if (documents.remove(docPath) != null) {
            changed();
            // The trigger runs at once, on this thread and inside the store's lock, whereas Cloud
            // Functions triggers run asynchronously after the delete commits.
            CloudFunctions.documentDeleted(docPath);
        }
    }

    /** The ids of a collection's documents, sorted. */
    public static synchronized List<String> list(String collectionPath) {
        return new ArrayList<>(children(collectionPath).keySet());
    }

    /** Wipes the whole store, drops every snapshot listener and loads the seed again. */
    public static synchronized void reset() {
        documents.clear();
        for (Watch<?> watch : watches) {
            watch.removed = true;
        }
        watches.clear();
        loadSeed();
    }

    /** Sets the given top-level fields of an existing document; false when it does not exist. */
    @SuppressWarnings("unchecked")
    static synchronized boolean update(String docPath, Map<String, Object> fields) {
        HashMap<String, Object> old = documents.get(docPath);
        if (old == null) {
            return false;
        }
        old.putAll((HashMap<String, Object>) normalize(fields));
        changed();
        return true;
    }

    @SuppressWarnings("unchecked")
    static synchronized DocumentSnapshot snapshot(String docPath) {
        return new DocumentSnapshot(docPath, (HashMap<String, Object>) normalize(documents.get(docPath)));
    }

    /** Document id -> a copy of its fields, for the documents directly in the collection, by id. */
    @SuppressWarnings("unchecked")
    static synchronized TreeMap<String, HashMap<String, Object>> children(String collectionPath) {
        TreeMap<String, HashMap<String, Object>> children = new TreeMap<>();
        for (Map.Entry<String, HashMap<String, Object>> document : documents.entrySet()) {
            int slash = document.getKey().lastIndexOf('/');
            if (slash > 0 && document.getKey().substring(0, slash).equals(collectionPath)) {
                children.put(document.getKey().substring(slash + 1), (HashMap<String, Object>) normalize(document.getValue()));
            }
        }
        return children;
    }

    static synchronized <T> ListenerRegistration listen(Supplier<T> source, EventListener<T> listener) {
        Watch<T> watch = new Watch<>(source, listener);
        watches.add(watch);
        watch.check(true);
        return watch;
    }

    private static void changed() {
        for (Watch<?> watch : new ArrayList<>(watches)) {
            watch.check(false);
        }
    }

    private static final class Watch<T> implements ListenerRegistration {
        private final Supplier<T> source;
        private final EventListener<T> listener;
        private T last;
        volatile boolean removed;

        Watch(Supplier<T> source, EventListener<T> listener) {
            this.source = source;
            this.listener = listener;
        }

        void check(boolean first) {
            final T value = source.get();
            if (first || !value.equals(last)) {
                last = value;
                post(() -> {
                    if (!removed) {
                        listener.onEvent(value, null);
                    }
                });
            }
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (LocalStore.class) {
                watches.remove(this);
            }
        }
    }

    static <T> Task<T> done(final T result) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }

    static <T> Task<T> failed(final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setException(error));
        return source.getTask();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static String autoId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        return id.toString();
    }

    /** A value as Firestore stores it; maps and lists are new deep copies, so it also copies a stored value. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Timestamp) {
            return value;
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Date) {
            return new Timestamp((Date) value);
        } else if (value == FieldValue.SERVER_TIMESTAMP) {
            // The local clock time is written at once, whereas Firestore's snapshots show null for
            // a pending server timestamp by default.
            return Timestamp.now();
        } else if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), normalize(entry.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(normalize(item));
            }
            return list;
        }
        throw new IllegalArgumentException("Unsupported type for Firestore: " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    private static void merge(HashMap<String, Object> target, HashMap<String, Object> fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object old = target.get(field.getKey());
            if (old instanceof HashMap && field.getValue() instanceof HashMap && !((HashMap<?, ?>) field.getValue()).isEmpty()) {
                merge((HashMap<String, Object>) old, (HashMap<String, Object>) field.getValue());
            } else {
                target.put(field.getKey(), field.getValue());
            }
        }
    }

    /** Firestore's order of types: null, boolean, number, timestamp, string, list, map. */
    static int typeOrder(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof Timestamp) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        } else if (value instanceof List) {
            return 5;
        }
        return 6;
    }

    /** Compares two stored values as Firestore orders them. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int type = typeOrder(a);
        if (type != typeOrder(b)) {
            return Integer.compare(type, typeOrder(b));
        }
        switch (type) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                // A Long and a Double are compared as doubles here, so longs beyond 2^53 can
                // compare as equal, whereas Firestore compares mixed numbers exactly.
                double x = ((Number) a).doubleValue();
                double y = ((Number) b).doubleValue();
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    return Boolean.compare(!Double.isNaN(x), !Double.isNaN(y));
                }
                return x < y ? -1 : x > y ? 1 : 0;
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                List<Object> left = (List<Object>) a;
                List<Object> right = (List<Object>) b;
                for (int i = 0; i < left.size() && i < right.size(); i++) {
                    int c = compare(left.get(i), right.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(left.size(), right.size());
            default:
                List<Object> one = new ArrayList<>();
                List<Object> two = new ArrayList<>();
                for (Map.Entry<String, Object> entry : new TreeMap<>((Map<String, Object>) a).entrySet()) {
                    one.add(entry.getKey());
                    one.add(entry.getValue());
                }
                for (Map.Entry<String, Object> entry : new TreeMap<>((Map<String, Object>) b).entrySet()) {
                    two.add(entry.getKey());
                    two.add(entry.getValue());
                }
                return compare(one, two);
        }
    }

    private static void loadSeed() {
        InputStream in = LocalStore.class.getResourceAsStream("/seed.json");
        if (in == null) {
            return;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> document : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                documents.put(document.getKey(), fromJson(document.getValue()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read /seed.json", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T fromJson(JsonElement json) {
        Object value;
        if (json.isJsonNull()) {
            value = null;
        } else if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            String text = primitive.getAsString();
            if (primitive.isBoolean()) {
                value = primitive.getAsBoolean();
            } else if (primitive.isString()) {
                value = text;
            } else if (text.contains(".") || text.contains("e") || text.contains("E")) {
                value = primitive.getAsDouble();
            } else {
                value = primitive.getAsLong();
            }
        } else if (json.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(fromJson(item));
            }
            value = list;
        } else {
            JsonObject object = json.getAsJsonObject();
            if (object.has("_seconds") && object.size() <= 2 && (object.size() == 1 || object.has("_nanoseconds"))) {
                value = new Timestamp(object.get("_seconds").getAsLong(),
                        object.has("_nanoseconds") ? object.get("_nanoseconds").getAsInt() : 0);
            } else {
                HashMap<String, Object> map = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    map.put(entry.getKey(), fromJson(entry.getValue()));
                }
                value = map;
            }
        }
        return (T) value;
    }
}
