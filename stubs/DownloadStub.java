/*
 * Stand-in for Android's DownloadManager under Robolectric, whose own shadow records requests but
 * never completes them. Applied in place of it with @Config(shadows = DownloadStub.class): enqueue
 * fetches the request's URI into a file in the background, then delivers ACTION_DOWNLOAD_COMPLETE
 * with EXTRA_DOWNLOAD_ID on the main thread; query answers the id, status, reason, local file name,
 * local URI and requested URI; getUriForDownloadedFile gives the file's URI; remove forgets a
 * download and its file.
 */
package stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(DownloadManager.class)
public class DownloadStub {
    /** Per download id: its file, its status (STATUS_RUNNING until the fetch ends) and its URI. */
    private static final Map<Long, File> files = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> statuses = new ConcurrentHashMap<>();
    private static final Map<Long, Uri> uris = new ConcurrentHashMap<>();
    private static long lastId = 0;

    @Resetter
    public static void reset() {
        files.clear();
        statuses.clear();
        uris.clear();
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        final long id = ++lastId;
        final Uri uri = ReflectionHelpers.getField(request, "mUri");
        // The request's destination, title and network settings are ignored, and every file goes
        // to the app's cache directory. DownloadManager, by contrast, honours the destination set
        // on the request.
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download-" + id + "-" + uri.getLastPathSegment());
        files.put(id, file);
        uris.put(id, uri);
        statuses.put(id, DownloadManager.STATUS_RUNNING);
        new Thread(() -> {
            int status = DownloadManager.STATUS_FAILED;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                if (connection.getResponseCode() == 200) {
                    try (InputStream is = connection.getInputStream()) {
                        Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    status = DownloadManager.STATUS_SUCCESSFUL;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            statuses.put(id, status);
            new Handler(Looper.getMainLooper()).post(() -> {
                Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                done.setPackage(RuntimeEnvironment.getApplication().getPackageName());
                done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                RuntimeEnvironment.getApplication().sendBroadcast(done);
            });
        }).start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        // Only these six columns exist here, while DownloadManager's cursor also carries title,
        // description, sizes and more. In DownloadManager, the reason is 0 for a running download
        // and a specific error code for a failed one; here both get ERROR_UNKNOWN.
        MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_URI });
        for (long id : files.keySet()) {
            int status = statuses.get(id);
            if ((ids == null || Arrays.stream(ids).anyMatch(i -> i == id)) && (statusFlags == null || (statusFlags & status) != 0)) {
                boolean done = status == DownloadManager.STATUS_SUCCESSFUL;
                cursor.addRow(new Object[] { id, status, done ? 0 : DownloadManager.ERROR_UNKNOWN,
                        done ? files.get(id).getPath() : null, done ? Uri.fromFile(files.get(id)).toString() : null, uris.get(id).toString() });
            }
        }
        return cursor;
    }

    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        return Integer.valueOf(DownloadManager.STATUS_SUCCESSFUL).equals(statuses.get(id)) ? Uri.fromFile(files.get(id)) : null;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            File file = files.remove(id);
            statuses.remove(id);
            uris.remove(id);
            if (file != null) {
                file.delete();
                removed++;
            }
        }
        return removed;
    }
}
