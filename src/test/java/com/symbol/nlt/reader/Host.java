/*
 * Test helper: plays the part of the Android host for PackageService (a bound client gets the real
 * binder, started intents reach onStartCommand, the indexing thread is waited for), makes .mmd
 * packages, serves them through the stand-in server and waits for background work.
 */
package com.symbol.nlt.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import stubs.CatalogServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates PackageService and hands its binder to every client that binds, as Android does. */
    public static PackageService bind() {
        Intent intent = new Intent(app(), PackageService.class);
        PackageService service = Robolectric.buildService(PackageService.class, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PackageService.class), service.onBind(intent));
        return service;
    }

    /** Delivers the intents started for PackageService to it and waits until it has handled them. */
    public static void run(PackageService service) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        int id = 1;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (PackageService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, id++);
            }
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.getName().equals("ServiceStartArguments")) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the stand-in catalog and update server (stubs/) on the folder, on a free loopback
     * port, and points the catalog and update settings at it. The caller stops it.
     */
    public static HttpServer serve(File folder) throws IOException {
        HttpServer server = CatalogServer.start(folder, 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_key_catalog_url", base + "catalog.xml")
                .putString("pref_key_update_url", base + "update.txt").commit();
        return server;
    }

    /** Runs the main looper until the condition holds, as background work completes. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity's options menu, made as the host has the activity make it. */
    public static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Turns the update checks off, so that a test reaches no server unless it asks to. */
    public static void noUpdates() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_key_update_check", false).commit();
    }

    /**
     * Writes a package: a manifest with the attributes PackageManager reads, index.html with one
     * group per page (a page named "sub*" becomes a child of the one before), res/cover.html and
     * the pages, each titled by its name but one named "untitled".
     */
    public static File mmd(File dir, String id, String updatedAt, String language, String... pages) throws IOException {
        dir.mkdirs();
        File f = new File(dir, id + ".mmd");
        Manifest manifest = new Manifest();
        Attributes a = manifest.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("Part-Number", id);
        a.putValue("Title", "Title of " + id);
        a.putValue("Description", "About " + id);
        a.putValue("Updated-At", updatedAt);
        a.putValue("Language", language);
        a.putValue("Size", "2048");
        StringBuilder toc = new StringBuilder("<html><head><title>" + id + "</title></head><body><ul>");
        for (int i = 0; i < pages.length; i++) {
            toc.append("<li><a href=\"" + pages[i] + ".html\">" + pages[i] + "</a>");
            while (i + 1 < pages.length && pages[i + 1].startsWith("sub")) {
                toc.append("<ul><li><a href=\"" + pages[++i] + ".html\">" + pages[i] + "</a></li></ul>");
            }
            toc.append("</li>");
        }
        toc.append("</ul></body></html>");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(f), manifest);
        put(jar, "index.html", toc.toString());
        put(jar, "res/cover.html", "<html><head><title>Cover</title></head><body>" + id + "</body></html>");
        for (String page : pages) {
            String title = page.equals("untitled") ? "" : "<title>" + page + " page</title>";
            put(jar, page + ".html", "<html><head>" + title + "</head><body><main><p>The "
                    + page + " text of " + id + "</p></main></body></html>");
        }
        jar.close();
        return f;
    }

    private static void put(JarOutputStream jar, String name, String text) throws IOException {
        jar.putNextEntry(new JarEntry(name));
        jar.write(text.getBytes("UTF-8"));
        jar.closeEntry();
    }
}
