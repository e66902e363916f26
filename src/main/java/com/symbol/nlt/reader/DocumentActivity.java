/*
 * Runs a reader screen that opens one installed content package by the host part of the intent
 * data URI and shows its HTML pages in a WebView. The package data comes from PackageService once
 * it is bound, so openDocument runs only after that binding completes. openDocument then checks
 * for a catalog update, extracts the package if needed, and sets up the drawer from the package's
 * index.html. Swipes, edge taps, links, table-of-contents clicks and search suggestions all end in
 * updateToc or a cover load. These paths share mCurrentPage, mChangePage and mNodes, which carries
 * data-position and data-index attributes added at setup. Search suggestions come from a loader
 * over a Search index, and one-time hint overlays ("clings") are recorded as dismissed in shared
 * preferences.
 */
package com.symbol.nlt.reader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.symbol.nlt.reader.util.ApkUpdater;
import com.symbol.nlt.reader.util.Log;
import com.symbol.nlt.reader.util.OpdsCatalog;
import com.symbol.nlt.reader.util.PackageManager;
import com.symbol.nlt.reader.util.Search;
import com.symbol.nlt.reader.util.SystemUiHider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Also acts as the callback for loader 0, which turns the text typed in the action bar SearchView
 * into a suggestion cursor.
 */
