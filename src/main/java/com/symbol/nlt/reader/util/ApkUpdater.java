/*
 * Keeps the app and its packages current. isUpdateRequired says whether a check for a key (the
 * app's "apk" or a package id) is due under the update settings. checkForUpdate reads the update
 * description, two lines: the newest versionCode and the APK's URL (relative to the update URL).
 * When that version is newer than the installed one, the user is asked; yes downloads the APK and
 * hands it to the package installer.
 */
package com.symbol.nlt.reader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.symbol.nlt.reader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class ApkUpdater {
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /** Preferences file holding the time of the last check for each key. */
    private static final String LAST_CHECKS = "update_checks";

    private final Context mContext;
    private final String mUpdateUrl;

    /**
     * False while the network or the update check setting is off. Otherwise true when the last
     * check recorded for the key is older than the update frequency (hours), and then the new
     * check is recorded.
     */
    public static boolean isUpdateRequired(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean("pref_key_network", true) || !preferences.getBoolean("pref_key_update_check", true)) {
            return false;
        }
        long period = Long.parseLong(preferences.getString("pref_key_update_frequency", "24")) * 3600 * 1000;
        SharedPreferences checks = context.getSharedPreferences(LAST_CHECKS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last = checks.getLong(key, 0);
        if (last <= now && now - last < period) {
            return false;
        }
        checks.edit().putLong(key, now).commit();
        return true;
    }

    public ApkUpdater(Context context, String updateUrl) {
        mContext = context;
        mUpdateUrl = updateUrl;
    }

    /**
     * Reads the update description in the background and, on the main thread, offers a newer
     * version.
     */
    public void checkForUpdate() {
        new Thread("ApkUpdater") {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(mUpdateUrl).openStream(), "UTF-8"));
                    final int versionCode;
                    final Uri apk;
                    try {
                        versionCode = Integer.parseInt(reader.readLine().trim());
                        apk = Uri.parse(new URL(new URL(mUpdateUrl), reader.readLine().trim()).toString());
                    } finally {
                        reader.close();
                    }
                    int installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    Log.d("update: installed " + installed + ", available " + versionCode + " at " + apk);
                    if (versionCode > installed) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                offer(apk);
                            }
                        });
                    }
                } catch (Exception e) {
                    // a missing or malformed description, or no connection: no update this time
                    Log.d("update check failed: " + e);
                }
            }
        }.start();
    }

    private void offer(final Uri apk) {
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.update_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(apk);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Hands the APK to DownloadManager and, once it is downloaded, to the package installer.
     */
    private void download(Uri apk) {
        final Context context = mContext.getApplicationContext();
        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(apk);
        request.setMimeType(APK_MIME_TYPE);
        final long downloadId = downloadManager.enqueue(request);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }
                context.unregisterReceiver(this);
                Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                Log.d("update downloaded to " + uri);
                if (uri != null) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri, APK_MIME_TYPE);
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(install);
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
