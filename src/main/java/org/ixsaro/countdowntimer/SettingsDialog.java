/*
 * Builds a settings dialog with minute and second pickers and an auto-start checkbox, all seeded
 * from the MainActivity's ControllerState. Pressing OK turns the pickers into milliseconds and
 * logs an analytics event, but only when something changed. It then writes the new time and
 * auto-start flag into the shared ControllerState, resets the timer and saves preferences. The
 * state is updated first so that resetTimer and savePrefs both see the new values.
 */
package org.ixsaro.countdowntimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class SettingsDialog extends DialogFragment {

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast requires the host activity to be a MainActivity; the OK listener keeps using
		// this reference.
		final MainActivity mainActivity = (MainActivity) getActivity();

		final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mainActivity.getApplicationContext());

		// Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
		View settingsView = inflater.inflate(R.layout.settings_dialog, null);

		final NumberPicker minPicker = settingsView.findViewById(R.id.minPicker);
		final NumberPicker secPicker = settingsView.findViewById(R.id.secPicker);

		final CheckBox checkBoxAutoStart = settingsView.findViewById(R.id.settings_autoStartCheckbox);

		minPicker.setMinValue(0);
		// With at most 15 minutes, the longest selectable time is 15*60+59 = 959 seconds.
		minPicker.setMaxValue(15);

		secPicker.setMinValue(0);
		secPicker.setMaxValue(59);

		final ControllerState cs = mainActivity.getControllerState();
		TimeSplitter ts = new TimeSplitter();
		// Breaks the stored millisecond time into whole minutes and seconds; for example, 125000
		// ms gives 2 and 5.
		ts.update(cs.time);

		minPicker.setValue(ts.getMin());
		secPicker.setValue(ts.getSec());
		secPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				// Pads seconds to two digits, so 5 shows as 05.
				return String.format(Locale.getDefault(), "%02d", value);
			}
		});

		checkBoxAutoStart.setChecked(cs.autoStart);

		// Set the layout for the dialog
        builder.setView(settingsView);

		builder.setTitle(R.string.settings_title);
        builder
			.setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean autoStart = checkBoxAutoStart.isChecked();

					String timeStr = Integer.toString(minPicker.getValue()) + ":" + Controller.lz(
							Integer.toString(secPicker.getValue()));
					// Example: 2 minutes and 5 seconds give (120 + 5) * 1000 = 125000 ms; even the
					// maximum, 959000 ms, fits in an int before widening to long.
					long time = (minPicker.getValue() * 60 + secPicker.getValue()) * 1000;
					Log.i("CDT", "Time: " + timeStr + " (" + time + "ms)");

					dialog.dismiss();

					// Log event.  Do not log if nothing changed.
					if (autoStart != cs.autoStart || time != cs.time) {
						// The comparison reads cs before setTime and setAutoStart below overwrite
						// it.
						Bundle bundle = new Bundle();
						bundle.putBoolean("value", cs.autoStart);
						bundle.putInt("quantity", (int) (time / 1000));
						bundle.putString("time_str", timeStr);
						bundle.putLong("time", time / 1000);
						firebaseAnalytics.logEvent("settings_changed", bundle);
					}

					cs.setTime(time);
					cs.setAutoStart(autoStart);

					mainActivity.getMainApp().resetTimer();
					mainActivity.savePrefs();
				}
			});

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
