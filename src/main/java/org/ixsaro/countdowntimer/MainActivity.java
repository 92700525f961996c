/*
 * Sets up the single screen around AndroidStopWatchFragment and routes menu actions to it through
 * MainApp and the shared ControllerState. Lifecycle hooks measure session length for analytics,
 * and onStop persists the settings through the fragment's preferences. The back button either
 * leaves or offers the recommendation dialog, depending on run count and session length. The
 * options menu covers settings, display toggles, help, feedback mail, the store page and friend
 * invites, the last only when Google Play services is available; anything that reaches the
 * controller state needs the fragment's view created first.
 */
package org.ixsaro.countdowntimer;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.ixsaro.jandroid.RunCount;
import org.ixsaro.jandroid.dialogs.recommendation.Recommendator;

public class MainActivity extends FragmentActivity implements AndroidFragmentApplication.Callbacks {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final Uri INVITE_URI = Uri.parse("https://app-link.example/invite");
    /**
     * Request code that onActivityResult matches to recognize the result of the invite flow.
     */
    private static final int REQUEST_INVITE = 60457;

    private FirebaseAnalytics firebaseAnalytics;

    private int runCount;
    private long startTime;

    private AndroidStopWatchFragment androidStopWatchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The run count feeds both the analytics user property and the back-button rule.
        runCount = RunCount.getInstance(this).getRunCount();

        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        firebaseAnalytics.setUserProperty("run_count", Integer.toString(runCount));

        setContentView(R.layout.activity_main);

        androidStopWatchFragment = new AndroidStopWatchFragment();
        @SuppressWarnings("deprecation") final FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        // replace puts the timer fragment into frameId; the fragment builds MainApp later, in its
        // onCreateView.
        transaction.replace(R.id.frameId, androidStopWatchFragment);

        transaction.commit();

        final ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            final int actionBarColor = ContextCompat.getColor(this, R.color.main_green);
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on every start, so the pause and back-press durations cover only the current
        // visible session.
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Whole seconds since onStart, cast to int for the event; e.g. 125400 ms gives 125.
        final long time = (System.currentTimeMillis() - startTime) / 1_000;
        final Bundle bundle = new Bundle();
        bundle.putInt("time", (int) time);

