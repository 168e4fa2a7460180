/*
 * Runs the named server function at once on the caller's thread, so its work is finished before
 * call returns and only completing the task waits for the main looper; the Firebase SDK sends the
 * request in the background instead.
 */
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import server.CloudFunctions;

// Stand-in for a callable of Cloud Functions for Firebase (not served here): runs the server
// logic inline with the signed-in uid and completes the task on the main looper. Data crosses as
// JSON would: maps become HashMap, lists ArrayList, whole numbers Integer (or Long), others Double.
public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        HttpsCallableResult result = null;
        Exception error = null;
        try {
            result = new HttpsCallableResult(json(CloudFunctions.call(name, json(data), user == null ? null : user.getUid())));
        } catch (FirebaseFunctionsException e) {
            error = e;
        } catch (RuntimeException e) {
            error = new FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, null, e);
        }
        HttpsCallableResult finalResult = result;
        Exception finalError = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (finalError == null) {
                source.setResult(finalResult);
            } else {
                source.setException(finalError);
            }
        });
        return source.getTask();
    }

    static Object json(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            boolean whole = value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte
                    || (!Double.isInfinite(number) && number == Math.rint(number));
            if (!whole) {
                return number;
            }
            long integer = ((Number) value).longValue();
            return integer == (int) integer ? (Object) (int) integer : (Object) integer;
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), json(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(json(item));
            }
            return list;
        }
        throw new IllegalArgumentException("Object cannot be encoded in JSON: " + value);
    }
}
