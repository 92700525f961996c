/*
 * Builds the help dialog, choosing title and message by the current auto-start setting: auto mode
 * when it is on, manual mode when it is off or when no ControllerState is available yet. The text
 * goes into the inflated help_dialog layout, and the single OK button dismisses the dialog.
 */
package org.ixsaro.countdowntimer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class HelpDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog must be attached to MainActivity; any other host makes this cast throw.
        final MainActivity activity = (MainActivity) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        int res;

        final ControllerState controllerState = activity.getControllerState();
        final boolean autoStart = controllerState != null ? controllerState.autoStart : false;

        if (autoStart) {
            builder.setTitle(R.string.helpTitleAutoMode);
            res = R.string.helpMessageAutoMode;
        } else {
            builder.setTitle(R.string.helpTitleManualMode);
            res = R.string.helpMessageManualMode;
        }

        final LayoutInflater inflater = activity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.help_dialog, null);
        final TextView helpText = layout.findViewById(R.id.helpText);
        helpText.setText(getResources().getString(res));

        builder.setView(layout);

        builder.setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
