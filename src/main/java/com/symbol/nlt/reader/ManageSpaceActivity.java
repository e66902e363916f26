/*
 * Hosts ManageSpaceDialogFragment with no layout of its own; the dialog finishes this activity
 * when dismissed.
 */
package com.symbol.nlt.reader;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ManageSpaceActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DialogFragment dialog = new ManageSpaceDialogFragment();
		dialog.show(getSupportFragmentManager(), "ManageSpaceDialogFragment");
	}
}
