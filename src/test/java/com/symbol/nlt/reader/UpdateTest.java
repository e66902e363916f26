/*
 * Updates against the stand-in server: a package opened while its check is due, the app at
 * MainActivity's start, and the rules for when a check is due.
 */
package com.symbol.nlt.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.symbol.nlt.reader.util.ApkUpdater;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarFile;

import stubs.DownloadStub;

/**
 * DownloadStub takes the place of Robolectric's DownloadManager shadow, so downloads from the
 * local server actually finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadStub.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File remote;
    private HttpServer server;
    private SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Host.app());

    @Before
    public void serve() throws Exception {
        // Loads the defaults from R.xml.preferences. With readAgain set to false, Android skips
        // this once the defaults have already been applied to these preferences.
        PreferenceManager.setDefaultValues(Host.app(), R.xml.preferences, false);
        remote = tmp.newFolder("remote");
        // Each test gets an empty remote folder served over HTTP, and fills it with the packages
        // or APKs it needs.
        server = Host.serve(remote);
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void openingAPackageWhoseCheckIsDueReplacesItWithTheNewerRemoteCopy() throws Exception {
        final PackageService service = Host.bind();
        final PackageManager manager = service.getMmdPackageManager();
        // The local P-1 has page a only. The remote copy is newer and adds page b. The remote P-2
        // is there so the test can show it is never asked for.
        manager.registerPackage(Host.mmd(tmp.newFolder(), "P-1", "2014-05-01T10:00:00Z", "en", "a").getPath(), "file:/x");
        Host.mmd(remote, "P-1", "2014-06-01T10:00:00Z", "en", "a", "b");
        Host.mmd(remote, "P-2", "2014-06-01T10:00:00Z", "en", "a");
        Host.run(service);

        Robolectric.buildActivity(DocumentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://P-1/"))).setup();
        // Each poll runs the service again. The threshold in milliseconds lies after the local
        // copy's Updated-At and before the remote one's, so it is passed only once the newer copy
        // has replaced the old.
        Host.until(() -> {
            Host.run(service);
            return manager.getLocalPackages().get("P-1").getUpdated().getTime() > 1400000000000L;
        });

        // Only the remote copy has b.html, so finding it in the installed P-1.mmd proves the file
        // itself was replaced.
        assertNotNull(new JarFile(new File(Host.app().getFilesDir(), "P-1.mmd")).getEntry("b.html"));
        // asked search.asp?id=P-1, not the whole catalog
        assertEquals("[P-1]", manager.getRemotePackages().keySet().toString());
    }

    @Test
    public void aDueCheckAtStartOffersTheNewerAppAndYesInstallsIt() throws Exception {
        // The name carries versionCode 2, which the catalog server reports as the newest. The next
        // test serves versionCode 1 and expects no offer.
        Files.write(new File(remote, "reader-2.apk").toPath(), "new reader".getBytes("UTF-8"));
        Host.bind();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The check runs off the main thread, so the test waits for the dialog to appear.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals(Host.app().getString(R.string.update_message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Yes first downloads the APK through DownloadStub, and only then starts the installer.
        // That is why the test waits for the started activity.
        Host.until(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the downloaded copy, whose bytes match the served file.
        assertEquals("new reader", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void noOfferWhenTheInstalledVersionIsTheNewest() throws Exception {
        Files.write(new File(remote, "reader-1.apk").toPath(), "same reader".getBytes("UTF-8"));
        Host.bind();
        Robolectric.buildActivity(MainActivity.class).setup();
        // No dialog is the expected outcome, so there is nothing to wait for. Instead the test
        // joins the ApkUpdater thread and then drains the main looper, so a dialog posted late
        // would still be caught.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("ApkUpdater")) {
                t.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCheckIsDueWithNetworkAndChecksOnOncePerKeyAndPeriod() {
        // The first call for a key is due and records the check, so a second call for that key is
        // not. Keys are tracked apart, which is why "apk" is still due.
        assertTrue(ApkUpdater.isUpdateRequired(Host.app(), "P-1"));
        assertFalse(ApkUpdater.isUpdateRequired(Host.app(), "P-1"));
        assertTrue(ApkUpdater.isUpdateRequired(Host.app(), "apk"));
        // A frequency of "0" makes a check due again at once.
        sp.edit().putString("pref_key_update_frequency", "0").commit();
        assertTrue(ApkUpdater.isUpdateRequired(Host.app(), "P-1"));

        // With the network off, or update checks off, nothing is due. These false answers record
        // nothing: P-2 is still due at frequency 24, which it could not be if a check had been
        // recorded.
        sp.edit().putBoolean("pref_key_network", false).commit();
        assertFalse(ApkUpdater.isUpdateRequired(Host.app(), "P-2"));
        sp.edit().putBoolean("pref_key_network", true).putBoolean("pref_key_update_check", false).commit();
        assertFalse(ApkUpdater.isUpdateRequired(Host.app(), "P-2"));
        sp.edit().putBoolean("pref_key_update_check", true).putString("pref_key_update_frequency", "24").commit();
        assertTrue(ApkUpdater.isUpdateRequired(Host.app(), "P-2"));
    }
}
