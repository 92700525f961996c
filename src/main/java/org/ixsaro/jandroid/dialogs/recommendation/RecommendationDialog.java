/*
 * Runs a short survey as a dialog: it first asks whether the user likes the app, then asks for a
 * store recommendation or offers email feedback. The current question is read from the preferences
 * file named after Recommendator when the dialog is created. Each answer writes the next question
 * and a completion flag back there, so an unfinished survey resumes at the saved step. onClick
 * picks the follow-up and reports the answer through event to the handlers and analytics. When
 * there is a follow-up, it builds and shows a new dialog that uses this same click listener.
 */
package org.ixsaro.jandroid.dialogs.recommendation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.Collection;

import org.ixsaro.jandroid.R;
import org.ixsaro.jandroid.utils.OptionalFirebaseAnalyticsSupport;

/**
 * For usually it is needed to try get user recommendation. It allow filtration only positive responses to "recommend" dialog,
 * also helps escalate to google play.
 *
 * @see Recommendator
 */
public class RecommendationDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String TAG = RecommendationDialog.class.getSimpleName();
    /**
     * Boolean key that Recommendator reads; it is set true by any FEEDBACK answer and by a
     * negative PLEASE_RECOMMEND answer.
     */
    static final String SHARED_PREFERENCES_IS_SURVEY_DONE_KEY = "review_done";

    /**
     * Question being shown; onCreateDialog overwrites it from preferences, and onClick advances it
     * before building a follow-up dialog.
     */
    private Question question = Question.DO_YOU_LIKE;
    /**
     * Feedback address from the fragment arguments, null when none was passed; without it, a
     * negative first answer leads to no follow-up.
     */
    private String email;
    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Set by Recommendator before the dialog is shown; if it is never set, event reports only to
     * analytics.
     */
    private Collection<EventHandler> eventHandlers;

    /**
     * Builds the dialog for the current question. Default yes/no buttons are set first;
     * DO_YOU_LIKE overrides both labels, PLEASE_RECOMMEND adds a neutral button, and FEEDBACK
     * keeps the defaults. Every button routes to onClick, which dispatches on the question field,
     * so that field must be set before this runs.
     */
    @Keep
    public AlertDialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.review_yes, this);
        builder.setNegativeButton(R.string.review_no, this); // later / no, but depended on question

        switch (this.question) {
            // button only in case of question
            case DO_YOU_LIKE:
                builder.setMessage(R.string.review_doYouLike);
                builder.setPositiveButton(R.string.review_likeYes, this);
                builder.setNegativeButton(R.string.review_likeNo, this);
                break;

            case PLEASE_RECOMMEND:
                builder.setMessage(R.string.review_pleaseRecommend);
                builder.setNeutralButton(R.string.review_notNow, this);
                break;

            case FEEDBACK:
                builder.setMessage(R.string.review_pleaseFeedback);
                break;
        }

        return builder.create();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // Uses the same file name as Recommendator, so the flag written by save is the one
        // wasShownAndCompleted reads.
        this.sharedPreferences = getActivity().getSharedPreferences(Recommendator.class.getName(), Context.MODE_PRIVATE);

        Bundle arguments = getArguments();
        email = arguments != null ? arguments.getString("email") : null;
        // On first run nothing is stored, so the survey starts at DO_YOU_LIKE.
        String question = this.sharedPreferences.getString("review_question", Question.DO_YOU_LIKE.name());
        // Kept for onClick, which needs it to start the email and store intents and to log
        // analytics.
        this.activity = getActivity();

        try {
            // A stored name that matches no constant throws IllegalArgumentException, and the
            // survey restarts at DO_YOU_LIKE.
            this.question = Question.valueOf(question);
        } catch (IllegalArgumentException e) {
            this.question = Question.DO_YOU_LIKE;
        }

        return buildDialog();
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        String subjectName, emailSubject;
        // Question for an immediate follow-up dialog; if it stays null, no new dialog opens.
        Question lastQuestion = null;

        switch (this.question) {
            case DO_YOU_LIKE:
                // Liking the app leads to the recommendation request; disliking it leads to
                // FEEDBACK only when an address exists.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    lastQuestion = Question.PLEASE_RECOMMEND;
                } else if (email != null) {
                    lastQuestion = Question.FEEDBACK;
                }

                event(this.question, which);
                // Passes false as the flag; with lastQuestion null only the flag is written, so
                // the stored question stays as it was.
                save(lastQuestion, false);
                break;


            case FEEDBACK:
                // Any FEEDBACK answer ends the survey; only a positive answer opens an email app.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ApplicationInfo applicationInfo = this.activity.getApplicationInfo();
                    int stringId = applicationInfo.labelRes;
                    // labelRes is 0 when the label is a literal string rather than a resource, or
                    // when the app declares none.
                    if (stringId == 0)
                        subjectName = applicationInfo.nonLocalizedLabel == null ? "" : applicationInfo.nonLocalizedLabel.toString();
                    else
                        subjectName = this.activity.getString(stringId);

                    // A missing or empty label falls back to the package name so the subject is never blank.
                    if (subjectName.length() == 0) {
                        subjectName = this.activity.getPackageName();
                    }

                    // The app name is inserted into the subject format string.
                    emailSubject = this.activity.getResources().getString(R.string.review_emailSubject, subjectName);

                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email
                    // addresses.
                    intent.setData(Uri.parse("mailto:" + this.email));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.activity.startActivity(intent);
                }

                event(this.question, which);
                save(null, true);
                break;

            case PLEASE_RECOMMEND:
                // A positive answer only opens the store page and writes nothing to preferences.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        // The market scheme opens a store app; if no app handles it,
                        // ActivityNotFoundException leads to the https page instead.
                        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.activity.getPackageName())));
                    }
                }

                // Not now keeps PLEASE_RECOMMEND stored with the flag false, so the next dialog
                // opens at this question.
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    save(this.question, false);
                }

                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Declining to recommend marks the survey done without storing a new question.
                    save(null, true);
                }

                event(this.question, which);
                break;
        }

        // The current dialog closes before any follow-up opens; for example, a positive
        // DO_YOU_LIKE answer closes it and then shows PLEASE_RECOMMEND.
        dialog.dismiss();

        if (lastQuestion != null) {
            this.question = lastQuestion;
            // This plain AlertDialog keeps this fragment as its click listener, so its answers
            // come back through onClick with the updated question.
            buildDialog().show();
        }
    }

    /**
     * Always writes the completion flag but writes the question only when it is non-null; apply
     * commits asynchronously.
     */
    private void save (Question lastQuestion, boolean isSurveyDone) {
        Log.d(TAG, "Save question:" + lastQuestion + " isDone:" + isSurveyDone);
        SharedPreferences.Editor edit = this.sharedPreferences.edit();
        edit.putBoolean(SHARED_PREFERENCES_IS_SURVEY_DONE_KEY, isSurveyDone);
        if (lastQuestion != null) {
            edit.putString("review_question", lastQuestion.name());
        }
        edit.apply();
    }

    /**
     * Maps the button constant to an Answer, or null for any other value, notifies each handler,
     * then logs analytics. For example, a positive PLEASE_RECOMMEND answer gives
     * question=PLEASE_RECOMMEND, answer=POSITIVE and
     * question_and_answer=PLEASE_RECOMMEND_POSITIVE; a null answer is logged as NONE.
     */
    private void event (@Nullable Question question, int answer) {
        EventHandler.Answer eventAnswer;
        switch (answer) {
            case DialogInterface.BUTTON_NEUTRAL:
                eventAnswer = EventHandler.Answer.NEUTRAL;
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                eventAnswer = EventHandler.Answer.NEGATIVE;
                break;

            case DialogInterface.BUTTON_POSITIVE:
                eventAnswer = EventHandler.Answer.POSITIVE;
                break;

            default:
                eventAnswer = null;
        }

        if (eventHandlers != null) {
            for (EventHandler eventsListener : eventHandlers)
                eventsListener.event(question, eventAnswer);
        }

        // analytics events
        OptionalFirebaseAnalyticsSupport optionalFirebaseSupport = OptionalFirebaseAnalyticsSupport.getInstance(this.activity);

        Bundle params = new Bundle();
        params.putString("question", question.name());
        params.putString("answer", eventAnswer == null ? "NONE" : eventAnswer.name());
        params.putString("question_and_answer", question.name() + "_" + (eventAnswer == null ? "NONE" : eventAnswer.name()));
        optionalFirebaseSupport.firebaseAnalyticsEvent("review_dialog_answer", params);

        // A second, separate event counts only positive answers to the recommendation request.
        if (answer == DialogInterface.BUTTON_POSITIVE && question == Question.PLEASE_RECOMMEND) {
            optionalFirebaseSupport.firebaseAnalyticsEvent("review_dialog_answer_recommendation", null);
        }
    }

    // internal
    void setEventHandlers (Collection<EventHandler> eventsListeners) {
        this.eventHandlers = eventsListeners;
    }

    /**
     * Constant names are stored in preferences, so renaming one makes saved values fall back to
     * DO_YOU_LIKE.
     */
    public enum Question {
        DO_YOU_LIKE, PLEASE_RECOMMEND, FEEDBACK
    }
}
