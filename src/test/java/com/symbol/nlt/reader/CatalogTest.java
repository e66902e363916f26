/*
 * The remote catalog run from its menu item, against the stand-in server: browsing, catalog
 * search, downloading from the details dialog, and a failed fetch.
 */
package com.symbol.nlt.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import com.sun.net.httpserver.HttpServer;
import com.symbol.nlt.reader.util.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import stubs.DownloadStub;

/**
 * Every test here runs with DownloadStub and Up installed as shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DownloadStub.class, CatalogTest.Up.class })
public class CatalogTest {
    /** Robolectric's host does nothing on Up; here Up starts the parent it is given. */
    @Implements(NavUtils.class)
    public static class Up {
        @Implementation
        public static void navigateUpTo(Activity activity, Intent upIntent) {
            // Starting the parent lets a test read it through getNextStartedActivity, as
            // searchesTheCatalogAndGoesUpToIt does after Up.
            activity.startActivity(upIntent);
            activity.finish();
        }
    }

    // OLDER comes before NEWER. A package installed with OLDER and offered with NEWER fails
    // Package.isUpToDate, while installing with NEWER passes it, because "not before" includes
    // equal times.
    private static final String OLDER = "2014-05-01T10:00:00Z", NEWER = "2014-06-01T10:00:00Z";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File remote;
    private HttpServer server;
    private PackageService service;
    private PackageManager manager;
    // The tests change the catalog URL, the network switch and the language filter through these
    // default preferences.
    private SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Host.app());

    @Before
    public void serve() throws Exception {
        // With readAgain false, this fills in only the keys from preferences.xml that aren't set
        // yet and overwrites nothing.
        PreferenceManager.setDefaultValues(Host.app(), R.xml.preferences, false);
        Host.noUpdates();
        remote = tmp.newFolder("remote");
        server = Host.serve(remote);
        service = Host.bind();
        // The tests register packages in this manager and check its local packages for results.
        manager = service.getMmdPackageManager();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private void install(String id, String updatedAt) throws Exception {
        // Registers the package from a fresh temporary folder with the given update time, so the
        // catalog treats it as installed.
        manager.registerPackage(Host.mmd(tmp.newFolder(), id, updatedAt, "en", "a").getPath(), "file:/x");
    }

    private CatalogActivity catalog(Intent intent) throws Exception {
        // setup runs create, start and resume, so onStart binds the service and the catalog load
        // begins.
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
        final ListView list = (ListView) catalog.findViewById(R.id.listView);
        // The adapter is set only in the success handler, so a non-null adapter means the fetch
        // and the parse have both finished.
        Host.until(() -> list.getAdapter() != null);
        assertEquals(View.GONE, catalog.findViewById(R.id.activityIndicator).getVisibility());
        return catalog;
    }

    private static TreeSet<String> titles(ListView list) {
        // A TreeSet sorts the titles, so the assertions don't depend on the order of the manager's
        // map.
        TreeSet<String> titles = new TreeSet<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getItemAtPosition(i).toString());
        }
        return titles;
    }

    /** Taps the package in the list and gives the details dialog's positive button. */
    private static Button tap(CatalogActivity catalog, String id) {
        ListView list = (ListView) catalog.findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the title that toString returns. The click runs OpdsCatalog's listener,
            // which shows PackageInfoDialogFragment.
            if (list.getItemAtPosition(i).toString().equals("Title of " + id)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Lets the queued fragment transaction run, so the dialog exists before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static void click(Button button) {
        button.performClick();
        // Runs the work the click posts to the main looper before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesTheChosenLanguagesFromTheMenuAndOffersDownloadUpdateOrOpen() throws Exception {
        Host.mmd(remote, "NEW", NEWER, "en", "a");
        // The expected list below still includes OLD (en-GB) under the en filter, but leaves out
        // FRENCH.
        Host.mmd(remote, "OLD", NEWER, "en-GB", "a");
        Host.mmd(remote, "SAME", NEWER, "en", "a");
        Host.mmd(remote, "GERMAN", NEWER, "de", "a");
        Host.mmd(remote, "FRENCH", NEWER, "fr", "a");
        install("OLD", OLDER);
        install("SAME", NEWER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The filter is set after MainActivity is built but before the catalog opens, and the
        // catalog's list below follows it.
        sp.edit().putStringSet("pref_key_language_filter", new TreeSet<String>(java.util.Arrays.asList("en", "de"))).commit();

        assertTrue(Host.menu(main).findItem(R.id.action_catalog).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_catalog);
        CatalogActivity catalog = catalog(shadowOf(main).getNextStartedActivity());

        assertEquals("[Title of GERMAN, Title of NEW, Title of OLD, Title of SAME]",
                titles((ListView) catalog.findViewById(R.id.listView)).toString());
        // NEW isn't installed, OLD is installed with an older time, and SAME is installed with the
        // same time, giving Download, Update and Open.
        assertEquals("Download", tap(catalog, "NEW").getText());
        assertEquals("Update", tap(catalog, "OLD").getText());
        assertEquals("Open", tap(catalog, "SAME").getText());

        // With the network switched off, a newly built MainActivity hides the catalog menu item.
        sp.edit().putBoolean("pref_key_network", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(Host.menu(main).findItem(R.id.action_catalog).isVisible());
    }

    @Test
    public void searchesTheCatalogAndGoesUpToIt() throws Exception {
        Host.mmd(remote, "PRINTER-1", NEWER, "en", "a");
        Host.mmd(remote, "PRINTER-2", NEWER, "de", "a");
        Host.mmd(remote, "RADIO-1", NEWER, "en", "a");
        CatalogActivity catalog = catalog(null);

        SearchView searchView = (SearchView) Host.menu(catalog).findItem(R.id.action_search).getActionView();
        // Passing true submits the query, which fires onQueryTextSubmit and starts SearchActivity.
        searchView.setQuery("of printer", true);
        Intent intent = shadowOf(catalog).getNextStartedActivity();
        assertEquals(SearchActivity.CONTEXT_CATALOG, intent.getIntExtra("context", 0));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        final ListView list = (ListView) search.findViewById(R.id.listView);
        Host.until(() -> list.getAdapter() != null);

        // Of the three packages, only PRINTER-1 is expected for this query.
        assertEquals("[Title of PRINTER-1]", titles(list).toString());
        // Up from the search must lead back to CatalogActivity; the Up shadow starts that parent.
        shadowOf(search).clickMenuItem(android.R.id.home);
        assertEquals(CatalogActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadRegistersAFileLinkAtOnceAndAnHttpLinkWhenDownloadedOnlyWithANetwork() throws Exception {
        Host.mmd(remote, "LOCAL", NEWER, "en", "a");
        Host.mmd(remote, "REMOTE", NEWER, "en", "a");
        // the same catalog kept on local storage, linking its packages as files
        String http = sp.getString("pref_key_catalog_url", null);
        File feed = new File(tmp.getRoot(), "feed.xml");
        // The \A delimiter makes the whole stream one token, so next() returns the entire feed.
        String xml = new Scanner(new URL(http).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Swaps the server's base (the catalog URL without catalog.xml) for the remote folder's
        // file URI, so every package link in the copy points at a file.
        new FileOutputStream(feed).write(xml.replace(http.replace("catalog.xml", ""), remote.toURI().toString()).getBytes("UTF-8"));
        sp.edit().putString("pref_key_catalog_url", feed.toURI().toString()).commit();

        // The LOCAL package's link is a file, and the package is registered right after the click
        // with no network in use.
        click(tap(catalog(null), "LOCAL"));
        assertTrue(manager.getLocalPackages().containsKey("LOCAL"));

        sp.edit().putString("pref_key_catalog_url", http).commit();
        CatalogActivity catalog = catalog(null);
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, tapping Download must only show the toast and start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(tap(catalog, "REMOTE"));
        assertEquals("No network connection available.", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Tapping again after the network is restored starts the real download.
        click(tap(catalog, "REMOTE"));
        Host.run(service);
        Host.until(() -> manager.getLocalPackages().containsKey("REMOTE"));
        assertTrue(new File(Host.app().getFilesDir(), "REMOTE.mmd").isFile());

        // two downloads at once, the later one ending first: each is registered from its own link
        File first = Host.mmd(tmp.newFolder(), "FIRST", NEWER, "en", "a");
        Host.mmd(remote, "SECOND", NEWER, "en", "a");
        CountDownLatch go = new CountDownLatch(1);
        // Port 0 on loopback lets the system choose a free port; the handler holds every response
        // until the latch opens.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", x -> {
            try {
                go.await();
            } catch (InterruptedException e) {
            }
            // The response length is sent ahead, so the client reads the file's exact size.
            x.sendResponseHeaders(200, first.length());
            java.nio.file.Files.copy(first.toPath(), x.getResponseBody());
            x.close();
        });
        slow.start();
        String firstUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/FIRST.mmd";
        String secondUrl = http.replace("catalog.xml", "SECOND.mmd");
        manager.downloadPackage(Uri.parse(firstUrl));
        manager.downloadPackage(Uri.parse(secondUrl));
        // SECOND finishes while FIRST is still held by the latch. Releasing the latch then lets
        // FIRST end last, so the completions arrive in the reverse of the enqueue order.
        downloaded(1);
        go.countDown();
        downloaded(2);
        Host.until(() -> manager.getLocalPackages().containsKey("FIRST") && manager.getLocalPackages().containsKey("SECOND"));
        // Each package's source must be its own URL, even though the two completions arrived out
        // of order.
        assertEquals(firstUrl, manager.getLocalPackages().get("FIRST").getSource());
        assertEquals(secondUrl, manager.getLocalPackages().get("SECOND").getSource());
        slow.stop(0);
    }

    /** Waits, without handling their completion yet, until this many downloads have ended. */
    private static void downloaded(int n) throws InterruptedException {
        DownloadManager downloads = (DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query done = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Polls the count of successful downloads every 10 ms and fails the assertion after 20 s.
        for (long end = System.currentTimeMillis() + 20000; downloads.query(done).getCount() < n; Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    @Test
    public void aFailedFetchTellsTheUser() throws Exception {
        // Appending .missing makes the fetch fail, so only the failure path runs.
        sp.edit().putString("pref_key_catalog_url", sp.getString("pref_key_catalog_url", null) + ".missing").commit();
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(Host.app().getString(R.string.progress_error_message), ShadowToast.getTextOfLatestToast());
        // The failure runnable hides the indicator, so no spinner remains beside the toast.
        assertEquals(View.GONE, catalog.findViewById(R.id.activityIndicator).getVisibility());
    }
}
