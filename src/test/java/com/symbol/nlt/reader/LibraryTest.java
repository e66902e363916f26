package com.symbol.nlt.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void listsTheCatalogByTitleAndOpensAPackage() throws Exception {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // an older version stored the network setting as a string, after it had set the defaults
        PreferenceManager.setDefaultValues(Host.app(), R.xml.preferences, false);
        sp.edit().putString("pref_key_network", "disabled").commit();
        Host.noUpdates();
        PackageService service = Host.bind();
        service.getMmdPackageManager().registerPackage(
                Host.mmd(new File(Host.app().getCacheDir(), "in"), "P-1", "2014-05-01T10:00:00Z", "en", "a").getPath(), "file:/x");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.listView);

        assertFalse(sp.getBoolean("pref_key_network", true));
        assertEquals("http://localhost:8080/catalog.xml", sp.getString("pref_key_catalog_url", null));
        assertEquals(1, list.getCount());
        assertEquals("Title of P-1", list.getItemAtPosition(0).toString());
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("content://P-1/", opened.getDataString());
    }
}
