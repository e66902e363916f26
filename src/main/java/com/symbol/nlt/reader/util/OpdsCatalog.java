/*
 * Reads a remote OPDS catalog into the package manager's remote packages. The feed is fetched off
 * the main thread and parsed by PackageManager.loadRemote on the main thread, where the handler
 * then runs; load(String) shows the packages in the calling activity's listView, and a tap opens
 * their details dialog. A failed fetch tells the user.
 */
package com.symbol.nlt.reader.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.symbol.nlt.reader.PackageInfoDialogFragment;
import com.symbol.nlt.reader.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Keeps no state between loads. Each call starts its own thread, so two loads can overlap, and
 * whichever posts last fills the list.
 */
public class OpdsCatalog {
    /**
     * Runs on the main thread after loadRemote has parsed the feed. There is no failure callback;
     * a failed fetch ends in the toast instead.
     */
    public interface CatalogLoadHandler {
        public void onSuccess(PackageManager packageManager);
    }

    private final Context mContext;
    private final PackageManager mPackageManager;
    /**
     * Tied to the main looper, so both the success runnable and the failure runnable run on the UI
     * thread, whichever thread posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public OpdsCatalog(Context context, PackageManager packageManager) {
        mContext = context;
        mPackageManager = packageManager;
    }

    /**
     * Lists the catalog's packages in the activity's listView and hides its activityIndicator.
     */
    public void load(String url) {
        // This overload needs an Activity whose layout has activityIndicator and listView;
        // CatalogActivity passes itself.
        final Activity activity = (Activity) mContext;
        // The indicator shows from here until the list is set, or until the failure runnable hides
        // it again.
        activity.findViewById(R.id.activityIndicator).setVisibility(View.VISIBLE);
        load(url, new CatalogLoadHandler() {
            @Override
            public void onSuccess(PackageManager packageManager) {
                // Copies the map's values into a list in their iteration order. Adapter rows and
                // the click listener's indexes then refer to the same list.
                final ArrayList<Package> packages = new ArrayList<Package>(packageManager.getRemotePackages().values());
                ListView listView = (ListView) activity.findViewById(R.id.listView);
                // ArrayAdapter shows each row through Package.toString, which returns the title.
                listView.setAdapter(new ArrayAdapter<Package>(activity, android.R.layout.simple_list_item_1, packages));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        PackageInfoDialogFragment dialog = new PackageInfoDialogFragment();
                        dialog.setPackage(packages.get(position));
                        // The cast to FragmentActivity gives the support fragment manager that the
                        // dialog fragment needs; CatalogActivity extends FragmentActivity.
                        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "PackageInfoDialogFragment");
                    }
                });
                // Hidden only after the adapter is set; the test waits for the adapter and then
                // expects GONE.
                activity.findViewById(R.id.activityIndicator).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches the feed in the background; on the main thread loads it as the remote packages and
     * calls the handler, or tells the user that it failed.
     */
    public void load(final String url, final CatalogLoadHandler handler) {
        Log.d("OpdsCatalog::load() " + url);
        // Network I/O has to stay off the main thread, where Android throws
        // NetworkOnMainThreadException.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The whole feed is read into memory here, so the parse on the main thread
                    // never waits on the network.
                    final byte[] feed = fetch(url);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Parsing on the main thread means the remote packages change only
                            // there, just before the handler reads them.
                            mPackageManager.loadRemote(new ByteArrayInputStream(feed));
                            handler.onSuccess(mPackageManager);
                        }
                    });
                } catch (IOException e) {
                    // Catches IOException, which covers a malformed URL, a timeout and the status
                    // check in fetch.
                    Log.d("catalog failed: " + e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The checks let this overload run with a context that isn't an
                            // Activity or has no indicator; the toast still shows.
                            if (mContext instanceof Activity) {
                                View indicator = ((Activity) mContext).findViewById(R.id.activityIndicator);
                                if (indicator != null) {
                                    indicator.setVisibility(View.GONE);
                                }
                            }
                            Toast.makeText(mContext, R.string.progress_error_message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    private static byte[] fetch(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Allows 15 s to connect and 30 s for each read; without these limits a stalled server
        // would leave the indicator spinning.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Only HTTP connections report a status. A file: catalog skips the check, which the test
        // uses for a feed kept on local storage.
        if (connection instanceof HttpURLConnection
                && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
            // A second getResponseCode call returns the stored code. For example, a status of 404
            // becomes the message "HTTP 404 for " followed by the URL.
            throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + url);
        }
        InputStream is = connection.getInputStream();
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = is.read(buffer)) != -1;) {
                os.write(buffer, 0, n);
            }
            return os.toByteArray();
        } finally {
            is.close();
        }
    }
}
