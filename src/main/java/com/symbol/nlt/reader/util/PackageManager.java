/*
 * Keeps a catalog of documentation packages as an Atom-style XML feed in the app's files directory
 * and mirrors it into an id-keyed map of local packages. A second map holds remote packages parsed
 * from a caller-supplied feed and filtered by the language preference. Registering a jar-format
 * package does several things in turn: it reads the manifest, writes or replaces the catalog
 * entry, copies the file into the files directory, and clears its cached extraction and
 * search-index documents. It then rewrites the catalog, reloads the local map, starts
 * PackageService with the id and notifies listeners. Network downloads go through DownloadManager,
 * and a broadcast receiver registers each finished one. Deletion, extraction and Lucene indexing
 * all locate the stored package file through the entry's link.
 */
package com.symbol.nlt.reader.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.symbol.nlt.reader.PackageService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.jsoup.Jsoup;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every change to the catalog is done on a DOM parsed fresh from the file, written back, and
 * followed by a reload, so the file stays the source of truth and the maps only mirror it.
 */
public class PackageManager {
    /**
     * Used both to pick files to autoload and to name the stored copy of each package in the files
     * directory.
     */
    public static final String MOBILE_DOCUMENTATION_PACKAGE_EXTENSION = ".mmd";

    private Context mContext;
    /**
     * Keyed by the entry id, which is the manifest Part-Number. It is cleared and refilled in
     * place by load after every catalog write.
     */
    private HashMap<String, Package> mLocalPackages;
    /**
     * Holds only entries whose language passes the language-filter preference. It is replaced
     * wholesale by each loadRemote call.
     */
    private HashMap<String, Package> mRemotePackages;
    /**
     * Writable catalog in the files directory. It is parsed and rewritten by registerPackage and
     * deletePackage.
     */
    private File mCatalog;
    /**
     * Notified after a package is registered or deleted.
     */
    private List<PackageListener> mPackageListeners;

    /**
     * Filled from preferences and scanned once, at the end of the constructor.
     */
    private List<File> mAutoloadDirectories;

    /**
     * Stays null until the first network download. It is created and registered once, then shared
     * by all later downloads.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Ids of downloads enqueued by this instance. The receiver ignores completion broadcasts for
     * any other id.
     */
    private List<Long> mActiveDownloads;

