/*
 * Lists the locally registered document packages and opens the chosen one in DocumentActivity,
 * binding to PackageService in onStart and unbinding in onStop. onCreate applies settings from a
 * vendor configuration file once, may start an APK update check, and remembers an incoming .mmd
 * file URI. When the service connects, that file is registered, and the next package the manager
 * reports as registered is opened. Click handling, the contextual action mode and updateListView
 * all index into the same getLocalPackages() value order, so a list position only means something
 * while that order is unchanged.
 */
package com.symbol.nlt.reader;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.symbol.nlt.reader.util.ApkUpdater;
import com.symbol.nlt.reader.util.Log;
import com.symbol.nlt.reader.util.Package;
import com.symbol.nlt.reader.util.PackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class MainActivity extends FragmentActivity {
	/**
	 * Set true only after onServiceConnected has stored mPackageManager. The click handler and
	 * updateListView test it so they never touch a null manager.
	 */
	private boolean mBound = false;

	private ListView mListView;
	private PackageService mPackageService;
	private PackageManager mPackageManager;
	/**
	 * URI of a .mmd file passed in by the launching intent. It is held until the service connects,
	 * then registered and cleared so it is registered only once.
	 */
	private Uri mUri = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		// Kept so onServiceDisconnected can remove exactly the list-refresh listener that this
		// connection added.
		private PackageManager.PackageListener mPackageListener;

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("MainActivity::ServiceConnection::onServiceConnected()");
			PackageService.PackageBinder binder = (PackageService.PackageBinder) service;
			mPackageService = binder.getService();
			mPackageManager = mPackageService.getMmdPackageManager();
			mPackageListener = new PackageManager.PackageListener() {
				@Override
				public void onPackageRegistered(Package p) {
					updateListView();
				}

				@Override
				public void onPackageDeleted() {
					updateListView();
				}
			};
			// The listener is added and mBound is set before the pending file is handled, so any
			// registration that follows already refreshes the list.
			mPackageManager.addPackageListener(mPackageListener);
			mBound = true;

			if (mUri != null) {
				Log.d("opening from intent " + new File(mUri.getPath()).toString());

				// One-shot listener: it opens whichever package the manager next reports as
				// registered, then removes itself. It uses the same content URI form as a list
				// click.
				mPackageManager.addPackageListener(new PackageManager.PackageListener() {
					@Override
					public void onPackageRegistered(Package p) {
						Log.d("opening from intent " + p.getLink());

						Intent intent = new Intent(MainActivity.this, DocumentActivity.class);
						intent.setData(Uri.parse("content://" + p.getId() + "/"));
						startActivity(intent);

						mPackageManager.removePackageListener(this);
					}

					@Override
					public void onPackageDeleted() {
					}
				});
				// The file's path is passed as the first argument and its file: URI string as the
				// second.
				mPackageManager.registerPackage(new File(mUri.getPath()).toString(),
						new File(mUri.getPath()).toURI().toString());
				// Cleared so a later reconnect does not register the same file again.
				mUri = null;
			}

			updateListView();
		};

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d("MainActivity::ServiceConnection::onServiceDisconnected()");
			// Only the list-refresh listener is removed here; the one-shot opener removes itself
			// once it fires.
			mPackageManager.removePackageListener(mPackageListener);
			mPackageManager = null;
			mBound = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Log.d("MainActivity::onCreate()");

		// With readAgain false, defaults are written only for keys that have no stored value yet.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		// migrate old preferences to the new scheme
		// when pref_key_network preference value has string data type
		try {
			// getString throws ClassCastException once pref_key_network is already stored as a
			// boolean, so the conversion only takes effect while it is still a string. A missing
			// key reads as "enabled" and becomes true.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("pref_key_network",
					PreferenceManager.getDefaultSharedPreferences(this).getString("pref_key_network", "enabled")
							.equals("enabled"));
			editor.commit();
		} catch (ClassCastException e) {
		}

		// check for configuration file
		try {
			File config = new File(new File("/system/vendor/docs"), "reader.conf");
			File lock = new File(getApplicationInfo().dataDir, "reader.conf.lock");

			Log.d("config exists=" + config.exists());
			Log.d("lock exists=" + lock.exists());
			Log.d("config modified=" + config.lastModified());
			Log.d("lock modified=" + lock.lastModified());
			Log.d("lock.lastModified() < config.lastModified()=" + (lock.lastModified() < config.lastModified()));

			// if new configuration file is present apply its settings and lock it
			if (config.exists() && lock.lastModified() < config.lastModified()) {
				Log.d(";;; loading configuration");

				Properties properties = new Properties();
				// Only keys present in the file overwrite preferences. For network, any value
				// other than "enabled" stores false.
				FileReader reader = new FileReader(config);
				properties.load(reader);
				reader.close();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				if (properties.containsKey("catalogUrl"))
					editor.putString("pref_key_catalog_url", properties.getProperty("catalogUrl"));
				if (properties.containsKey("updateUrl"))
					editor.putString("pref_key_update_url", properties.getProperty("updateUrl"));
				if (properties.containsKey("network"))
					editor.putBoolean("pref_key_network", properties.getProperty("network").equals("enabled"));
				if (properties.containsKey("autoload"))
					editor.putString("pref_key_autoload", properties.getProperty("autoload"));
				editor.commit();

				Log.d(";;; locking configuration");
				// createNewFile leaves an existing lock in place. setLastModified then records the
				// config time that the check above compares against.
				lock.createNewFile();
				lock.setLastModified(config.lastModified());

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				Log.d(";;; " + sp.getString("pref_key_catalog_url", null));
				Log.d(";;; " + sp.getString("pref_key_update_url", null));
				Log.d(";;; " + sp.getBoolean("pref_key_network", true));
				Log.d(";;; " + sp.getString("pref_key_autoload", null));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// check the application version and update if necessary
		if (ApkUpdater.isUpdateRequired(this, "apk")) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			ApkUpdater apkUpdater = new ApkUpdater(this, preferences.getString("pref_key_update_url", null));
			apkUpdater.checkForUpdate();
		}

		// something has asked for reader, check if it was a file; a recreated activity has handled it
		if (savedInstanceState == null && getIntent().getData() != null && getIntent().getData().getPath() != null
				&& getIntent().getData().getPath().endsWith(".mmd")) {
			mUri = getIntent().getData();
		}

		// prepare the list view
		mListView = (ListView) findViewById(R.id.listView);

		mListView.setTextFilterEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
				if (mBound) {
					Log.d("#####################################");
					// The position indexes a fresh list of the manager's values. It must follow
					// the same order as the adapter built in updateListView.
					final Package p = new ArrayList<Package>(mPackageManager.getLocalPackages().values())
							.get(position);
					Log.d("opening " + p.getLink());

					Intent intent = new Intent(parent.getContext(), DocumentActivity.class);
					intent.setData(Uri.parse("content://" + p.getId() + "/"));
					startActivity(intent);
					Log.d("#####################################");
				}
			}
		});

		// Long-press selection opens an action mode offering details and delete.
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			private Menu mMenu;
			private int mPosition;

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// Only the most recently toggled position is remembered, and the details and
				// delete actions act on that one package.
				mPosition = position;
				final Package p = new ArrayList<Package>(mPackageManager.getLocalPackages().values()).get(mPosition);
				Uri uri = Uri.parse(p.getSource());
				// Delete is hidden when the source is an existing file: URI that cannot be
				// written. Example: a file on read-only storage hides delete, while a missing file
				// or a non-file scheme leaves it visible.
				mMenu.findItem(R.id.context_delete).setVisible(
						!(uri.getScheme().equals("file") && new File(uri.getPath()).exists() && !new File(uri.getPath())
								.canWrite()));
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.context_details:
					final Package p = new ArrayList<Package>(mPackageManager.getLocalPackages().values()).get(mPosition);
					PackageInfoDialogFragment dialog = new PackageInfoDialogFragment();
					dialog.setPackage(p);
					dialog.show(getSupportFragmentManager(), "PackageInfoDialogFragment");
					mode.finish();
					return true;
				case R.id.context_delete:
					final Package pp = new ArrayList<Package>(mPackageManager.getLocalPackages().values())
							.get(mPosition);
					// The list refreshes through the onPackageDeleted listener when the manager
					// reports the deletion.
					mPackageManager.deletePackage(pp);
					mode.finish();
					return true;
				default:
					return false;
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.main_context, menu);
				// Stored so onItemCheckedStateChanged, which runs after the mode is created, can
				// toggle the delete item.
				mMenu = menu;
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false reports that the menu was not changed.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forces onCreateOptionsMenu to run again, so the catalog item reflects a network setting
		// changed in SettingsActivity.
		invalidateOptionsMenu();
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d("MainActivity::onStart()");

		// bind to to the PackageService
		Intent intent = new Intent(this, PackageService.class);
		// BIND_AUTO_CREATE creates the service if needed. The manager becomes available only once
		// onServiceConnected runs asynchronously.
		bindService(intent, mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d("MainActivity::onStop()");

		// unbind from the service
		if (mBound) {
			// mBound is reset here because an explicit unbind does not trigger
			// onServiceDisconnected.
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The catalog action is shown unless the network preference is false; a missing value
		// counts as true.
		menu.findItem(R.id.action_catalog).setVisible(
				PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_network", true));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		case R.id.action_help:
			intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			return true;
		case R.id.action_catalog:
			intent = new Intent(this, CatalogActivity.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Rebuilds the adapter from a new snapshot of the manager's values on every call, and does
	 * nothing until the service is bound.
	 */
	public void updateListView() {
		if (mBound) {
			mListView.setAdapter(new ArrayAdapter<Package>(this, android.R.layout.simple_list_item_1, new ArrayList<Package>(
					mPackageManager.getLocalPackages().values())));
		}
	}
}
