/*
 * Creates and shows RecommendationDialog, passing it the feedback address and the registered
 * handlers. It also reads or clears the completion flag that the dialog stores in the preferences
 * file named after this class.
 */
package org.ixsaro.jandroid.dialogs.recommendation;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * @see RecommendationDialog
 */
public class Recommendator {
    private final Context context;
    private final String packageName;
    private final String feedbackEmail;

    /**
     * Never mutated in place: addEventHandler swaps in a new copy, so a dialog that already
     * received a list keeps the list it got.
     */
    private List<EventHandler> eventHandlers = Collections.emptyList();

    /**
     * @param feedbackEmail may be <code>NULL</code>
     */
    @Keep
    public Recommendator (@NonNull Context context, String feedbackEmail) {
        this.context = context;
        this.packageName = context.getPackageName();
        this.feedbackEmail = feedbackEmail;
    }

    @Keep
    public boolean wasShownAndCompleted () {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(Recommendator.class.getName(), Context.MODE_PRIVATE);
        // False until the dialog records a finishing answer, or after resetWasShown.
        return sharedPreferences.getBoolean(RecommendationDialog.SHARED_PREFERENCES_IS_SURVEY_DONE_KEY, false);
    }

    /**
     * Reset the completed state.
     */
    @Keep
    public void resetWasShown () {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(Recommendator.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Only the flag is cleared; the saved question remains, so the next dialog resumes at that
        // step.
        edit.putBoolean(RecommendationDialog.SHARED_PREFERENCES_IS_SURVEY_DONE_KEY, false);
        edit.apply();
    }

    /**
     * Shows "recommendation" dialog
     */
    @Keep
    public DialogFragment showDialog (Activity activity) {
        RecommendationDialog fragment = new RecommendationDialog();
        // An address of three or fewer characters counts as absent, so the dialog then offers no
        // feedback step after a negative first answer.
        String emailAddress = this.feedbackEmail == null || this.feedbackEmail.length() <= 3 ? null : this.feedbackEmail;

        Bundle bundle = new Bundle();
        if (emailAddress != null) bundle.putCharSequence("email", emailAddress);
        fragment.setArguments(bundle);
        fragment.setEventHandlers(this.eventHandlers);
        // The tag is the activity's simple name plus "-review", for example "MainActivity-review".
        fragment.show(activity.getFragmentManager(), activity.getClass().getSimpleName() + "-review");

        return fragment;
    }

    /**
     * Adds an {@link EventHandler} unless it is already added.
     */
    @Keep
    public synchronized void addEventHandler (EventHandler handler) {
        // contains uses equals, so an equal handler is not added twice.
        if (!eventHandlers.contains(handler)) {
            LinkedList<EventHandler> list = new LinkedList<>(this.eventHandlers);
            list.add(handler);
            eventHandlers = list;
        }
    }
}
