/*
 * Shows a package's title, summary, language, update time and size, with a positive button that
 * opens, updates or downloads it depending on its install state. setPackage must be called before
 * the dialog is shown, because onCreateDialog reads mPackage directly; the fragment is retained
 * when its activity is recreated, so the package stays.
 */
package com.symbol.nlt.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.symbol.nlt.reader.util.Package;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class PackageInfoDialogFragment extends DialogFragment {

	/**
	 * Set through setPackage before onCreateDialog runs, and kept by the retained fragment.
	 */
	private Package mPackage = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_package_info, null);

		TextView t = (TextView) view.findViewById(R.id.package_info_title);
		t.setText(mPackage.getTitle());

		t = (TextView) view.findViewById(R.id.package_info_summary);
		t.setText(mPackage.getSummary());

		t = (TextView) view.findViewById(R.id.package_info_language);
		String[] languageCodes = getActivity().getResources().getStringArray(R.array.pref_language_filter_values);
		String[] languageNames = getActivity().getResources().getStringArray(R.array.pref_language_filter_titles);
		// Codes and names are paired by array index, with the loop bounded by the names array, so
		// the two resource arrays must line up.
		HashMap<String, String> languages = new HashMap<String, String>();
		for (int i = 0; i < languageNames.length; i++) {
			languages.put(languageCodes[i], languageNames[i]);
		}
		// The exact code is tried first, then its first two letters, and otherwise the raw code is
		// shown. Example: "en-US" with only "en" in the map shows the name stored for "en".
		if (languages.containsKey(mPackage.getLanguage())) {
			t.setText(languages.get(mPackage.getLanguage()));
		} else if (languages.containsKey(mPackage.getLanguage().substring(0, 2))) {
			t.setText(languages.get(mPackage.getLanguage().substring(0, 2)));
		} else {
			t.setText(mPackage.getLanguage());
		}

		t = (TextView) view.findViewById(R.id.package_info_updated);
		t.setText(SimpleDateFormat.getDateTimeInstance().format(mPackage.getUpdated()));

		t = (TextView) view.findViewById(R.id.package_info_size);
		t.setText(mPackage.getExtent());

		// The cancel button only closes the dialog.
		builder.setView(view).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		// Installed and current gives Open. Installed but stale gives Update, and not installed
		// gives Download; both of those call downloadPackage with the package's link.
		if (mPackage.isInstalled() && mPackage.isUpToDate()) {
			builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(getActivity(), DocumentActivity.class);
					intent.setData(Uri.parse("content://" + mPackage.getId() + "/"));
					startActivity(intent);
				}
			});
		} else {
			builder.setPositiveButton(
					(mPackage.isInstalled() && !mPackage.isUpToDate()) ? R.string.update : R.string.download,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							mPackage.getPackageManager().downloadPackage(Uri.parse(mPackage.getLink()));
						}
					});
		}

		return builder.create();
	}

	@Override
	public void onDestroyView() {
		// When the activity is recreated, the old dialog's dismissal must not remove the retained
		// fragment.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public void setPackage(Package p) {
		mPackage = p;
		setRetainInstance(true);
	}

}
