/*
 * Reading and indexing a package, run as the user and PackageService run them.
 */
package com.symbol.nlt.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symbol.nlt.reader.util.PackageManager;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /**
     * Same cache folder LibraryTest writes source packages to.
     */
    static File in() {
        return new File(Host.app().getCacheDir(), "in");
    }

    static DocumentActivity open(Intent intent) {
        DocumentActivity a = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's WebView keeps no frame: give it the width of the screen
        a.getWebView().setRight(320);
        return a;
    }

    static DocumentActivity open(String uri) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    static String page(DocumentActivity a) {
        // Takes the text after the last slash, e.g. a last URL ending in "/setup.html" gives
        // "setup.html".
        String url = shadowOf(a.getWebView()).getLastLoadedUrl();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    static int checked(DocumentActivity a) {
        return ((ExpandableListView) a.findViewById(R.id.left_drawer)).getCheckedItemPosition();
    }

    /** A finger on plain text from x0 to x1: a tap when they are equal, a swipe otherwise. */
    static void touch(DocumentActivity a, float x0, float x1) {
        WebView w = a.getWebView();
        // An UNKNOWN_TYPE hit test makes the touch land on plain text, not on a link the web view
        // would follow.
        shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        long t = SystemClock.uptimeMillis();
        // All events are at y=100: down at time t, a move to x1 at t+50, up at x1 at t+100.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, 100, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, 100, 0));
    }

    /** Lets the drawer's slide run to its end. */
    static void settle(DocumentActivity a) {
        DrawerLayout d = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // Twenty steps of 50 ms give one second of looper time, and each computeScroll moves the
        // drawer's slide one step further.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            d.computeScroll();
        }
    }

    static boolean dismissed(String cling) {
        // Reads the flag "cling.<name>.dismissed" from the "com.symbol.nlt.reader" preference
        // file, e.g. "cling.navigation.dismissed".
        return Host.app().getSharedPreferences("com.symbol.nlt.reader", 0).getBoolean("cling." + cling + ".dismissed", false);
    }

    @Test
    public void readsAPackage() throws Exception {
        Host.noUpdates();
        PackageManager pm = Host.bind().getMmdPackageManager();
        // intro is followed by subsafety, which becomes its child, then setup: two groups, with
        // one child under group 0, as asserted below.
        pm.registerPackage(Host.mmd(in(), "P-1", "2014-05-01T10:00:00Z", "en", "intro", "subsafety", "setup").getPath(), "file:/x");
        // R-1 is marked "ar", so it is laid out right to left.
        pm.registerPackage(Host.mmd(in(), "R-1", "2014-05-01T10:00:00Z", "ar", "intro").getPath(), "file:/y");

        final DocumentActivity a = open("content://P-1/");
        // Opening the package extracts it into a cache folder named after its id.
        assertTrue(new File(Host.app().getCacheDir(), "P-1/index.html").exists());
        assertEquals("cover.html", page(a));
        ExpandableListView toc = (ExpandableListView) a.findViewById(R.id.left_drawer);
        assertEquals(2, toc.getExpandableListAdapter().getGroupCount());
        assertEquals(1, toc.getExpandableListAdapter().getChildrenCount(0));
        assertNotNull(a.findViewById(R.id.cling_toc));
        assertNull(a.findViewById(R.id.cling_navigation));

        // nothing before the cover; an edge tap on the right turns to the first page
        touch(a, 5, 5);
        touch(a, 315, 315);
        assertEquals("intro.html", page(a));
        assertEquals(1, checked(a));

        // opening the contents dismisses its hint; a click on a title opens that page
        shadowOf(a).clickMenuItem(android.R.id.home);
        settle(a);
        assertNull(a.findViewById(R.id.cling_toc));
        // The dismissal is stored in the background, so the test polls until the flag is written.
        Host.until(() -> dismissed("tableofcontents"));
        View row = null;
        // Looks for the row whose name view reads "setup" among the drawer's visible rows.
        for (int i = 0; i < toc.getChildCount(); i++) {
            TextView name = (TextView) toc.getChildAt(i).findViewById(R.id.row_name);
            if (name != null && name.getText().toString().equals("setup")) {
                row = name;
            }
        }
        a.onGroupClickHandler(row);
        settle(a);
        assertEquals("setup.html", page(a));
        assertEquals(2, checked(a));
        assertNotNull(a.findViewById(R.id.cling_navigation));

        // nothing after the last page; a swipe to the right goes back and dismisses the hint
        touch(a, 315, 315);
        touch(a, 20, 300);
        assertEquals("subsafety.html", page(a));
        assertEquals(2, checked(a));
        assertNull(a.findViewById(R.id.cling_navigation));
        Host.until(() -> dismissed("navigation"));

        shadowOf(a).clickMenuItem(R.id.action_view_options);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment options = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ViewOptionsDialogFragment");
        ((SeekBar) options.getDialog().findViewById(R.id.seekBar)).setProgress(100);
        assertEquals(150, a.getWebView().getSettings().getTextZoom());

        // Opening a page URL directly goes straight to that page; the hints were dismissed above,
        // so neither is shown.
        DocumentActivity b = open("content://P-1/subsafety.html");
        assertEquals("subsafety.html", page(b));
        assertEquals(2, checked(b));
        assertNull(b.findViewById(R.id.cling_toc));
        assertNull(b.findViewById(R.id.cling_navigation));

        // right to left: the labels are mirrored and so is an edge tap
        DocumentActivity r = open("content://R-1/");
        assertEquals(r.getString(R.string.previous_rtl), ((TextView) r.findViewById(R.id.previous)).getText().toString());
        assertEquals(r.getString(R.string.next_rtl), ((TextView) r.findViewById(R.id.next)).getText().toString());
        // In right to left layout the sides are mirrored: a left edge tap turns forward, from the
        // cover to intro.
        touch(r, 5, 5);
        assertEquals("intro.html", page(r));
    }

    @Test
    public void middleTapShowsTheBarsThatHideAgain() throws Exception {
        Host.noUpdates();
        Host.bind().getMmdPackageManager().registerPackage(Host.mmd(in(), "P-1", "2014-05-01T10:00:00Z", "en", "intro").getPath(), "file:/x");
        DocumentActivity a = open("content://P-1/");
        View anchor = a.findViewById(R.id.fullscreen_content);
        assertFalse(a.getActionBar().isShowing());
        assertNotEquals(0, anchor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        // A tap in the middle shows the action bar and leaves fullscreen; two seconds later both
        // are hidden again.
        touch(a, 160, 160);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.getActionBar().isShowing());
        assertEquals(0, anchor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(a.getActionBar().isShowing());
        assertNotEquals(0, anchor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    static String paths(String id) throws Exception {
        // A TreeSet sorts the stored "path" fields, so the result is a stable string such as
        // "[intro.html, subsafety.html]".
        TreeSet<String> paths = new TreeSet<String>();
        DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(Host.app().getFilesDir(), "idx")));
        IndexSearcher searcher = new IndexSearcher(reader);
        // The limit of 100 hits is well above the few pages these packages hold.
        for (ScoreDoc d : searcher.search(new TermQuery(new Term("id", id)), 100).scoreDocs) {
            paths.add(searcher.doc(d.doc).get("path"));
        }
        reader.close();
        return paths.toString();
    }

    @Test
    public void indexesAPackageAndDropsItsOldDocuments() throws Exception {
        Host.noUpdates();
        PackageService service = Host.bind();
        PackageManager pm = service.getMmdPackageManager();
        pm.registerPackage(Host.mmd(in(), "P-1", "2014-05-01T10:00:00Z", "en", "intro", "subsafety").getPath(), "file:/x");
        pm.registerPackage(Host.mmd(in(), "Q-1", "2014-05-01T10:00:00Z", "en", "intro", "untitled").getPath(), "file:/y");
        // Registering asks PackageService to index the package by its id in the "index" extra;
        // peeking leaves the intent for Host.run to deliver.
        assertEquals("P-1", shadowOf(Host.app()).peekNextStartedService().getStringExtra("index"));
        Host.run(service);
        assertEquals("[intro.html, subsafety.html]", paths("P-1"));

        // A newer P-1 with pages intro and usage replaces the old documents: subsafety.html goes
        // and usage.html arrives.
        pm.registerPackage(Host.mmd(in(), "P-1", "2014-06-01T10:00:00Z", "en", "intro", "usage").getPath(), "file:/x");
        Host.run(service);
        assertEquals("[intro.html, usage.html]", paths("P-1"));

        // Deleting removes the package's documents at once, without Host.run, while Q-1, including
        // its untitled page, stays indexed.
        pm.deletePackage(pm.getLocalPackages().get("P-1"));
        assertEquals("[]", paths("P-1"));
        assertEquals("[intro.html, untitled.html]", paths("Q-1"));

        // the indexing thread ends with the service
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        service.onDestroy();
        looper.getThread().join(5000);
        assertFalse(looper.getThread().isAlive());
    }
}
