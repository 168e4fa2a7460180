/*
 * File copies, URL lookups and deletes happen at once on the calling thread, and only completing
 * the task waits for the main looper, whereas Firebase does this work in the background.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Stand-in for a Cloud Storage for Firebase reference (not served here): the object is the file
// at the same path under FirebaseStorage's local folder.
public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(joined);
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Copies the Uri's bytes (a file: Uri directly, others through the app's ContentResolver). */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        // The metadata argument is ignored, so no content type is stored with the file, unlike
        // Firebase.
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        Exception error = null;
        File file = new File(FirebaseStorage.root, path);
        file.getParentFile().mkdirs();
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            error = e;
        }
        complete(source, new UploadTask.TaskSnapshot(), error);
        return new UploadTask(source.getTask());
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = new File(FirebaseStorage.root, path);
        // A missing file fails with a plain Exception here, where Firebase gives a
        // StorageException.
        complete(source, Uri.fromFile(file), file.isFile() ? null : new Exception("Object does not exist at location."));
        return source.getTask();
    }

    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        File file = new File(FirebaseStorage.root, path);
        complete(source, null, file.isFile() && file.delete() ? null : new Exception("Object does not exist at location."));
        return source.getTask();
    }

    private static <T> void complete(TaskCompletionSource<T> source, T result, Exception error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) {
                source.setResult(result);
            } else {
                source.setException(error);
            }
        });
    }
}
