/*
 * The document's View options: a seek bar that sets the text size of the page shown in
 * DocumentActivity's WebView, from 50% to 200% of the normal size. It must be shown by a
 * DocumentActivity, because it reaches the page through getWebView().
 */
package com.symbol.nlt.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.SeekBar;

public class ViewOptionsDialogFragment extends DialogFragment {

	private static final int MIN_TEXT_ZOOM = 50;
	private static final int MAX_TEXT_ZOOM = 200;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final WebSettings settings = ((DocumentActivity) getActivity()).getWebView().getSettings();

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_view_options, null);

		// The seek bar runs from the smallest text size to the largest and starts at the current one.
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		seekBar.setMax(MAX_TEXT_ZOOM - MIN_TEXT_ZOOM);
		seekBar.setProgress(settings.getTextZoom() - MIN_TEXT_ZOOM);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				settings.setTextZoom(MIN_TEXT_ZOOM + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.title_view_options)
				.setView(view)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
