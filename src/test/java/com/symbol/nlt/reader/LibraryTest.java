/*
 * Robolectric tests of the library screen (MainActivity) and of registering, importing, listing,
 * describing and deleting packages through the PackageManager of a PackageService. Each test
 * starts from a service bound in setUp, whose binder Host hands to any component that binds, so
 * the activity and the test share that service's package manager. Source packages are written by
 * Host.mmd into the cache folder "in". Results are checked in three places: the default shared
 * preferences, the app's files folder, where registered copies and the "idx" search index live,
 * and the activities or dialogs that are started.
 */
package com.symbol.nlt.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import com.symbol.nlt.reader.util.PackageManager;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Default shared preferences, where tests seed pref_key_* values before starting a screen and
     * read them back afterwards.
     */
    private SharedPreferences sp;
    /**
     * Folder under the cache where Host.mmd writes source packages; registering copies them into
     * the files folder, as files("P-2.mmd") shows.
     */
    private File in;
    private PackageService service;
    private PackageManager pm;

    @Before
    public void setUp() {
        sp = PreferenceManager.getDefaultSharedPreferences(Host.app());
        in = new File(Host.app().getCacheDir(), "in");
        // Binding first makes the service's binder reach any later bindService call, so pm below
        // is the same manager the activity uses.
        service = Host.bind();
        pm = service.getMmdPackageManager();
    }

    /**
     * Update checks are turned off before the activity is built so no test reaches a server;
     * idling the main looper afterwards runs work posted during setup, such as the service
     * connection.
     */
    private MainActivity start(Intent intent) {
        Host.noUpdates();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Location under the files folder of registered .mmd copies and of the "idx" index folder.
     */
    private File files(String name) {
        return new File(Host.app().getFilesDir(), name);
    }

    /** Counts the package's documents in the search index. */
    private int indexed(String id) throws Exception {
        // docFreq counts documents holding the term id=<id>; after indexing, a package made with
        // pages "a" and "b" gives 2, one per page.
        DirectoryReader reader = DirectoryReader.open(FSDirectory.open(files("idx")));
        int n = reader.docFreq(new Term("id", id));
        reader.close();
        return n;
    }

    /** Long-presses the first row and picks an item of the action mode's menu, as a tap does. */
    private void longPressAndPick(MainActivity main, int item) {
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Checking an item in this list's choice mode starts the action mode, which is read
        // reflectively because the list exposes no getter for it.
        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Passes when the picked item is not delete; for delete it first requires the item to be
        // shown, since a hidden item would not be tapped.
        assertTrue(mode.getMenu().findItem(R.id.context_delete).isVisible() || item != R.id.context_delete);
        mode.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheCatalogByTitleAndOpensAPackage() throws Exception {
        // an older version stored the network setting as a string, after it had set the defaults
        PreferenceManager.setDefaultValues(Host.app(), R.xml.preferences, false);
        // The string "disabled" sits under a key the app reads as a boolean; the assertion below
        // expects it to come out as false rather than fail.
        sp.edit().putString("pref_key_network", "disabled").commit();
        // The second argument is the source URI kept with the package; "file:/x" points at
        // nothing.
        pm.registerPackage(Host.mmd(in, "P-1", "2014-05-01T10:00:00Z", "en", "a").getPath(), "file:/x");

        MainActivity main = start(null);
        ListView list = (ListView) main.findViewById(R.id.listView);

        assertFalse(sp.getBoolean("pref_key_network", true));
        assertEquals(1, list.getCount());
        // The list item's toString is the package title that Host.mmd wrote ("Title of " + id).
        assertEquals("Title of P-1", list.getItemAtPosition(0).toString());
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("content://P-1/", opened.getDataString());
    }

    @Test
    public void opensAFileHandedInRegistersIndexesAndOpensIt() throws Exception {
        // A file handed in by a VIEW intent is copied into the files folder, listed and opened,
        // but indexing waits until Host.run delivers the service start.
        File f = Host.mmd(in, "P-2", "2014-05-01T10:00:00Z", "en", "a", "b");
        MainActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));

        assertEquals("content://P-2/", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(files("P-2.mmd").exists());
        assertEquals(1, ((ListView) main.findViewById(R.id.listView)).getCount());
        assertEquals(0, indexed("P-2"));
        Host.run(service);
        assertEquals(2, indexed("P-2"));
        // No catalog URL was set, so a value starting with the local default shows that defaults
        // were applied on first start.
        assertTrue(sp.getString("pref_key_catalog_url", "").startsWith("http://localhost"));

        // a recreated screen, after the package was deleted, neither registers nor opens the file again
        pm.deletePackage(pm.getLocalPackages().get("P-2"));
        // recreate delivers the same intent again; the package was deleted first, so a second
        // registration or opening would show up here.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pm.getLocalPackages().containsKey("P-2"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void registeringRefusesAnOlderOrEqualCopyAndAnEscapingPartNumber() throws Exception {
        // P-30 shares the prefix of P-3, and must survive the checks on P-3 below.
        pm.registerPackage(Host.mmd(in, "P-30", "2014-05-01T10:00:00Z", "en", "a").getPath(), "file:/x");
        pm.registerPackage(Host.mmd(in, "P-3", "2014-05-01T10:00:00Z", "en", "a").getPath(), "file:/x");
        // An older date (April against May) is refused, and so is the same date; the language
        // staying "en" proves neither copy replaced the first.
        pm.registerPackage(Host.mmd(new File(in, "old"), "P-3", "2014-04-01T10:00:00Z", "de", "a").getPath(), "file:/x");
        pm.registerPackage(Host.mmd(new File(in, "same"), "P-3", "2014-05-01T10:00:00Z", "de", "a").getPath(), "file:/x");
        assertEquals("en", pm.getLocalPackages().get("P-3").getLanguage());

        // Only a strictly later date replaces the registered copy, shown by the language changing
        // to "de".
        pm.registerPackage(Host.mmd(new File(in, "new"), "P-3", "2014-06-01T10:00:00Z", "de", "a").getPath(), "file:/x");
        assertEquals("de", pm.getLocalPackages().get("P-3").getLanguage());

        // A part number that climbs out of the folder must be refused: the count stays at two
        // (P-30, P-3) and no file appears two levels above the files folder.
        pm.registerPackage(Host.mmd(new File(in, "a/b"), "../../x", "2014-05-01T10:00:00Z", "en", "a").getPath(), "file:/x");
        assertEquals(2, pm.getLocalPackages().size());
        assertTrue(pm.getLocalPackages().containsKey("P-30"));
        assertFalse(new File(Host.app().getFilesDir(), "../../x.mmd").exists());
    }

    @Test
    public void appliesTheVendorConfigurationOnceAndLocksIt() throws Exception {
        File dir = new File("/system/vendor/docs");
        // Records whether this test created the vendor folder, so that cleanup removes only what
        // it made.
        boolean made = !dir.exists() && dir.mkdirs();
        File config = new File(dir, "reader.conf");
        try {
            FileWriter w = new FileWriter(config);
            // One key per line: catalog and update URLs, network off, and an autoload folder that
            // does not exist.
            w.write("catalogUrl=http://localhost:1/c.xml\nupdateUrl=http://localhost:1/u\nnetwork=disabled\nautoload=/nowhere\n");
            w.close();
            start(null);
            assertEquals("http://localhost:1/c.xml", sp.getString("pref_key_catalog_url", null));
            assertEquals("http://localhost:1/u", sp.getString("pref_key_update_url", null));
            assertFalse(sp.getBoolean("pref_key_network", true));
            assertEquals("/nowhere", sp.getString("pref_key_autoload", null));

            // A user change after the first start; the second start must keep it, which shows the
            // configuration is applied only once.
            sp.edit().putString("pref_key_catalog_url", "http://localhost:2/c.xml").commit();
            start(null);
            assertEquals("http://localhost:2/c.xml", sp.getString("pref_key_catalog_url", null));
        } finally {
            config.delete();
            if (made) {
                // File.delete removes only empty folders, so these three calls take away the
                // folder and its two parents only if nothing else is in them.
                dir.delete();
                dir.getParentFile().delete();
                dir.getParentFile().getParentFile().delete();
            }
        }
    }

    @Test
    public void autoloadsEveryPackageOfAFolderAndDeletesIt() throws Exception {
        Host.mmd(in, "P-4", "2014-05-01T10:00:00Z", "en", "a");
        Host.mmd(in, "P-5", "2014-05-01T10:00:00Z", "en", "a");
        // An empty file with the .mmd suffix cannot be read as a package; it is expected to stay
        // behind while the two valid ones are imported and removed.
        new File(in, "broken.mmd").createNewFile();
        sp.edit().putString("pref_key_autoload", in.getPath()).commit();

        // A newly bound service reads the autoload setting when it is created, so the imported
        // packages appear on its manager.
        pm = Host.bind().getMmdPackageManager();

        assertEquals(2, pm.getLocalPackages().size());
        assertArrayEquals(new String[] { "broken.mmd" }, in.list());
    }

    @Test
    public void showsThePackageDetailsAndOpensIt() throws Exception {
        // "en-US" is shown as "English", and the Size of 2048 written by Host.mmd is shown as 2048
        // / 1024 = "2.00KB".
        pm.registerPackage(Host.mmd(in, "P-6", "2014-05-01T10:00:00Z", "en-US", "a").getPath(), "file:/x");
        MainActivity main = start(null);

        longPressAndPick(main, R.id.context_details);

        // the screen is turned while the dialog shows
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title of P-6", ((TextView) dialog.findViewById(R.id.package_info_title)).getText().toString());
        assertEquals("About P-6", ((TextView) dialog.findViewById(R.id.package_info_summary)).getText().toString());
        assertEquals("English", ((TextView) dialog.findViewById(R.id.package_info_language)).getText().toString());
        assertEquals("2.00KB", ((TextView) dialog.findViewById(R.id.package_info_size)).getText().toString());
        assertEquals(main.getString(R.string.open), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("content://P-6/", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void deletesAPackageWithItsFilesCacheAndIndex() throws Exception {
        pm.registerPackage(Host.mmd(in, "P-7", "2014-05-01T10:00:00Z", "en", "a").getPath(), "file:/x");
        // XP-7 ends with "P-7"; it must survive, which shows deletion matches the exact id and not
        // a suffix.
        pm.registerPackage(Host.mmd(in, "XP-7", "2014-05-01T10:00:00Z", "en", "a").getPath(), "file:/x");
        Host.run(service);
        // Extracting creates the package's folder at getPackagePath, so deleting is checked to
        // remove it as well.
        pm.extractPackage(pm.getLocalPackages().get("P-7"));
        MainActivity main = start(null);

        longPressAndPick(main, R.id.context_delete);

        assertEquals(1, ((ListView) main.findViewById(R.id.listView)).getCount());
        assertFalse(files("P-7.mmd").exists());
        assertFalse(new File(pm.getPackagePath("P-7")).exists());
        assertEquals(0, indexed("P-7"));
        // A fresh PackageManager reads the stored state, proving the removal was saved and not
        // only held in memory.
        assertFalse(new PackageManager(Host.app()).getLocalPackages().containsKey("P-7"));
        assertTrue(pm.getLocalPackages().containsKey("XP-7"));
    }

    @Test
    public void hidesDeleteForAReadOnlySource() throws Exception {
        File source = Host.mmd(in, "P-8", "2014-05-01T10:00:00Z", "en", "a");
        // The source URI is the file itself, so whether delete is offered depends on whether that
        // file can be written.
        pm.registerPackage(source.getPath(), source.toURI().toString());
        // root may write any file unless it is immutable
        assertEquals(0, new ProcessBuilder("chattr", "+i", source.getPath()).start().waitFor());
        try {
            MainActivity main = start(null);
            ListView list = (ListView) main.findViewById(R.id.listView);
            list.setItemChecked(0, true);
            ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
            assertFalse(mode.getMenu().findItem(R.id.context_delete).isVisible());
        } finally {
            // The immutable flag is cleared in finally so that the file can later be removed even
            // when an assertion failed.
            new ProcessBuilder("chattr", "-i", source.getPath()).start().waitFor();
        }
    }

    @Test
    public void settingsReachTheLibraryScreen() {
        MainActivity main = start(null);
        // With network on, the catalog action is shown; after the network box is unchecked in
        // settings, a new screen hides it.
        assertTrue(Host.menu(main).findItem(R.id.action_catalog).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        PreferenceActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Keys that the settings screen must contain; each key is the assertion message, so a
        // missing one is named.
        for (String key : new String[] { "pref_key_catalog_url", "pref_key_language_filter", "pref_key_update_url",
                "pref_key_update_check", "pref_key_update_frequency" }) {
            assertNotNull(key, screen.findPreference(key));
        }
        ((CheckBoxPreference) screen.findPreference("pref_key_network")).setChecked(false);

        main = start(null);
        assertFalse(Host.menu(main).findItem(R.id.action_catalog).isVisible());
    }

    @Test
    public void showsTheHelpPage() throws Exception {
        MainActivity main = start(null);
        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(main).getNextStartedActivity();

        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();

        String url = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help.html", url);
        assertNotNull(activity.getAssets().open("help.html"));
    }

    @Test
    public void manageSpaceWipesTheDataAndRestoresTheDefaults() throws Exception {
        pm.registerPackage(Host.mmd(in, "P-9", "2014-05-01T10:00:00Z", "en", "a").getPath(), "file:/x");
        sp.edit().putString("pref_key_catalog_url", "http://localhost:3/c.xml").putString("pref_key_autoload", "/x").commit();
        // Lock file in the data folder; wiping must remove it so the vendor configuration can be
        // applied again.
        File lock = new File(Host.app().getApplicationInfo().dataDir, "reader.conf.lock");
        lock.createNewFile();

        ManageSpaceActivity activity = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertFalse(files("P-9.mmd").exists());
        assertFalse(lock.exists());
        assertEquals("http://localhost:8080/catalog.xml", sp.getString("pref_key_catalog_url", null));
        assertNull(sp.getString("pref_key_autoload", null));

        // The negative button only finishes the activity.
        activity = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
