package com.symbol.nlt.reader;

import android.support.v4.app.DialogFragment;

// PLACEHOLDER: written for real under the reading and searching issue
public class ViewOptionsDialogFragment extends DialogFragment {
}
