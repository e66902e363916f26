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

		// After a recreation the fragment manager shows the restored dialog again.
		if (savedInstanceState == null) {
			DialogFragment dialog = new ManageSpaceDialogFragment();
			dialog.show(getSupportFragmentManager(), "ManageSpaceDialogFragment");
		}
	}
}
