/*
 * Lists the packages of the remote OPDS catalog at pref_key_catalog_url (through OpdsCatalog, in
 * the languages chosen in the settings); a tap shows a package's details dialog. It binds to
 * PackageService in onStart and unbinds in onStop, and loads the catalog each time the service
 * connects. Its SearchView searches the catalog in SearchActivity; Up goes to MainActivity.
 */
package com.symbol.nlt.reader;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.symbol.nlt.reader.util.Log;
import com.symbol.nlt.reader.util.OpdsCatalog;

public class CatalogActivity extends FragmentActivity {
	/**
	 * Set only by the connection's callbacks and cleared again in onStop; onStop calls
	 * unbindService only while this is true.
	 */
	private boolean mBound = false;

	/**
	 * Each connection builds a new OpdsCatalog and starts a new fetch. Because onStart binds again
	 * every time, the list is reloaded each time the activity is started.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("CatalogActivity::ServiceConnection::onServiceConnected()");
			PackageService.PackageBinder binder = (PackageService.PackageBinder) service;
			mBound = true;

			// The activity itself is passed as the context, not the application, because
			// OpdsCatalog.load(String) casts it to Activity to reach listView and
			// activityIndicator.
			OpdsCatalog opdsCatalog = new OpdsCatalog(CatalogActivity.this, binder.getService().getMmdPackageManager());
			// The URL is read again on each connection, so a catalog URL changed in the settings
			// applies the next time this activity starts.
			opdsCatalog.load(PreferenceManager.getDefaultSharedPreferences(CatalogActivity.this).getString(
					"pref_key_catalog_url", ""));
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Android calls this only when the service's process is lost, not after unbindService,
			// so onStop clears the flag itself.
			Log.d("CatalogActivity::ServiceConnection::onServiceDisconnected()");
			mBound = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catalog);

		Log.d("CatalogActivity::onCreate()");

		// Shows the Up arrow; its taps arrive in onOptionsItemSelected as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d("CatalogActivity::onStart()");

		Intent intent = new Intent(this, PackageService.class);
		// BIND_AUTO_CREATE creates the service if it isn't running. The catalog loads only when
		// onServiceConnected runs later, not here.
		bindService(intent, mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d("CatalogActivity::onStop()");

		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.catalog, menu);

		final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent intent = new Intent(CatalogActivity.this, SearchActivity.class);
				intent.putExtra("query", query);
				// SearchActivity reads this extra to search the catalog rather than something
				// else; the test checks it for CONTEXT_CATALOG.
				intent.putExtra("context", SearchActivity.CONTEXT_CATALOG);
				startActivity(intent);

				// Collapses the search field so that it is closed when the user comes back from
				// SearchActivity.
				menu.findItem(R.id.action_search).collapseActionView();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the SearchView's default handling; nothing is
				// searched until submit.
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.action_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		case R.id.action_help:
			// Reuses the intent variable declared in the settings case, because all cases of a
			// switch share one scope.
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
