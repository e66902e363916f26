/*
 * Searching a package: suggestions while typing, content search, the search key,
 * and the rules Search rests on.
 */
package com.symbol.nlt.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.symbol.nlt.reader.util.PackageManager;
import com.symbol.nlt.reader.util.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * Each test builds its own activities and packages; install() is called inside a test only where
 * the test needs the packages indexed, so the last test can first query before any package exists.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Two indexed packages that both have a setup page. */
    static void install() throws Exception {
        // P-1 gets the pages intro, subsafety and setup, and Q-1 only setup. The counts asserted
        // below rest on this: three hits for "text" in P-1, and one "setup" suggestion in each
        // package.
        Host.noUpdates();
        PackageService service = Host.bind();
        PackageManager pm = service.getMmdPackageManager();
        pm.registerPackage(Host.mmd(ReadingTest.in(), "P-1", "2014-05-01T10:00:00Z", "en", "intro", "subsafety", "setup").getPath(), "file:/x");
        pm.registerPackage(Host.mmd(ReadingTest.in(), "Q-1", "2014-05-01T10:00:00Z", "en", "setup").getPath(), "file:/y");
        Host.run(service);
    }

    /** The action bar's SearchView, as the activity sets it up. */
    static SearchView searchView(Activity a) {
        return (SearchView) Host.menu(a).findItem(R.id.action_search).getActionView();
    }

    /** Types the text and picks the first suggestion. */
    static void suggest(final SearchView v, String text) throws Exception {
        // With submit set to false, setQuery only fills the field. That brings up suggestions
        // without starting a search.
        v.setQuery(text, false);
        // The single expected row is the "setup page" title. Typing "SET" in capitals in the first
        // test shows that case is ignored when matching.
        Host.until(() -> v.getSuggestionsAdapter().getCount() == 1);
        // Column 1 of the suggestion cursor holds the page title.
        assertEquals("setup page", ((Cursor) v.getSuggestionsAdapter().getItem(0)).getString(1));
        // The suggestion list belongs to the SearchView's inner AutoCompleteTextView, looked up by
        // the platform id search_src_text. Calling its item-click listener with position 0 acts as
        // a tap on the first suggestion.
        AutoCompleteTextView field = (AutoCompleteTextView) v.findViewById(
                v.getResources().getIdentifier("search_src_text", "id", "android"));
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    @Test
    public void suggestsTitlesAndOpensThePicked() throws Exception {
        install();
        // Inside DocumentActivity, a picked suggestion changes the shown page in place, as
        // ReadingTest.page reports.
        DocumentActivity a = ReadingTest.open("content://P-1/");
        suggest(searchView(a), "SET");
        assertEquals("setup.html", ReadingTest.page(a));
        assertEquals(2, ReadingTest.checked(a));

        // In SearchActivity, the same pick instead starts DocumentActivity at the page's content
        // URI, as the next started activity shows.
        Intent i = new Intent(Host.app(), SearchActivity.class).putExtra("package", "P-1")
                .putExtra("context", SearchActivity.CONTEXT_CONTENT).putExtra("query", "intro");
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        suggest(searchView(s), "se");
        Intent opened = shadowOf(s).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("content://P-1/setup.html", opened.getDataString());
    }

    /**
     * Each list row is rendered through the adapter, and its two text lines are joined as "title:
     * text;". A whole result list can then be compared as one string, for example "setup page: The
     * setup text of P-1;".
     */
    static String hits(SearchActivity s) {
        ListView list = (ListView) s.findViewById(R.id.listView);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            android.view.View v = list.getAdapter().getView(i, null, list);
            b.append(((TextView) v.findViewById(android.R.id.text1)).getText()).append(": ")
                    .append(((TextView) v.findViewById(android.R.id.text2)).getText()).append(";");
        }
        return b.toString();
    }

    @Test
    public void searchesTheContentAndSearchesAgainFromThePage() throws Exception {
        install();
        DocumentActivity a = ReadingTest.open("content://P-1/");
        // With submit set to true, a search from a page starts SearchActivity in the content
        // context rather than showing results in place.
        searchView(a).setQuery("setup", true);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.CONTEXT_CONTENT, i.getIntExtra("context", 0));
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, i).setup();
        SearchActivity s = c.get();
        // Runs the tasks posted to the main looper, so the results are in the list before hits
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("setup page: The setup text of P-1;", hits(s));

        shadowOf((ListView) s.findViewById(R.id.listView)).performItemClick(0);
        // Opening a hit starts the page for a result and passes the query along as the "query"
        // extra.
        ShadowActivity.IntentForResult opened = shadowOf(s).getNextStartedActivityForResult();
        assertEquals("content://P-1/setup.html", opened.intent.getDataString());
        assertEquals("setup", opened.intent.getStringExtra("query"));
        // SearchActivity is paused and stopped while the page it opened is in front, and it is
        // restarted further down.
        c.pause().stop();
        DocumentActivity d = ReadingTest.open(opened.intent);
        assertEquals("setup.html", ReadingTest.page(d));

        // A search from a page that was opened from the results starts no second SearchActivity.
        // The page finishes with RESULT_OK and hands the new query back.
        searchView(d).setQuery("intro", true);
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        c.restart();
        // The result is delivered between restart and resume, which is the order Android uses for
        // onActivityResult. The new query is therefore run before the list is checked.
        shadowOf(s).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
        c.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("intro page: The intro text of P-1;", hits(s));
        assertEquals("intro", ((SearchView) s.findViewById(R.id.action_search)).getQuery().toString());
    }

    @Test
    public void searchKeyOpensTheActionBarSearchView() throws Exception {
        install();
        DocumentActivity a = ReadingTest.open("content://P-1/");
        Intent i = new Intent(Host.app(), SearchActivity.class).putExtra("package", "P-1")
                .putExtra("context", SearchActivity.CONTEXT_CONTENT).putExtra("query", "intro");
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        // Both activities behave the same way: the action bar's SearchView starts iconified, and
        // the search key (onSearchRequested) expands it.
        for (Activity activity : new Activity[] { a, s }) {
            SearchView v = (SearchView) activity.findViewById(R.id.action_search);
            assertTrue(v.isIconified());
            activity.onSearchRequested();
            assertFalse(v.isIconified());
        }
    }

    @Test
    public void findsNothingWithoutQueryPackageOrIndexAndOnlyInThePackage() throws Exception {
        // The first two calls run before install(), when nothing is indexed under idx. They must
        // give empty results rather than throw.
        String idx = new File(Host.app().getFilesDir(), "idx").getPath();
        assertEquals(0, new Search(idx).suggest("P-1", "setup").getCount());
        assertTrue(new Search(idx).search("P-1", "setup").isEmpty());
        install();
        Search s = new Search(idx);
        // A null or blank query, or a null package, gives no suggestions.
        assertEquals(0, s.suggest("P-1", null).getCount());
        assertEquals(0, s.suggest("P-1", " ").getCount());
        assertEquals(0, s.suggest(null, "setup").getCount());
        // One row comes back although P-1 also has a setup page, so suggestions stay within the
        // package asked for.
        assertEquals(1, s.suggest("Q-1", "setup").getCount());
        assertTrue(s.search("P-1", null).isEmpty());
        // A query left hanging on AND gives an empty list rather than an exception.
        assertTrue(s.search("P-1", "setup AND").isEmpty());
        // Each of P-1's three pages contains "text", so there are three hits.
        assertEquals(3, s.search("P-1", "text").size());
        // The setup page matches both terms and comes first, so results are ranked rather than
        // kept in page order.
        assertEquals("setup.html", s.search("P-1", "setup OR text").get(0).get("path"));
    }
}
