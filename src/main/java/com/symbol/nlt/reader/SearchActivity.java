/*
 * Shows search results for a query, a search context and a package id, all read from the launching
 * intent once PackageService is bound. After the binding, search() either loads a search URL into
 * the OPDS catalog or queries the local index under files/idx and lists the Lucene Document hits.
 * While the user types, loader 0 calls Search.suggest in the background and feeds the resulting
 * cursor to the SearchView suggestions. Tapping a hit or a suggestion opens DocumentActivity with
 * a content URI built from the package id and the document path. The query returned by
 * DocumentActivity is written back so that later searches use it.
 */
package com.symbol.nlt.reader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.SearchView.OnSuggestionListener;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.symbol.nlt.reader.PackageService.PackageBinder;
import com.symbol.nlt.reader.util.Log;
import com.symbol.nlt.reader.util.OpdsCatalog;
import com.symbol.nlt.reader.util.Search;

import java.io.File;
import java.util.ArrayList;

import org.apache.lucene.document.Document;

/**
 * An activity that shows search results for the passed search term on the
 * specific package in the passed search context.
 */
public class SearchActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	// Search contexts
	public static final int CONTEXT_NONE = 0;
	/**
	 * Values of the "context" intent extra; CONTEXT_NONE is the default, and with it search() runs
	 * neither branch and only sets the header text.
	 */
	public static final int CONTEXT_CATALOG = 1;
	public static final int CONTEXT_CONTENT = 2;

	// Search on-demand variables
	private int mSearchContext;
	/**
	 * Last submitted query; shown in the header, sent to DocumentActivity and put back into the
	 * search field when it gains focus.
	 */
	private String mQuery;
	/**
	 * Used as the content URI host for opened documents and as the package argument for the index
	 * search and suggestions.
	 */
	private String mPackageId;

	// Search service variables
	private boolean mBound = false;

	// Search views
	private CursorAdapter mSuggestionsAdapter;
	private ListView mListView;

	/**
	 * Text currently being typed, kept apart from mQuery so that typing never replaces the
	 * submitted query; the suggestion loader reads it on a background thread.
	 */
	private String mCurrentQuery;

	private Search mSearch;

	/**
	 * Null until the service connects; only the catalog branch of search() uses it.
	 */
	private OpdsCatalog mOpdsCatalog;

	//
	//
	// ACTIVITY LIFECYCLE

	/**
	 * Creates a view for the activity and initializes service connection of
	 * this activity.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		Log.d("SearchActivity::onCreate()");

		setupActionBar();

		// The menu is usually made before the service connects, and hides items by the context.
		mSearchContext = getIntent().getIntExtra("context", CONTEXT_NONE);

		// Starts with no cursor; it shows the column named "SUGGEST_COLUMN_TEXT_1" from the
		// cursors that suggest returns.
		mSuggestionsAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, null, new String[] { "SUGGEST_COLUMN_TEXT_1" }, new int[] { android.R.id.text1 }, 0);

		mSearch = new Search(getFilesDir() + File.separator + "idx");
		// The first load runs at once because onStartLoading forces it, while mPackageId and
		// mCurrentQuery are still null.
		getSupportLoaderManager().initLoader(0, null, this);

		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Items are Lucene Documents because the adapter set in search() holds them.
				Document doc = (Document) parent.getItemAtPosition(position);
				Log.d(doc.get("path"));

				Intent intent = new Intent(parent.getContext(),
						DocumentActivity.class);
				intent.setData(Uri.parse("content://" + mPackageId + "/"
						+ doc.get("path")));
				// Request code 0 is the one onActivityResult accepts back.
				intent.putExtra("query", mQuery);
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * Binds this activity to service.
	 * 
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Log.d("SearchActivity::onStart()");

		Intent intent = new Intent(this, PackageService.class);
		// Each bind in onStart leads to a new onServiceConnected, so the search runs again
		// whenever the activity returns to the foreground.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds this activity from service.
	 * 
	 * @see android.support.v4.app.FragmentActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		Log.d("SearchActivity::onStop()");

		// The flag is set only in onServiceConnected, so unbinding happens only after a connection
		// was made.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	//
	//
	// SERVICE CONNECTION

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			Log.d("SearchActivity::ServiceConnection::onServiceConnected()");

			// cast the IBinder and get the PackageService instance
			PackageBinder binder = (PackageBinder) service;
			mOpdsCatalog = new OpdsCatalog(SearchActivity.this,
					binder.getService().getMmdPackageManager());

			// The extras are read here and not in onCreate; because onActivityResult rewrites the
			// "query" extra, a reconnect searches with the returned query.
			mQuery = getIntent().getStringExtra("query");
			mSearchContext = getIntent().getIntExtra("context", CONTEXT_NONE);
			mPackageId = getIntent().getStringExtra("package");
			mBound = true;

			search();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			Log.d("SearchActivity::ServiceConnection::onServiceDisconnected()");

			// While this flag is false, submitted queries are ignored.
			mBound = false;
		}
	};

	//
	//
	// ACTION BAR STUFF

	/**
	 * Set up action bar with icons and configuration.
	 */
	private void setupActionBar() {

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		
		// if parent is content, hide settings and help
		if (mSearchContext == CONTEXT_CONTENT) {
			menu.findItem(R.id.action_settings).setVisible(false);
			menu.findItem(R.id.action_help).setVisible(false);
		}

		final SearchView searchView = (SearchView) menu.findItem(
				R.id.action_search).getActionView();

		// prevent fullscreen text editing
		int options = searchView.getImeOptions();
		searchView
				.setImeOptions(options | EditorInfo.IME_FLAG_NO_FULLSCREEN);

		searchView.setSuggestionsAdapter(mSuggestionsAdapter);

		searchView.setOnSuggestionListener(new OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int position) {

				// Returning false keeps the default handling for keyboard selection of a
				// suggestion.
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {

				// The suggestion cursor must be a MatrixCursor that has a PATH column, otherwise
				// this cast or the column lookup fails.
				MatrixCursor cursor = (MatrixCursor) mSuggestionsAdapter
						.getItem(position);

				Log.d(cursor.getString(cursor
						.getColumnIndex("SUGGEST_COLUMN_TEXT_1")));
				Log.d(cursor.getString(cursor.getColumnIndex("PATH")));

				final Intent intent = new Intent(SearchActivity.this,
						DocumentActivity.class);
				intent.setData(Uri.parse("content://" + mPackageId + "/"
						+ cursor.getString(cursor.getColumnIndex("PATH"))));
				// Unlike a tap on a result, this intent carries no query extra.
				startActivityForResult(intent, 0);

				return true;
			}
		});

		searchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {

				// Submission needs the package id, the context and the catalog, and all three are
				// set only on connection.
				if (mBound) {

					Log.d("onQueryTextSubmit:" + query);

					mQuery = query;

					search();

					// collapse search view and restore app icon
					searchView.setQuery("", false);
					searchView.setIconified(true);
					menu.findItem(R.id.action_search).collapseActionView();

					// Stores the submitted text again after the view is cleared and collapsed, so
					// it holds whatever the listeners run by those calls do.
					mQuery = query;
				}

				// Returning false also lets SearchView run its default submit handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				Log.d("text changed to " + newText);

				mCurrentQuery = newText;
				// Restarting discards any pending load, so only suggestions for the newest text
				// reach the adapter.
				getSupportLoaderManager().restartLoader(0, null,
						SearchActivity.this);

				return true;
			}
		});

		searchView
				.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						Log.d("onFocusChange:" + hasFocus);

						if (hasFocus) {

							// Refills the field with the last submitted query and selects it all,
							// so the next keystroke replaces it.
							searchView.setQuery(mQuery, false);
							EditText editText = (EditText) searchView
									.findFocus();
							editText.selectAll();

						} else {

							// Clearing the field can fire the text and focus listeners, so mQuery
							// is saved first and put back afterwards.
							String query = mQuery;
							searchView.setQuery("", false);
							searchView.setIconified(true);

							Log.d("???");

							mQuery = query;
						}
					}
				});

		return true;
	}
	
	/**
	 * @see android.app.Activity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("???onActivityResult()");

		// Accepts only a RESULT_OK reply from DocumentActivity, which returns the query to use in
		// its "query" extra.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

			mQuery = data.getStringExtra("query");

			// Writing the extra back makes the next onServiceConnected read this query instead of
			// the original one.
			getIntent().putExtra("query", mQuery);

			SearchView searchView = (SearchView) findViewById(R.id.action_search);
			searchView.setQuery(mQuery, true);
		}
	}
	
	/**
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {

		SearchView searchView = (SearchView) findViewById(R.id.action_search);
		searchView.setIconified(false);

		return super.onSearchRequested();
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		 boolean ret = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// From a catalog search, Up goes to CatalogActivity; from any other context the
			// activity just finishes and returns to its caller.
			if (mSearchContext == CONTEXT_CATALOG) {
				// navigate up to the catalog
				Intent upIntent = new Intent(this, CatalogActivity.class);
				NavUtils.navigateUpTo(this, upIntent);
			} else {
				finish();
			}
			break;
		case R.id.action_settings:
			// show settings activity
			Intent settingsIntent = new Intent(SearchActivity.this,
					SettingsActivity.class);
			startActivity(settingsIntent);
			break;
		case R.id.action_help:
			// show help view
			Intent helpIntent = new Intent(SearchActivity.this,
					HelpActivity.class);
			startActivity(helpIntent);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	//
	//
	// HELPER METHODS

	/**
	 * Performs the search for the current query in the current search context.
	 */
	private void search() {

		// perform search on the proper place
		switch (mSearchContext) {
		case CONTEXT_CATALOG:
			Log.d("CONTEXT_CATALOG, " + mQuery);

			Uri uri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(
					SearchActivity.this).getString("pref_key_catalog_url", ""));

			mOpdsCatalog.load(new StringBuilder(uri.toString().substring(0,
					uri.toString().length()
							- uri.getLastPathSegment().length()))
					.append("search.asp").append("?q=").append(Uri.encode(mQuery))
					.toString());
			break;
		case CONTEXT_CONTENT:
			Log.d("CONTEXT_CONTENT, " + mQuery);

			// The old results are cleared before the new list is built; the index search runs on
			// the calling thread.
			mListView.setAdapter(null);
			findViewById(R.id.activityIndicator).setVisibility(View.GONE);

			final ArrayList<Document> list = mSearch.search(mPackageId, mQuery);

			ArrayAdapter<Document> la = new ArrayAdapter<Document>(
					SearchActivity.this, android.R.layout.simple_list_item_2,
					android.R.id.text1, list) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {

					// The base view fills text1 with the Document's string form, so both text
					// views are set again below.
					View view = super.getView(position, convertView, parent);
					TextView text1 = (TextView) view
							.findViewById(android.R.id.text1);
					TextView text2 = (TextView) view
							.findViewById(android.R.id.text2);

					// show title and description of the found document
					text1.setText(list.get(position).get("title"));
					text2.setText(list.get(position).get("description"));

					return view;
				}
			};

			mListView.setAdapter(la);

			mListView.setTextFilterEnabled(true);
			break;
		}

		((TextView) findViewById(R.id.textView1)).setText(String.format(
				getString(R.string.search_results), mQuery));
	}
	
	//
	//
	// LOADER CALLBACKS
	
	/**
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
	 *      android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Log.d("SearchActivity::onCreateLoader()");

		// This loader keeps no cached result, so onStartLoading always forces a new background
		// load.
		return new AsyncTaskLoader<Cursor>(this) {

			@Override
			public Cursor loadInBackground() {

				Log.d("SearchActivity::AsyncTaskLoader::loadInBackground()");
				
				// Reads the activity fields directly from the background thread.
				return mSearch.suggest(mPackageId, mCurrentQuery);
			}

			@Override
			protected void onStartLoading() {

				forceLoad();
			}
		};
	}

	/**
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader,
	 *      java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		Log.d("SearchActivity::onLoadFinished()");

		// changeCursor closes the old cursor, because this loader does not close its cursors.
		mSuggestionsAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		Log.d("SearchActivity::onLoaderReset()");

		// Drops and closes the adapter's cursor.
		mSuggestionsAdapter.changeCursor(null);
	}
}
