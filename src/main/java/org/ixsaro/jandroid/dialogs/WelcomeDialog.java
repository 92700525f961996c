/*
 * Shows a welcome dialog whose body is either a text message or an inflated layout, and records
 * its dismissal in private preferences. The static show methods put the text or layout id into the
 * fragment arguments, attach the activity, show the fragment and log an analytics event.
 * onCreateDialog later builds the AlertDialog from those arguments. Any dismissal stores false
 * under the package name, and shouldShowDialog returns that value, so callers check it before
 * showing.
 */
package org.ixsaro.jandroid.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.Keep;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import org.ixsaro.jandroid.R;
import org.ixsaro.jandroid.utils.OptionalFirebaseAnalyticsSupport;

/**
 * Simple welcome dialog. {@link #shouldShowDialog(Context)} tells whether it has not been dismissed yet.
 */
public class WelcomeDialog extends DialogFragment implements DialogInterface.OnClickListener{

    private static final String KEY_TEXT = "text";
    private static final String KEY_LAYOUT_ID = "layoutId";

    @Keep
    public static boolean shouldShowDialog(@NonNull Context ctx) {
        // Defaults to true while no dismissal has been stored.
        SharedPreferences prefs = ctx.getSharedPreferences(WelcomeDialog.class.getName(), Context.MODE_PRIVATE);
        return prefs.getBoolean(ctx.getPackageName(), true);
    }

    @NonNull
    private static DialogFragment showDialog(@NonNull Activity activity, Bundle args) {
        final WelcomeDialog dialog = new WelcomeDialog();
        // Kept only in this field, not in the arguments, so it is null after the system recreates
        // the fragment. onCreateDialog and onDismiss then fall back to getActivity.
        dialog.context = activity;
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), activity.getClass().getSimpleName() + "-welcomeDialog");
        // The same arguments bundle, holding the text or layout id, is sent as the event
        // parameters.
        OptionalFirebaseAnalyticsSupport.getInstance(activity).firebaseAnalyticsEvent("welcome_dialog_shown", args);
        return dialog;
    }

    @Keep
    @NonNull
    public static DialogFragment showMessageDialog(@NonNull Activity activity, @StringRes int textId) {
        final Bundle args = new Bundle();
        // Resolved to a String here because the bundle carries text, not the resource id.
        args.putString(KEY_TEXT, activity.getResources().getText(textId).toString());
        return showDialog(activity, args);
    }

    @Keep
    @NonNull
    public static DialogFragment showMessageDialog(@NonNull Activity activity, String text) {
        final Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        return showDialog(activity, args);
    }

    @Keep
    @NonNull
    public static DialogFragment showLayoutDialog(@NonNull Activity activity, @LayoutRes int layoutResourceId) {
        final Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT_ID, layoutResourceId);
        return showDialog(activity, args);
    }

    private Context context;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.welcome_close, this);
        builder.setTitle(R.string.welcome_title);
        final Bundle args = getArguments();
        final String message = args.getString(KEY_TEXT);
        // Non-blank text wins over a layout id. A blank or whitespace-only string falls through to
        // the layout branch, and reaches the exception if no layout id was given.
        if(message != null && message.trim().length() > 0) {
            builder.setMessage(message);
        } else if (args.containsKey(KEY_LAYOUT_ID)) {
            final int layoutId = args.getInt(KEY_LAYOUT_ID);
            // context is not restored when the fragment is recreated
            final Context inflaterContext = context != null ? context : getActivity();
            builder.setView(LayoutInflater.from(inflaterContext).inflate(layoutId, null));
        } else {
        	throw new IllegalStateException("Bundle has no text nor layoutId.");
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        final Context ctx;
        if(context != null) {
            // The application context is used so the preferences write does not depend on the
            // activity.
            ctx = context.getApplicationContext();
        } else {
            ctx = getActivity();
        }
        // Reached when the field was not restored and the fragment is no longer attached to an
        // activity.
        if(ctx == null) {
        	throw new IllegalStateException("Context 'ctx' is null!");
        }
        final SharedPreferences prefs = ctx.getSharedPreferences(WelcomeDialog.class.getName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Every dismissal, not only the close button, marks the welcome as seen.
        editor.putBoolean(ctx.getPackageName(), false);
        editor.apply();
        super.onDismiss(dialog);
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The close button only dismisses; the flag is saved in onDismiss.
		dialog.dismiss();
	}
}