public class DocumentActivity extends FragmentActivity implements
LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Delay before the system UI hides again, used after the bars become visible and after the
     * search field loses focus.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 2000;
    /**
     * Name of the private preferences file that holds only the "cling.*.dismissed" flags read by
     * showCling and written by hideCling.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.symbol.nlt.reader";

    private SharedPreferences mSharedPrefs;

    private DrawerLayout mDrawerLayout;
    private ExpandableListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private SimpleExpandableListAdapter mExpandableListAdapter;
    private Search mSearch;

    private GestureDetectorCompat mDetector;
    /**
     * Filesystem path of the extracted package directory; index.html and idx are resolved against
     * it.
     */
    private String mLocation;
    /**
     * Every "//li/a" anchor of index.html in document order, at any nesting depth. Position n in
     * this list is reading page n+1, and each node carries data-position and data-index attributes
     * set in setupToc.
     */
    private NodeList mNodes;
    /**
     * File URI form of mLocation, used as the prefix for every WebView loadUrl into the package.
     */
    private String mPackage;
    private String mPackageId;
    private PackageManager mPackageManager;
    /**
     * Cleared while the search field has focus, so that neither delayedHide nor mHideRunnable
     * hides the bars during typing.
     */
    private boolean mAutoHide   = true;

    private WebView mWebview;
    /**
     * Reading position: 0 is the cover page, and k (1..mNodes length) is the page of mNodes item
     * k-1.
     */
    private int mCurrentPage = 0;

    /**
     * Set from JavaScript when a wrapped table is scrolled sideways, so that the same drag does
     * not also turn the page; cleared on every ACTION_UP.
     */
    private boolean mIsNavigationInvalidated = false;
    private boolean mBound = false;
    /**
     * Keeps openDocument to the first service connection; onStart binds again each time the
     * activity restarts.
     */
    private boolean mIsCreated = false;
    private CursorAdapter mSuggestionsAdapter;
    private boolean mIsRtl = false;
    /**
     * Query passed in the "query" extra. When it is non-null, the WebView highlights it after each
     * page load, and a new search submit returns to the caller instead of opening SearchActivity.
     */
    private String mHighlightedQuery = null;
    /**
     * Pending page step of -1, 0 or +1, computed during a gesture and applied on ACTION_UP by the
     * touch listener.
     */
    private int mChangePage = 0;

    private SystemUiHider mSystemUiHider;

    Handler mHideHandler = new Handler();
    /**
     * Posted by delayedHide; it re-checks mAutoHide at run time because focus may have changed
     * while it was waiting.
     */
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAutoHide) mSystemUiHider.hide();
        }
    };

    /**
     * The package manager is only available through this connection, so document setup is started
     * from here rather than from onCreate.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("DocumentActivity::ServiceConnection::onServiceConnected()");
            PackageService.PackageBinder binder = (PackageService.PackageBinder)service;
            mPackageManager = binder.getService().getMmdPackageManager();
            mBound = true;
            // On a rebind after onStop, the views are already built and only mPackageManager is
            // refreshed.
            if (!mIsCreated) {
                openDocument();
                mIsCreated = true;
            }
            // Runs after openDocument has created mDrawerToggle, so the drawer indicator matches
            // the drawer state.
            mDrawerToggle.syncState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("DocumentActivity::ServiceConnection::onServiceDisconnected()");
            mPackageManager = null;
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        Log.d("DocumentActivity::onCreate()");

        // Starts with no cursor; onLoadFinished swaps in suggestion rows that have a
        // SUGGEST_COLUMN_TEXT_1 column shown in the list.
        mSuggestionsAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[] { "SUGGEST_COLUMN_TEXT_1" }, new int[] { android.R.id.text1 }, 0);
        // Search index kept under the app's private files directory in a folder named idx.
        mSearch  = new Search(this.getFilesDir() + File.separator + "idx");

        // Null arguments make the first load ask Search.suggest for the empty query.
        getSupportLoaderManager().initLoader(0, null, this);

        final View contentView = findViewById(R.id.fullscreen_content);
        // The bars start hidden, and any time they become visible a hide is scheduled
        // AUTO_HIDE_DELAY_MILLIS later.
        mSystemUiHider = SystemUiHider.getInstance(this, contentView, SystemUiHider.FLAG_FULLSCREEN);
        mSystemUiHider.setup();
        mSystemUiHider.hide();
        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                if (visible)
                    delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("DocumentActivity::onStart()");

        Intent intent = new Intent(this, PackageService.class);
        // BIND_AUTO_CREATE starts PackageService if needed; onServiceConnected then continues the
        // setup.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("DocumentActivity::onStop()");

        // Unbinding happens only when a connection actually completed, which onServiceConnected
        // records in mBound.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @SuppressLint("NewApi")
	private void openDocument() {
        // The package id is the host of the launching data URI; its path, if any, picks the page
        // to open further down.
        mPackageId = getIntent().getData().getHost();

        final com.symbol.nlt.reader.util.Package p = mPackageManager.getLocalPackages().get(mPackageId);
        assert(mPackageId.equals(p.getId()));

        // Runs in the background of the normal open. On success it compares the remote entry with
        // the local one and starts a download only when the remote package is not up to date; the
        // package shown now is never changed.
        if (ApkUpdater.isUpdateRequired(this, mPackageId)) {
            Log.d("=================== content update ===================");
            OpdsCatalog opdsCatalog = new OpdsCatalog(this, mPackageManager);
            Uri url = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_key_catalog_url", ""));
            // The request URL is the catalog preference URL with its last path segment removed,
            // followed by search.asp?id= and the package id, so the query goes to a sibling of the
            // catalog document.
            opdsCatalog.load(url.toString().substring(0, url.toString().length() - url.getLastPathSegment().length()) + "search.asp" + "?id=" + mPackageId, new OpdsCatalog.CatalogLoadHandler() {
                @Override
                public void onSuccess(PackageManager packageManager) {
                    com.symbol.nlt.reader.util.Package packageUpdate = packageManager.getRemotePackages().get(mPackageId);
                    if (packageUpdate != null) {
                        Log.d("UPDATE=" + packageUpdate.getUpdated());
                        Log.d("LOCAL=" + p.getUpdated());
                        if (!packageUpdate.isUpToDate()) {
                            Log.d("package '" + packageUpdate.getId() + "' found.");
                            packageManager.downloadPackage(Uri.parse(packageUpdate.getLink()));
                        } else {
                            Log.d("package '" + packageUpdate.getId() + "' is up to date.");
                        }
                    }
                }
            });
            Log.d("======================================================");

        }

        File path = new File(mPackageManager.getPackagePath(mPackageId));
        // The package is extracted only when its directory is missing; if extraction throws, the
        // screen closes, as there is nothing to show.
        if (! path.exists()) {
            try {
                mPackageManager.extractPackage(p);
            } catch (IOException e) {
                e.printStackTrace();
                finish();
            }
        }

        mLocation = path.toString();
        mPackage = new File(mLocation).toURI().toString();

        // setupToc reads this "title" extra for the drawer header, so it has to be set before
        // setupToc runs.
        getIntent().putExtra("title", p.getTitle());
        setTitle(p.getTitle());

        // Same preferences file that showCling and hideCling use, and it must be assigned before
        // showCling at the end of this method.
        mSharedPrefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        Log.d("^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
        Log.d(mLocation);
        Log.d(mPackage);
        Log.d(p.getLink());
        Log.d("^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

        // Finds right-to-left language tags: a leading ar, he, ur and similar code, or any tag
        // with an Arab, Hebr, Thaa, Nkoo or Tfng subtag, unless a later Latn or Cyrl subtag is
        // present. For example, "ar" and "az-Arab" match, while "ur-Latn" and "arn" do not.
        mIsRtl = Pattern.compile("^(ar|dv|he|iw|fa|nqo|ps|sd|ug|ur|yi|.*[-_](Arab|Hebr|Thaa|Nkoo|Tfng))(?!.*[-_](Latn|Cyrl)($|-|_))($|-|_)").matcher(p.getLanguage()).find();

        // In RTL mode the previous and next hint views get mirrored labels, because swipe and tap
        // directions are flipped too.
        if (mIsRtl) {
            ((TextView)findViewById(R.id.previous)).setText(R.string.previous_rtl);
            ((TextView)findViewById(R.id.next)).setText(R.string.next_rtl);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mIsRtl) {
                findViewById(R.id.left_drawer).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // adjust the group indicator bounds for the RTL layout
                    ((ExpandableListView)findViewById(R.id.left_drawer)).setIndicatorBounds(
                            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics()),
                            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
                }
            } else {
                findViewById(R.id.left_drawer).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }

        setupActionBar();

        setupWebView();

        // setupToc builds mNodes, which the XPath lookup for the start page below needs.
        setupToc();

        mHighlightedQuery = getIntent().getStringExtra("query");

        // A data path other than "/" opens that page, provided it resolves inside the package
        // directory; otherwise the cover is shown.
        if (!getIntent().getData().getPath().equals("/") && isInsidePackage(getIntent().getData().getPath())) {
            mWebview.loadUrl(mPackage + getIntent().getData().getPath());
            try {
                // The leading slash is dropped because index.html hrefs are relative. When no
                // anchor matches, the cover load replaces the page just requested and the drawer
                // is left unchanged.
                Node node = (Node)
                XPathFactory.newInstance()
                .newXPath()
                .evaluate("//a[@href='" + getIntent().getData().getPath().substring(1) + "']",
                            mNodes.item(0).getOwnerDocument(),
                            XPathConstants.NODE);
                if (node != null) {
                    Log.d("update toc " + node.getTextContent());
                    updateToc(node);
                } else {
                    mWebview.loadUrl(mPackage + "/res/cover.html");
                }
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }
        } else {
            mWebview.loadUrl(mPackage + "/res/cover.html");
        }

        // Shows the table-of-contents hint, or falls through to the navigation hint once the first
        // one has been dismissed.
        showCling(R.id.cling_toc);
    }

    /**
     * Resolves path under mLocation and compares canonical forms, so ".." steps and symbolic links
     * count where they really point. For example, "/ch1.html" is inside, while "/../x.html" and
     * the directory itself are not. An IOException counts as outside.
     */
    private boolean isInsidePackage(String path) {
        try {
            String base = new File(mLocation).getCanonicalPath();
            String target = new File(mLocation, path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // On releases older than Honeycomb the action bar calls are skipped entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupToc() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList   = (ExpandableListView)findViewById(R.id.left_drawer);

        LinearLayout title = (LinearLayout)getLayoutInflater().inflate(R.layout.toc_item_title, null);
        ((TextView)title.findViewById(R.id.row_title)).setText(getIntent().getStringExtra("title"));
        // The title header takes list position 0, so flat list positions of groups and children
        // are shifted by one.
        mDrawerList.addHeaderView(title);

        try {
            final DocumentBuilder documentBuilder = DocumentBuilderFactory
                    .newInstance()
                    .newDocumentBuilder();

            // The index is parsed as XML, so an index.html that is not well formed ends in the
            // SAXException branch and leaves the drawer without an adapter.
            final InputStream is = new FileInputStream(mLocation + File.separator + "index.html");
            Document document = documentBuilder.parse(is);
            is.close();
            mNodes = (NodeList)
                    XPathFactory.newInstance()
                    .newXPath()
                    .evaluate("//li/a",
                            document.getDocumentElement(), XPathConstants.NODESET);
            // Top-level entries are the list items directly under main/ul or body/ul; both layouts
            // of index.html are accepted.
            final NodeList nodes = (NodeList)
                    XPathFactory.newInstance()
                    .newXPath()
                    .evaluate("//main/ul/li/a|//body/ul/li/a",
                            document.getDocumentElement(), XPathConstants.NODESET);
            final ArrayList<Map<String, String>> groupList = new ArrayList<Map<String, String> >();
            final ArrayList<ArrayList<Map<String, String>> > childList = new ArrayList<ArrayList<Map<String, String>> >();

            Map<String, String> group = null;
            ArrayList<Map<String, String>> secList = null;
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                group = new HashMap<String, String>();
                group.put("label", node.getTextContent());
                // Every entry anchor must have an href attribute, or getNamedItem returns null and
                // this line throws.
                group.put("href", node.getAttributes().getNamedItem("href").getTextContent());
                groupList.add(group);

                // put position in group so we can update
                // selection without iterating
                Attr position = document.createAttribute("data-position");
                position.setValue(Integer.toString(i));
                node.getAttributes().setNamedItem(position);

                secList = new ArrayList<Map<String, String> >();
                // Children are found relative to the group anchor's li, so only one nesting level
                // becomes drawer children.
                NodeList secNodes = (NodeList)
                XPathFactory.newInstance()
                .newXPath()
                .evaluate("ul/li/a",
                        node.getParentNode(), XPathConstants.NODESET);
                for (int j = 0; j < secNodes.getLength(); j++) {
                    Node secNode = secNodes.item(j);
                    Map<String, String> child = new HashMap<String, String>();
                    child.put("label", secNode.getTextContent());
                    child.put("href", secNode.getAttributes().getNamedItem("href").getTextContent());
                    secList.add(child);

                    // put position in child so we can update
                    // current page navigation without iterating
                    position = document.createAttribute("data-position");
                    // Child positions are written as "group,child"; for example, the third child
                    // of the second group gets "1,2", which updateToc splits apart.
                    position.setValue(Integer.toString(i) + "," + Integer.toString(j));
                    secNode.getAttributes().setNamedItem(position);
                }

                childList.add(secList);
            }
            mExpandableListAdapter = new SimpleExpandableListAdapter(this,
                    groupList, R.layout.toc_item_level_1, new String[]{"label"},
                    new int[]{R.id.row_name}, childList, R.layout.toc_item_level_2, new String[]{"label"},
                    new int[]{R.id.grp_child});

            // Anchors nested deeper than children have no data-position yet. They inherit the last
            // one seen in document order, so a grandchild under "0,1" highlights row "0,1".
            String currentPosition = Integer.toString(0);

            for (int i = 0; i < mNodes.getLength(); i++) {
                Node node = mNodes.item(i);
                if (node.hasAttributes() && (node.getAttributes().getNamedItem("data-position") != null)) {
                    currentPosition = node.getAttributes().getNamedItem("data-position").getTextContent();
                } else {
                    Attr position = document.createAttribute("data-position");
                    position.setValue(currentPosition);
                    node.getAttributes().setNamedItem(position);
                }

                // data-index is the anchor's place in mNodes; page number = data-index + 1,
                // because page 0 is the cover.
                Attr position = document.createAttribute("data-index");
                position.setValue(Integer.toString(i));
                node.getAttributes().setNamedItem(position);
            }

            mDrawerList.setAdapter(mExpandableListAdapter);
            // With groups and children handled by their own listeners, only the title header
            // reaches this listener, and a click on it returns to the cover.
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("onItemClick: " + position);
                    mWebview.loadUrl(mPackage + "/res/cover.html");
                    mCurrentPage = 0;
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            });
            mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                        int groupPosition, long id) {
                    // A null view marks a click on the row label, sent by onGroupClickHandler. A
                    // real view means the expand area was clicked, and returning false leaves the
                    // default expand and collapse to the list.
                    if (v == null) { // click on the row name, sent by onGroupClickHandler
                        final String href = groupList.get(groupPosition).get("href");
                        mWebview.loadUrl(mPackage + "/" + href);
                        try {
                            // The page number is looked up through the href's data-index, so
                            // swiping afterwards continues from the chosen entry.
                            mCurrentPage = Integer.parseInt(
                                    XPathFactory.newInstance()
                                    .newXPath()
                                    .evaluate("//a[@href='" + href + "']/@data-index",
                                                mNodes.item(0).getOwnerDocument())) + 1;
                            } catch (XPathExpressionException e) {
                            e.printStackTrace();
                        }
                        long packedPos = ExpandableListView.getPackedPositionForGroup(groupPosition);
                        int flatPos = parent.getFlatListPosition(packedPos);
                        mDrawerList.setItemChecked(flatPos, true);
                        mDrawerLayout.closeDrawer(mDrawerList);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                        int groupPosition, int childPosition, long id) {
                    // Same steps as a group-label click, but the drawer row is found from the
                    // packed child position.
                    final String href = childList.get(groupPosition).get(childPosition).get("href");
                    mWebview.loadUrl(mPackage + "/" + href);
                    try {
                        mCurrentPage = Integer.parseInt(
                                XPathFactory.newInstance()
                                .newXPath()
                                .evaluate("//a[@href='" + href + "']/@data-index",
                                            mNodes.item(0).getOwnerDocument())) + 1;
                    } catch (XPathExpressionException e) {
                        e.printStackTrace();
                    }
                    long packedPos = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
                    int flatPos = parent.getFlatListPosition(packedPos);
                    mDrawerList.setItemChecked(flatPos, true);
                    mDrawerLayout.closeDrawer(mDrawerList);
                    return true;
                }
            });
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Checks the title header row, matching the cover page that normally opens first.
        mDrawerList.setItemChecked(0, true);

        // Opening the drawer dismisses the contents hint for good, and closing it may then show
        // the navigation hint.
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
                showCling(R.id.cling_navigation);
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
                hideCling(R.id.cling_toc);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Keeps the system bars hidden while the drawer is dragged.
                if (mSystemUiHider.isVisible())
                    mSystemUiHider.hide();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Called with the clicked view inside a group row; its parent is the row whose list position
     * is looked up.
     */
    public void onGroupClickHandler(View v) {
        int position = mDrawerList.getPositionForView((View)v.getParent());
        // Passes null for a click on the row label, which tells onGroupClick to navigate, and
        // passes the row itself otherwise, which lets the list toggle expansion.
        mDrawerList.performItemClick(v.getId() == R.id.row_name ? null : (View)v.getParent(), position, position);
    }

    /**
     * Sets up the WebView and its gestures. Edge taps and horizontal swipes set mChangePage, the
     * touch listener applies it on release, and injected JavaScript can cancel it while a table is
     * being scrolled.
     */
    private void setupWebView() {
        mWebview  = (WebView)findViewById(R.id.webview);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.getSettings().setSupportZoom(false);
        mWebview.clearCache(false);

        Log.d("hardware accelerated=" + mWebview.isHardwareAccelerated());

        // The detector only sets state and always returns false, so the WebView still receives
        // every event for scrolling and link handling.
        mDetector = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                    float distanceX, float distanceY) {
                // speed is 1 for a purely horizontal drag and falls as vertical movement grows,
                // with vertical distance weighted by alpha. For example, on a 1000 px wide view in
                // LTR, dx = -400 and dy = 0 give score 0.4, which means next; dy = 50 lowers speed
                // to about 0.71 and score to about 0.28, still next.
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                float alpha = 64;
                float speed = Math.abs((float)(dx / Math.sqrt(dx*dx + alpha * dy*dy)));
                float threshold = 0.1f;
                float score = (mIsRtl ? -1 : 1) * -speed * (e2.getX() - e1.getX()) / mWebview.getWidth();
                mChangePage = (int)Math.signum((Math.abs(score) > threshold) ? score : 0);
                // Below the 0.1 threshold, or while a table scroll is in progress, both page hints
                // are hidden; otherwise the hint in the swipe direction fades in with the score as
                // its alpha.
                if ((mChangePage == 0) || mIsNavigationInvalidated) {
                    findViewById(R.id.previous).setAlpha(0);
                    findViewById(R.id.next).setAlpha(0);
                } else {
                    // Steps before the cover (page 0) or past the last page (mNodes length) are
                    // cancelled.
                    if ((mCurrentPage + mChangePage < 0) || (mCurrentPage + mChangePage >= mNodes.getLength() + 1)) {
                        mChangePage = 0;
                    } else {
                        findViewById(mChangePage < 0 ? R.id.previous : R.id.next).setAlpha(Math.abs(score));
                    }
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Hit tests with no link target, and image links, count as page taps. Plain links
                // instead sync the drawer to the page they lead to.
                final WebView.HitTestResult ht = mWebview.getHitTestResult();
                Log.d("onSingleTapUp, " + ht);
                if (ht != null) {
                    Log.d(ht.getExtra() == null ? "null" :  ht.getExtra());
                    Log.d(ht.getType() + "");
                    if ((ht.getExtra() == null) || (ht.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                        // Taps in the outer quarters turn the page. On an 800 px view, x < 200
                        // means previous and x > 600 means next in LTR, with the directions
                        // swapped in RTL; taps in the middle toggle the bars.
                        if ((e.getX() < mWebview.getWidth() * 0.25) || (e.getX() > mWebview.getWidth() * 0.75)) {
                            mChangePage = (mIsRtl ? -1 : 1) * (e.getX() < mWebview.getWidth() * 0.25 ? -1 : 1);
                            if ((mCurrentPage + mChangePage < 0) || (mCurrentPage + mChangePage >= mNodes.getLength() + 1)) {
                                mChangePage = 0;
                            }
                        } else {
                            // While the navigation hint is on screen, middle taps do not toggle
                            // the bars.
                            if (findViewById(R.id.cling_navigation) == null)
                            mSystemUiHider.toggle();
                        }
                    }
                    else if (ht.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                        // Reduces a file URL to its bare alphanumeric .html file name and drops
                        // any fragment, to match the relative hrefs in index.html; absolute links
                        // that remain are ignored.
                        String href = ht.getExtra().replaceAll("file:.*?/([a-zA-Z0-9]+\\.html)(#.*)?", "$1");
                        Log.d(ht.getExtra() + ", " + href + "(" + Uri.parse(href).isAbsolute() + ")");
                        if (!Uri.parse(href).isAbsolute()) {
                            try {
                                Node node = (Node)
                                        XPathFactory.newInstance()
                                        .newXPath()
                                        .evaluate("//a[@href='" + href + "']",
                                                    mNodes.item(0).getOwnerDocument(),
                                                    XPathConstants.NODE);
                                if (node != null) {
                                    Log.d("update toc " + node.getTextContent());
                                    updateToc(node);
                                }
                            } catch (XPathExpressionException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
                // Returning false lets the WebView follow the tapped link itself.
                return false;
            }

        });
        mWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector runs first, so a tap or swipe ending with this event has already
                // set mChangePage when ACTION_UP is handled below.
                mDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ((mChangePage != 0) && !mIsNavigationInvalidated) {
                        int position = mCurrentPage + mChangePage;
                        // Positive targets load mNodes item position-1, and updateToc sets
                        // mCurrentPage from its data-index. Position 0 loads the cover and checks
                        // the header row.
                        if (position > 0) {
                            Node node = mNodes.item(position - 1);
                            mWebview.loadUrl(mPackage + "/" + node.getAttributes().getNamedItem("href").getTextContent());
                            updateToc(node);
                        } else {
                            mWebview.loadUrl(mPackage + "/res/cover.html");
                            mCurrentPage = position;
                            mDrawerList.setItemChecked(0, true);
                            mDrawerList.setSelection(0);
                        }
                        hideCling(R.id.cling_navigation);
                    }
                    mChangePage = 0;
                    // Gesture state is cleared on every release, whether or not a page was turned.
                    mIsNavigationInvalidated = false;
                    findViewById(R.id.previous).setAlpha(0);
                    findViewById(R.id.next).setAlpha(0);
                }
                return false;
            }
        });

        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.setVerticalScrollBarEnabled(true);
        // Exposed to page scripts as window.Android; only the table scroll handler injected below
        // calls it.
        mWebview.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void invalidateNavigation() {
                mIsNavigationInvalidated = true;
            }
        }, "Android");
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    // After each full page load, every table is moved into a div that scrolls
                    // sideways. A scroll inside that div reports to invalidateNavigation, so wide
                    // tables can be panned without turning the page.
                    view.loadUrl("javascript:function onScroll(e) {"
                            + "Android.invalidateNavigation();"
                            + "}"
                            + "var tables = document.getElementsByTagName('table');"
                            + "for (var i = 0; i < tables.length; i++) {"
                            + "var wrapper = document.createElement('div');"
                            + "var table = tables[i].parentNode.replaceChild(wrapper, tables[i]);"
                            + "table.style.margin = '0';"
                            + "wrapper.style.margin = '1em 0';"
                            + "wrapper.style.overflowX = 'auto';"
                            + "wrapper.addEventListener('scroll', onScroll);"
                            + "wrapper.appendChild(table);"
                            + "}");
                    // Highlights the search query that opened this screen on every page, including
                    // pages reached later.
                    if (mHighlightedQuery != null) {
                        mWebview.findAllAsync(mHighlightedQuery);
                    }
                }
            }

        });
    }

    /**
     * Makes the drawer and mCurrentPage follow an anchor from mNodes; the node must carry the
     * data-position and data-index attributes added in setupToc.
     */
    private void updateToc(Node node) {
        String position = node.getAttributes().getNamedItem("data-position").getTextContent();
        int groupPos = Integer.parseInt(position.split(",")[0]);
        int flatPos = 0;
        // A value without a comma is a group row; "g,c" expands group g first, because a collapsed
        // child has no flat list position.
        if (position.indexOf(",") == -1) { // group
            flatPos = mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPos));
        } else {
            int childPos = Integer.parseInt(position.split(",")[1]);
            mDrawerList.expandGroup(groupPos);
            flatPos = mDrawerList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPos, childPos));
        }

        mDrawerList.setItemChecked(flatPos, true);
        mDrawerList.setSelection(flatPos);
        // For example, the fourth anchor in document order has data-index 3 and becomes page 4.
        mCurrentPage = Integer.parseInt(node.getAttributes().getNamedItem("data-index").getTextContent()) + 1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.document, menu);

        // The search view is configured here, each time the menu is created.
        final SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();

        // keep the IME from going fullscreen
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        // Uses the adapter filled by loader 0 as the user types.
        searchView.setSuggestionsAdapter(mSuggestionsAdapter);

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Rows are expected to carry a PATH column holding an href as written in
                // index.html; a suggestion whose path is not in the contents does nothing except
                // return true.
                final MatrixCursor suggestion = (MatrixCursor) mSuggestionsAdapter.getItem(position);

                Log.d(suggestion.getString(suggestion.getColumnIndex("SUGGEST_COLUMN_TEXT_1")));
                Log.d(suggestion.getString(suggestion.getColumnIndex("PATH")));

                try {
                    Node node = (Node)
                    XPathFactory.newInstance()
                    .newXPath()
                    .evaluate("//a[@href='" + suggestion.getString(suggestion.getColumnIndex("PATH")) + "']",
                                mNodes.item(0).getOwnerDocument(),
                                XPathConstants.NODE);
                    if (node != null) {
                        mWebview.loadUrl(mPackage + "/" + node.getAttributes().getNamedItem("href").getTextContent());
                        updateToc(node);
                        // Clears and collapses the search UI only after a successful jump.
                        searchView.setQuery("", false);
                        searchView.setIconified(true);
                        menu.findItem(R.id.action_search).collapseActionView();
                        mSystemUiHider.hide();
                    }
                } catch(XPathExpressionException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("SEARCHVIEW: onQueryTextSubmit");
                // A plain session opens SearchActivity with the package's idx folder. A session
                // opened with a highlighted query instead puts the new query into the result and
                // finishes.
                if (mHighlightedQuery == null) {
                    Intent i = new Intent(DocumentActivity.this, SearchActivity.class);
                    i.putExtra("query", query);
                    i.putExtra("context", SearchActivity.CONTEXT_CONTENT);
                    i.putExtra("index", mLocation + "/idx");
                    i.putExtra("package", mPackageId);
                    startActivity(i);
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                    menu.findItem(R.id.action_search).collapseActionView();
                } else {
                    Intent i = new Intent();
                    i.putExtra("query", query);

                    setResult(RESULT_OK, i);

                    finish();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Restarting loader 0 cancels the previous suggestion load and queries again with
                // the new text.
                final Bundle arguments = new Bundle();
                arguments.putString("q", newText);
                getSupportLoaderManager().restartLoader(0, arguments, DocumentActivity.this);
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("onFocusChange:" + hasFocus);
                // Auto-hide is paused while the field has focus; losing focus resumes it and
                // schedules a hide.
                mAutoHide = !hasFocus;
                if (hasFocus) {
                    // Focusing the field pre-fills and selects the highlighted query, so the user
                    // can refine it or type over it.
                    if (mHighlightedQuery != null) {
                        searchView.setQuery(mHighlightedQuery, false);
                        ((EditText)searchView.findFocus()).selectAll();
                    }
                } else {
                    if (mHighlightedQuery != null) {
                        String query = mHighlightedQuery;
                        searchView.setQuery("", false);
                        searchView.setIconified(true);
                        Log.d("???");
                        // keep the highlighted query after collapsing the search view
                        mHighlightedQuery = query;
                    }
                    delayedHide(AUTO_HIDE_DELAY_MILLIS);
                }
            }
        });

        return true;
    }

    @Override
    public boolean onSearchRequested() {
        // The bars are shown first so the action bar SearchView exists on screen before it is
        // expanded.
        mSystemUiHider.show();
        ((SearchView)findViewById(R.id.action_search)).setIconified(false);
        return super.onSearchRequested();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle takes home clicks and opens or closes the drawer; the bars are hidden
        // at the same time.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            mSystemUiHider.hide();
            return true;
        }

        switch (item.getItemId()) {
        case R.id.action_view_options:
            final DialogFragment dialog = new ViewOptionsDialogFragment();
            dialog.show(getSupportFragmentManager(), "ViewOptionsDialogFragment");
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d("DocumentActivity::onPostCreate()");
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Any pending hide is removed before posting, so only the latest request counts; nothing is
     * scheduled while auto-hide is paused.
     */
    private void delayedHide(int delayMillis) {
        if (mAutoHide) {
            mHideHandler.removeCallbacks(mHideRunnable);
            mHideHandler.postDelayed(mHideRunnable, delayMillis);
        }
    }

    /**
     * The two hints are shown in order: the contents hint until it is dismissed, then the
     * navigation hint until it is dismissed. Each is added on top of the activity content.
     */
    private void showCling(int id) {
        switch (id) {
        case R.id.cling_navigation:
            // The navigation hint appears only after the contents hint is gone, so the two are
            // never shown together.
            if (mSharedPrefs.getBoolean("cling.tableofcontents.dismissed", false) &&
                        !mSharedPrefs.getBoolean("cling.navigation.dismissed", false)) {
                LayoutInflater inflater = getLayoutInflater();
                inflater.inflate(R.layout.cling_navigation, (ViewGroup)findViewById(android.R.id.content));
                ((Button)findViewById(R.id.cling_dismiss)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideCling(R.id.cling_navigation);
                    }
                });
            }
            break;
        case R.id.cling_toc:
            if (!mSharedPrefs.getBoolean("cling.tableofcontents.dismissed", false)) {
                LayoutInflater inflater = getLayoutInflater();
                inflater.inflate(R.layout.cling_toc, (ViewGroup)findViewById(android.R.id.content));
            } else {
                showCling(R.id.cling_navigation);
            }
            break;
        }
    }

    private void hideCling(int id) {
        // A one-element array lets the switch set the key while the thread below still refers to a
        // final variable.
        final String[] key = new String[1];
        ViewGroup v = null;
        switch (id) {
        case R.id.cling_navigation:
            key[0] = "cling.navigation.dismissed";
            v = (ViewGroup)findViewById(R.id.cling_navigation);
            break;
        case R.id.cling_toc:
            key[0] = "cling.tableofcontents.dismissed";
            v = (ViewGroup)findViewById(R.id.cling_toc);
            break;
        }
        // Nothing is stored when the hint is not on screen, so calling this again after a
        // dismissal does nothing.
        if (v != null) {
            ((ViewGroup)v.getParent()).removeView(v);
            // commit writes synchronously, so it runs off the UI thread.
            Thread t = new Thread() {

                @Override
                public void run() {
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putBoolean(key[0], true);
                    editor.commit();
                }
            };
            t.start();
        }
    }

    public WebView getWebView() {
        return mWebview;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        Log.d("DocumentActivity::onCreateLoader()");
        return new AsyncTaskLoader<Cursor>(this) {

            @Override
            public Cursor loadInBackground() {
                Log.d("DocumentActivity::AsyncTaskLoader::loadInBackground()");
                // Uses an empty query when the loader starts with no arguments, as in the
                // initLoader call in onCreate.
                return mSearch.suggest(mPackageId, (args == null) ? "" : args.getString("q"));
            }

            @Override
            protected void onStartLoading() {
                // Always reloads on start instead of reusing an earlier result.
                forceLoad();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d("DocumentActivity::onLoadFinished()");
        // The new cursor replaces the previous one in the suggestions list, which is closed.
        mSuggestionsAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> data) {
        Log.d("DocumentActivity::onLoaderReset()");
        mSuggestionsAdapter.changeCursor(null);
    }
}