    /**
     * The steps must run in this order: the catalog must exist and be loaded before autoload,
     * because registerPackage compares against mLocalPackages and reparses the catalog file.
     */
    public PackageManager(Context context) {
        mContext = context;

        mLocalPackages = new HashMap<String, Package>();
        mRemotePackages = new HashMap<String, Package>();
        mBroadcastReceiver = null;
        mActiveDownloads = new ArrayList<Long>();
        mPackageListeners = new ArrayList<PackageListener>();
        mAutoloadDirectories = new ArrayList<File>();

        Log.d("=== autoload settings begin");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // A null value means no autoload. The value "enabled" selects the public Downloads folder
        // and the vendor docs folder. Any other value is taken as a directory path and used only
        // if it is a directory at this moment.
        String autoload = preferences.getString("pref_key_autoload", null);
        if (autoload != null) {
            if (autoload.equals("enabled")) {
                mAutoloadDirectories.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                mAutoloadDirectories.add(new File("/system/vendor/docs"));
                Log.d("=== default configuration");
            } else {
                if (new File(autoload).isDirectory()) {
                    mAutoloadDirectories.add(new File(autoload));
                    Log.d("=== dir");
                }
            }
        }
        Log.d("=== autoload settings end");

        // The catalog lives in the app's private files directory, so it survives restarts.
        mCatalog = new File(mContext.getFilesDir() + File.separator + "catalog.xml");
        try {
            // The bundled catalog is copied only when none exists, so entries added or removed by
            // earlier runs are kept.
            if (!mCatalog.exists()) {
                Files.copy(mContext.getAssets().open("catalog.xml"), mCatalog);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d("local packages");
        // If the catalog cannot be opened, the error is only printed and mLocalPackages stays
        // empty.
        try {
            FileInputStream is = new FileInputStream(mCatalog);
            load(is, mLocalPackages);
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Checked again because the default directories may be absent on a given device.
        for (File f : mAutoloadDirectories) {
            if (f.isDirectory()) {
                autoload(f);
            }
        }

        Log.d("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Registers each .mmd file found directly in the directory. A file is deleted once
     * registerPackage returns true, which includes the case where the catalog already had an equal
     * or newer copy. Rejected files are left in place.
     */
    private void autoload(File directory) {
        Log.d("Autoload from '" + directory.getPath() + "'...");
        File[] packages = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(MOBILE_DOCUMENTATION_PACKAGE_EXTENSION);
            }
        });

        // listFiles returns null when the directory cannot be read, and then nothing is done.
        if (packages != null) {
            for (File f : packages) {
                Log.d(" -> Autoloading '" + f.getPath() + "'...");
                if (registerPackage(f.getPath(), f.toURI().toString())) {
                    Log.d("f.canWrite()" + f.canWrite());
                    // The package is now copied into the files directory, or was already current,
                    // so the original is no longer needed.
                    boolean r = f.delete();
                    Log.d("delete:" + r);
                }
            }
        }
    }

    /**
     * Replaces the remote map with the parsed entries. The stream is not closed here, so the
     * caller stays responsible for it.
     */
    public void loadRemote(InputStream is) {
        Log.d("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Log.d("Remote files");
        load(is, mRemotePackages);
        Log.d("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * The map is cleared first, so any caught exception stops the loop with only the entries
     * before it kept. Each /feed/entry needs id, title, link with href, summary, updated,
     * dcterms:language and dcterms:extent, plus dcterms:source for local entries. A missing one
     * makes item(0) return null, and the NullPointerException is not caught here.
     */
    private void load(InputStream is, HashMap<String, Package> packages) {
        try {
            Log.d("-----------------------------------------------------");
            packages.clear();

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(is);

            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath =  xPathFactory.newXPath();
            String expression = "/feed/entry";

            NodeList entries = (NodeList) xPath.evaluate(expression, document.getDocumentElement(), XPathConstants.NODESET);
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                Log.d(entry.getElementsByTagName("id").item(0).getTextContent() + ":");
                Log.d(entry.getElementsByTagName("title").item(0).getTextContent());
                Log.d(entry.getElementsByTagName("link").item(0).getAttributes().getNamedItem("href").getTextContent());
                Package p = new Package(this);
                // The map is compared by identity, so only the mLocalPackages field itself yields
                // local packages.
                p.setLocal(packages == mLocalPackages);
                p.setTitle(entry.getElementsByTagName("title").item(0).getTextContent());
                p.setId(entry.getElementsByTagName("id").item(0).getTextContent());
                p.setSummary(entry.getElementsByTagName("summary").item(0).getTextContent());
                // The Z pattern letter accepts "+0000" but not a literal Z suffix, so the Z is
                // rewritten first. For example, a timestamp ending in "00Z" is parsed as one
                // ending in "00+0000", that is, UTC.
                p.setUpdated(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(entry.getElementsByTagName("updated").item(0).getTextContent().replace("Z", "+0000")));
                p.setLink(entry.getElementsByTagName("link").item(0).getAttributes().getNamedItem("href").getTextContent());
                // The factory is not namespace-aware, so the tag is matched by its literal
                // qualified name. The catalog must therefore use exactly the dcterms prefix.
                p.setLanguage(entry.getElementsByTagName("dcterms:language").item(0).getTextContent());
                if (packages == mLocalPackages) {
                    // Only local entries read a source; remote packages keep the Package default.
                    p.setSource(entry.getElementsByTagName("dcterms:source").item(0).getTextContent());
                }
                long size = Long.parseLong(entry.getElementsByTagName("dcterms:extent").item(0).getTextContent());
                // n is the whole power of 1024 below size. For 1536 bytes, log10(1536)/log10(1024)
                // is about 1.06, so n is 1 and the result is 1536/1024, shown as "1.50KB". A size
                // of 0 or less gives n = 0 and "0.00B".
                int n = size > 0 ? (int) (Math.log10(size) / Math.log10(1024)) : 0;
                String[] units = new String[] { "B", "KB", "MB", "GB", "TB", "EB" };
                // DecimalFormat uses the default locale, so the decimal separator may be a comma.
                p.setExtent(new DecimalFormat("0.00").format(size / Math.pow(1024, n)) + units[n]);

                if (packages == mRemotePackages) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                    Set<String> languages = settings.getStringSet("pref_key_language_filter", new HashSet<String>());

                    // An entry is kept if the set holds its full language code or its first two
                    // characters. For example, "de-AT" passes when the set holds "de". The default
                    // empty set drops every remote entry.
                    if (!languages.contains(p.getLanguage()) && !languages.contains(p.getLanguage().substring(0, 2))) {
                        Log.d("other languages available: " + p.getLanguage());
                        continue;
                    }
                }

                // A repeated id replaces the earlier entry with the later one.
                packages.put(p.getId(), p);

                Log.d("-----------------------------------------------------");
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (DOMException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extraction directory for a package, named by its id under the cache directory, for example
     * cacheDir/ABC for id ABC.
     */
    public String getPackagePath(String id) {
        return mContext.getCacheDir() + File.separator + id;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The appended
     * separator keeps a sibling such as files2 from counting as inside files, and base itself is
     * not counted as inside.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns false when the file could not be registered, and true when the catalog holds the
     * package afterwards, as this copy or as one at least as new.
     */
    public boolean registerPackage(final String location, final String src) {
        Log.d("register package '" + location + "', '" + src + "'");
        JarInputStream jarInputStream = null;
        try {
            jarInputStream = new JarInputStream(new FileInputStream(new File(Uri.parse(location).getPath())));
            // A jar without a manifest is rejected before anything is touched.
            if (jarInputStream.getManifest() == null) {
                Log.d("no package manifest in '" + location + "'");
                return false;
            }
            Attributes meta = jarInputStream.getManifest().getMainAttributes();

            String partNumberValue = meta.getValue("Part-Number");
            // The Part-Number becomes a file name in the files directory and a directory name in
            // the cache directory. Both must resolve inside those directories, so a value such as
            // "../x" is refused.
            if (!isInside(mContext.getFilesDir(), new File(mContext.getFilesDir(), partNumberValue + PackageManager.MOBILE_DOCUMENTATION_PACKAGE_EXTENSION))
                    || !isInside(mContext.getCacheDir(), new File(getPackagePath(partNumberValue)))) {
                Log.d("invalid part number '" + partNumberValue + "'");
                return false;
            }

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // The catalog is parsed from disk, so the edit starts from the stored file and not
            // from the map.
            Document document = documentBuilder.parse(mCatalog);

            Package p = mLocalPackages.get(meta.getValue("Part-Number"));

            // an installed package is replaced only by a newer one
            if (p != null && !new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(meta.getValue("Updated-At").replace("Z", "+0000")).after(p.getUpdated())) {
                // after() is strict, so equal timestamps also count as up to date. Returning true
                // here lets autoload delete the source file even though nothing was copied.
                Log.d("PACKAGE IS UP TO DATE!!!!!!!!!!!!!!!!!!!");
                return true;
            }

            // The new entry carries the same elements that load reads back. Title, Part-Number,
            // Updated-At, Description, Language and Size map to title, id, updated, summary,
            // dcterms:language and dcterms:extent. Size must parse as a long when the catalog is
            // reloaded.
            Element entry = document.createElement("entry");

            Element title = document.createElement("title");
            title.setTextContent(meta.getValue("Title"));
            entry.appendChild(title);

            Element id = document.createElement("id");
            id.setTextContent(meta.getValue("Part-Number"));
            entry.appendChild(id);

            Element author = document.createElement("author");
            Element name = document.createElement("name");
            // The author name is fixed and not taken from the manifest.
            name.setTextContent("Example Publisher Ltd.");
            author.appendChild(name);
            entry.appendChild(author);

            Element updated = document.createElement("updated");
            updated.setTextContent(meta.getValue("Updated-At"));
            entry.appendChild(updated);

            Element summary = document.createElement("summary");
            summary.setTextContent(meta.getValue("Description"));
            entry.appendChild(summary);

            // The stored copy's path. Its file URI in the link href is what extractPackage,
            // indexPackage and deletePackage read back through Uri.getPath.
            String destFilename = mContext.getFilesDir() + File.separator + meta.getValue("Part-Number") + PackageManager.MOBILE_DOCUMENTATION_PACKAGE_EXTENSION;
            Element link = document.createElement("link");
            link.setAttribute("rel", "http://opds-spec.org/acquisition");
            link.setAttribute("type", "application/mmd");
            link.setAttribute("href", new File(destFilename).toURI().toString());
            entry.appendChild(link);

            // It is written with the dcterms prefix so the non-namespace-aware lookup in load
            // finds it by qualified name.
            Element language = document.createElementNS("http://purl.org/dc/terms", "dcterms:language");
            language.setTextContent(meta.getValue("Language"));
            entry.appendChild(language);

            Element extent = document.createElementNS("http://purl.org/dc/terms", "dcterms:extent");
            extent.setTextContent(meta.getValue("Size"));
            entry.appendChild(extent);

            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath =  xPathFactory.newXPath();
            // the part number is passed as a variable so that quotes in it cannot alter the expression
            final String partNumber = meta.getValue("Part-Number");
            // The resolver returns the part number for any variable name; only $partNumber is used
            // in the expression.
            xPath.setXPathVariableResolver(new XPathVariableResolver() {
                @Override
                public Object resolveVariable(QName variableName) {
                    return String.valueOf(partNumber);
                }
            });
            String expression = "/feed/entry[id/text() = $partNumber]";

            NodeList oldEntries = (NodeList) xPath.evaluate(expression, document.getDocumentElement(), XPathConstants.NODESET);
            // With exactly one matching entry, its dcterms:source is carried over and it is
            // replaced in place, so the source recorded at first registration is kept. Any other
            // count, including several duplicates, appends the entry with src as its source.
            if (oldEntries.getLength() == 1) {
                Element source = document.createElementNS("http://purl.org/dc/terms", "dcterms:source");
                // The old entry must have a dcterms:source element, or item(0) returns null here.
                source.setTextContent(((Element)oldEntries.item(0)).getElementsByTagName("dcterms:source").item(0).getTextContent());
                entry.appendChild(source);

                oldEntries.item(0).getParentNode().replaceChild(entry, oldEntries.item(0));
            } else {
                Element source = document.createElementNS("http://purl.org/dc/terms", "dcterms:source");
                source.setTextContent(src);
                entry.appendChild(source);

                document.getDocumentElement().appendChild(entry);
            }

            // The old extraction and index documents are dropped, so later extraction and indexing
            // see only the new content.
            String path = getPackagePath(meta.getValue("Part-Number"));
            if (new File(path).exists()) {
                Files.delete(new File(path));
            }

            unindexPackage(meta.getValue("Part-Number"));

            Log.d("copy '" + location + "' to '" + destFilename + "'");
            // The package is copied before the catalog is written. If the transform below fails,
            // the copy exists but the catalog and map are unchanged.
            Files.copy(new File(location), new File(destFilename));

            // Serializes the edited DOM over the catalog file using the default Transformer
            // settings.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            StreamResult sr = new StreamResult(mCatalog);
            DOMSource ds = new DOMSource(document);
            t.transform(ds, sr);

            // Reloading is what puts a Package built from the new entry into mLocalPackages, and
            // that object is what listeners receive.
            FileInputStream lis = new FileInputStream(mCatalog);
            load(lis, mLocalPackages);
            lis.close();

            // Hands the package id to PackageService under the extra key "index".
            Intent intent = new Intent(mContext, PackageService.class);
            intent.putExtra("index", meta.getValue("Part-Number"));
            mContext.startService(intent);

            // Iterates over a copy, so a listener may add or remove listeners inside its callback.
            for (PackageListener l: new ArrayList<PackageListener>(mPackageListeners)) {
                l.onPackageRegistered(mLocalPackages.get(meta.getValue("Part-Number")));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early returns, so the jar stream is always closed
            // once opened.
            if (jarInputStream != null) {
                try {
                    jarInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after one of the caught exceptions above.
        return false;
    }

    /**
     * A relative URI throws. A file URI is registered at once, on the calling thread. Any other
     * scheme is queued with DownloadManager, and its file is registered when the completion
     * broadcast arrives.
     */
    public void downloadPackage(final Uri uri) {
        Log.d("download " + uri);
        if (!uri.isAbsolute()) {
            throw new RuntimeException("//TODO: resolve from catalog uri or search for package if relative link, " + uri);
        }

        // getScheme cannot be null here, because the URI passed the absolute check.
        if (uri.getScheme().equals("file")) {
            // URI.create turns the file URI into a filesystem path, decoding escapes such as %20.
            registerPackage(new File(URI.create(uri.toString())).getPath(), uri.toString());
        } else {
            ConnectivityManager connMgr = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Without a connected active network, the user only sees a toast and nothing is
            // queued.
            if (networkInfo != null && networkInfo.isConnected()) {
                Log.d("file=" + new File(mContext.getFilesDir(), uri.getLastPathSegment()).getAbsolutePath());
                DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // DownloadManager picks the file location. The notification appears only on
                // completion, and the download is hidden from the Downloads app.
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setVisibleInDownloadsUi(false);
                // The returned id is recorded so the shared receiver can recognize this download.
                mActiveDownloads.add(downloadManager.enqueue(request));
                // Starts PackageService with no extras.
                mContext.startService(new Intent(mContext, PackageService.class));

                // Created and registered only on the first network download. Later downloads rely
                // on the same receiver and the shared id list.
                if (mBroadcastReceiver == null) {
                    mBroadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                            // only the completed download, and only one that this manager started
                            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action) && mActiveDownloads.contains(downloadId)) {
                                DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                                DownloadManager.Query query = new DownloadManager.Query();

                                query.setFilterById(downloadId);
                                // The OR'd status filter means a row is returned only for a
                                // finished download, whether it succeeded or failed.
                                query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
                                Cursor c = downloadManager.query(query);
                                if (c.moveToFirst()) {
                                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    switch (c.getInt(columnIndex)) {
                                        // Both finished branches cast mContext to PackageService,
                                        // so this path needs the manager to have been built with
                                        // that service as its context.
                                        case DownloadManager.STATUS_SUCCESSFUL: {
                                            Log.d("downloaded!!!!!!!!!!!!!!!!!!!!!");
                                            Log.d(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                                            // The package is registered from DownloadManager's
                                            // local file with the original download URI as its
                                            // source. remove() then deletes the download, leaving
                                            // only the copy made by registerPackage.
                                            registerPackage(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)), c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
                                            int r = downloadManager.remove(downloadId);
                                            Log.d("clean downloaded files=" + r);
                                            ((PackageService) mContext).stopIfNotRun();
                                        }
                                        break;
                                        case DownloadManager.STATUS_FAILED: {
                                            int columnReasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                                            Log.d("Download failed with error: " + c.getInt(columnReasonIndex));
                                            int r = downloadManager.remove(downloadId);
                                            Log.d("clean downloaded files=" + r);
                                            ((PackageService) mContext).stopIfNotRun();
                                        }
                                        break;
                                    }
                                }
                                // Closed whether or not a matching row was found.
                                c.close();
                            }
                        }
                    };
                    mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }

                Toast.makeText(mContext, "Starting download...", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "No network connection available.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does nothing for ids not in the local map. Otherwise it removes the catalog entry, the
     * extraction directory, the stored package file and the index documents, then reloads and
     * notifies listeners.
     */
    public void deletePackage(final Package p) {
        if (mLocalPackages.get(p.getId()) == null) {
            return;
        }

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            Document document = documentBuilder.parse(mCatalog);

            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath =  xPathFactory.newXPath();
            // the id is passed as a variable so that quotes in it cannot alter the expression
            xPath.setXPathVariableResolver(new XPathVariableResolver() {
                @Override
                public Object resolveVariable(QName variableName) {
                    return String.valueOf(p.getId());
                }
            });
            String expression = "/feed/entry[id/text() = $id]";

            NodeList oldEntries = (NodeList) xPath.evaluate(expression, document.getDocumentElement(), XPathConstants.NODESET);
            // The entry is removed only when exactly one matches, but the catalog is rewritten in
            // every case.
            if (oldEntries.getLength() == 1) {
                oldEntries.item(0).getParentNode().removeChild(oldEntries.item(0));
            }

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();
            StreamResult sr = new StreamResult(mCatalog);
            DOMSource ds = new DOMSource(document);
            t.transform(ds, sr);

            String path = getPackagePath(p.getId());
            if (new File(path).exists()) {
                Files.delete(new File(path));
            }

            // The result is only logged. If the delete fails, the file stays while the catalog
            // entry is already gone.
            boolean r = new File(Uri.parse(p.getLink()).getPath()).delete();
            Log.d("deleted=" + r);

            unindexPackage(p.getId());

            FileInputStream is = new FileInputStream(mCatalog);
            load(is, mLocalPackages);
            is.close();

            // Iterates the live list, so a listener must not add or remove listeners inside
            // onPackageDeleted.
            for (PackageListener l : mPackageListeners) {
                l.onPackageDeleted();
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws a bare IOException for ids not in the local map. Otherwise it unpacks the stored
     * package file, found through its link, into getPackagePath(id).
     */
    public void extractPackage(final Package p) throws IOException {
        if (mLocalPackages.get(p.getId()) == null) {
            throw new IOException();
        }

        InputStream is = new FileInputStream(new File(Uri.parse(p.getLink()).getPath()));
        JarInputStream jarInputStream = new JarInputStream(is);
        try {
            Files.unjar(jarInputStream, new File(getPackagePath(p.getId())));
        } finally {
            // Closing the JarInputStream also closes the underlying FileInputStream.
            jarInputStream.close();
        }
    }

    /**
     * Adds one Lucene document per .html entry of the stored package, skipping index.html and
     * res/cover.html. Nothing is deleted here: old documents for the id are removed by
     * unindexPackage in registerPackage and deletePackage.
     */
    public void indexPackage(final String packageId) {
        Package p = mLocalPackages.get(packageId);
        IndexWriter writer = null;
        JarFile jar = null;
        try {
            // An unknown id is turned into an IOException, so it ends in the catch below with only
            // a printed trace.
            if (p == null) {
                throw new IOException();
            }
            String indexdir = mContext.getFilesDir() + File.separator + "idx";
            Log.d("||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||");
            Log.d("Indexing to " + indexdir);
            Directory dir = FSDirectory.open(new File(indexdir));
            Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_46);
            IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_46, analyzer);
            // CREATE_OR_APPEND keeps documents of other packages already in the index.
            iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            writer = new IndexWriter(dir, iwc);

            jar = new JarFile(new File(Uri.parse(p.getLink()).getPath()));
            for (Enumeration<JarEntry> enumEntries = jar.entries(); enumEntries.hasMoreElements();) {
                JarEntry entry = enumEntries.nextElement();
                if (!entry.isDirectory() && entry.getName().endsWith(".html")) {
                    if (!entry.getName().equals("index.html") && !entry.getName().equals("res/cover.html")) {
                        InputStream is = jar.getInputStream(entry);
                        try {
                            org.jsoup.nodes.Document html = Jsoup.parse(is, "utf-8", "");
                            org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
                            Log.d("Processing " + entry.getName());
                            // The title comes from head > title and the description from the first
                            // p directly under main. Each falls back to an empty string when
                            // absent.
                            String title = html.select("head > title").first() != null ? html.select("head > title").first().text() : "";
                            String s = html.select("main > p").first() != null ? html.select("main > p").first().text() : "";
                            // StringField is not tokenized, so the exact id term used by
                            // unindexPackage matches these documents.
                            doc.add(new StringField("id", p.getId(), Field.Store.YES));
                            doc.add(new StringField("path", entry.getName(), Field.Store.YES));
                            TextField titleField = new TextField("title", title, Field.Store.YES);
                            // The index-time boost weighs title matches above the other fields.
                            titleField.setBoost(1.5f);
                            doc.add(titleField);
                            doc.add(new TextField("description", s, Field.Store.YES));
                            // The whole page text is indexed from a Reader, so it can be searched
                            // but is not stored.
                            doc.add(new TextField("contents", new BufferedReader(new StringReader(html.text()))));
                            writer.addDocument(doc);
                        } finally {
                            is.close();
                        }
                    }
                }
            }
            jar.close();
            // close() commits the added documents. Setting writer to null keeps the finally block
            // from rolling back a committed index.
            writer.close();
            writer = null;
            Log.d("||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||");
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            // after a failure the jar is closed and the index lock freed, with nothing added
            try {
                if (jar != null) {
                    // On the success path the jar was already closed above, and closing a JarFile
                    // again has no further effect.
                    jar.close();
                }
                if (writer != null) {
                    // rollback discards every document added by this writer, closes it and
                    // releases the index write lock.
                    writer.rollback();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens its own writer, so it fails if another writer holds the index lock at that moment. The
     * resulting IOException is only printed.
     */
    private void unindexPackage(final String packageId) {
        Log.d("Removing package '" + packageId + "' from index");
        String indexdir = mContext.getFilesDir() + File.separator + "idx";
        try {
            Directory dir = FSDirectory.open(new File(indexdir));
            Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_46);
            IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_46, analyzer);
            iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            IndexWriter writer = new IndexWriter(dir, iwc);
            // Removes every document whose untokenized id equals packageId; close() then commits
            // the deletion.
            writer.deleteDocuments(new Term("id", packageId));
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live map rather than a copy. Its contents are replaced in place whenever the
     * catalog is reloaded.
     */
    public HashMap<String, Package> getLocalPackages() {
        return mLocalPackages;
    }

    public HashMap<String, Package> getRemotePackages() {
        return mRemotePackages;
    }

    /**
     * Stays null until the first network download has been started.
     */
    public BroadcastReceiver getBroadcastReceiver() {
        return mBroadcastReceiver;
    }

    /**
     * Duplicates are allowed. removePackageListener removes only the first matching entry.
     */
    public void addPackageListener(PackageListener l) {
        mPackageListeners.add(l);
    }

    public void removePackageListener(PackageListener l) {
        mPackageListeners.remove(l);
    }

    /**
     * onPackageRegistered receives the Package freshly loaded from the catalog; onPackageDeleted
     * carries no argument.
     */
    public interface PackageListener {
        public void onPackageRegistered(Package p);
        public void onPackageDeleted();
    }
}