        firebaseAnalytics.logEvent("app_closed", bundle);
    }

    @Override
    protected void onStop() {
        super.onStop();

        savePrefs();
    }

    @Override
    public void onBackPressed() {
        final long after = (System.currentTimeMillis() - startTime) / 1_000;
        final Bundle data = new Bundle();
        data.putLong("after_s", after);

        firebaseAnalytics.logEvent("onBackPressed", data);

        final Recommendator recommendator = new Recommendator(this, "support@mail.example");

        // && binds tighter than ||, so the activity closes directly for a new user (run count at
        // most 2) within 15 minutes, or once the recommendation was completed. Example: run count
        // 5 after 60 s, not completed, shows the dialog instead of closing.
        if (runCount <= 2 && after <= 15 * 60
                || recommendator.wasShownAndCompleted() // Don't show Recommendation dialog again.
                ) {
            super.onBackPressed();
        } else {
            firebaseAnalytics.logEvent("show_recommendation_dialog", null);
            recommendator.showDialog(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        // Check marks are taken from the live state so they match it after recreation; this needs
        // the fragment's MainApp to exist.
        final ControllerState cs = getControllerState();

        menu.findItem(R.id.menuPlayTickSound).setChecked(cs.isPlayTickSound());
        menu.findItem(R.id.menuTimerShowTensOfASecond).setChecked(cs.isShowTensOfSeconds());

        MenuItem shareWithFriendsMenuItem = menu.findItem(R.id.menuShareWithFriends);
        // The invite item shows only when Play services reports SUCCESS, since the invite intent
        // is built by that library.
        shareWithFriendsMenuItem.setVisible(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);

        shareWithFriendsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String title = getString(R.string.title_share_with_friends, getString(R.string.app_name));
                final Intent intent = new AppInviteInvitation.IntentBuilder(title)
                        .setMessage(getString(R.string.text_share_with_friends))
                        .setDeepLink(INVITE_URI)
                        .build();
                startActivityForResult(intent, REQUEST_INVITE);
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On OK the number of invitation ids is logged as share_count; any other result logs its
        // result code instead.
        if (requestCode == REQUEST_INVITE) {
            final Bundle bundle = new Bundle();
            if (resultCode == RESULT_OK) {
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);

                bundle.putInt("share_count", ids.length);
                FirebaseAnalytics.getInstance(this).logEvent("app_share_with_friends_result_ok", bundle);
                // Log the invitation IDs of all sent messages
                for (String id : ids) {
                    Log.d(TAG, "onActivityResult: sent invitation " + id);
                }
            } else {
                bundle.putInt("result_code", resultCode);
                FirebaseAnalytics.getInstance(this).logEvent("app_invite_result_cancel", bundle);
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {

        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (item.getItemId() == R.id.menuTimerSettings) {

            // Settings first forces the timer back to PREPARED, so a running count is dropped
            // before the dialog opens.
            androidStopWatchFragment.getMainApp().resetTimer();

            final SettingsDialog settingsDialog = new SettingsDialog();
            settingsDialog.show(getFragmentManager(), MainActivity.class.getSimpleName() + "-settings");

            return true;
        } else if (item.getItemId() == R.id.menuTimerShowTensOfASecond) {
            // Checkable menu items don't toggle themselves, so the new value is derived from the
            // old check mark and set by hand.
            boolean newValue = !item.isChecked();
            item.setChecked(newValue);
            getControllerState().setShowTensOfSeconds(newValue);
            // Repaint so the new format shows on the next frame, also while the timer is stopped.
            androidStopWatchFragment.getMainApp().repaint();

            final Bundle bundle = new Bundle();
            bundle.putInt("on_off", newValue ? 1 : 0);
            firebaseAnalytics.logEvent("show_tens_of_a_second_toggle", bundle);

            return true;
        } else if (item.getItemId() == R.id.menuPlayTickSound) {
            boolean newValue = !item.isChecked();
            item.setChecked(newValue);

            // No repaint is needed here: update reads the flag on each running frame.
            getControllerState().setPlayTickSound(newValue);

            final Bundle bundle = new Bundle();
            bundle.putInt("on_off", newValue ? 1 : 0);
            firebaseAnalytics.logEvent("play_tick_second_toggle", bundle);

            return true;
        } else if (item.getItemId() == R.id.menuHelp) {
            firebaseAnalytics.logEvent("show_help_dialog", null);

            new HelpDialog().show(getFragmentManager(), MainActivity.class.getSimpleName() + "-help");
            return true;
        } else if (item.getItemId() == R.id.menuSuggestion) {
            // ACTION_SENDTO with a mailto URI targets mail apps only; when none is installed, a
            // short toast explains it instead of the activity crashing.
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.suggestion_email_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            emailIntent.setData(Uri.parse("mailto:support@mail.example"));
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                // No activity available to open an email.
                final Toast toast = Toast.makeText(this,
                        getResources().getString(R.string.suggestion_no_clients),
                        Toast.LENGTH_SHORT);
                toast.show();
            }

            return true;
        } else if (item.getItemId() == R.id.menuAndroidPlay) {
            // A running timer is paused first; the store app's market URI is tried and, when no
            // app handles it, the web store page opens.
            androidStopWatchFragment.getMainApp().pauseTimerIfRunning();

            final String appPackageName = getPackageName();
            try {
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

            final Bundle bundle = new Bundle();
            bundle.putString("googlePlayLink", appPackageName);
            this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Reaches the state through the fragment's MainApp, so it throws if called before the fragment
     * has created its view.
     */
    public ControllerState getControllerState() {
        return androidStopWatchFragment.getMainApp().getControllerState();
    }

    @Override
    public void exit() {
    }

    /**
     * Delegates so that the fragment, which owns the preferences, does the writing.
     */
    public void savePrefs() {
        androidStopWatchFragment.savePrefs();
    }

    public MainApp getMainApp() {
        return androidStopWatchFragment.getMainApp();
    }
}
