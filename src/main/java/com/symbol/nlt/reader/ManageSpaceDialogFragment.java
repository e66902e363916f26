/*
 * Confirmation dialog that, on OK, deletes the app's cache, files, databases, shared preferences
 * and configuration lock, then resets preferences to defaults. Either button dismisses it, which
 * finishes the hosting activity.
 */
package com.symbol.nlt.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.symbol.nlt.reader.util.Files;
import com.symbol.nlt.reader.util.Storage;

import java.io.File;

public class ManageSpaceDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_manage_space, null);

		builder.setView(view)
				.setTitle(R.string.title_manage_space)
				.setIcon(R.drawable.is_alert_warning)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Storage info is logged before and after the deletions so the space freed
						// can be compared.
						Storage.printStorageInfo(getActivity());
						Files.delete(getActivity().getCacheDir());
						Files.delete(getActivity().getFilesDir());
						Files.delete(new File(getActivity().getApplicationInfo().dataDir + File.separator
								+ "databases"));
						Files.delete(new File(getActivity().getApplicationInfo().dataDir + File.separator
								+ "shared_prefs"));
						// Without the lock, its timestamp reads as 0, so MainActivity applies the
						// vendor configuration again on its next onCreate.
						Files.delete(new File(getActivity().getApplicationInfo().dataDir + File.separator
								+ "reader.conf.lock"));
						Storage.printStorageInfo(getActivity());

						// The in-memory preference instance is cleared as well as the files.
						// readAgain true then rewrites every default from preferences.xml.
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().clear().commit();
						PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, true);
					}
				}).setNegativeButton(R.string.cancel, null);

		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Both OK and cancel end here, so the otherwise empty ManageSpaceActivity never stays
		// open.
		getActivity().finish();
	}
}
