/*
 * Tests the jandroid helper library on a plain Robolectric Activity rather than MainActivity,
 * calling it as an app would. The @Before method clears the RunCount singleton and builds a fresh
 * activity, so calling start() again inside a test stands for a new launch. Dialog checks drain
 * the main looper, take the latest dialog, answer it by clicking a button and drain again, so the
 * answer's effects are complete before any assert. Stored preferences carry state between the
 * tests' own steps, which is how a new Recommendator or WhatsNew instance sees earlier answers.
 */
package org.ixsaro.jandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.ixsaro.jandroid.dialogs.WelcomeDialog;
import org.ixsaro.jandroid.dialogs.WhatsNew;
import org.ixsaro.jandroid.dialogs.recommendation.EventHandler;
import org.ixsaro.jandroid.dialogs.recommendation.Recommendator;
import org.ixsaro.jandroid.utils.LocalBinder;
import org.ixsaro.jandroid.utils.LocalServiceConnection;
import org.ixsaro.jandroid.utils.LocalServiceConnectionBuilder;
import org.ixsaro.jandroid.utils.OptionalFirebaseAnalyticsSupport;
import org.ixsaro.jandroid.utils.PermsHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Calls the library as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private ActivityController<Activity> launcher;
    private Activity activity;

    /**
     * The calling app's service.
     */
    public static class CounterService extends Service {
        /**
         * Counts how often bind listeners and operations have touched this instance; the service
         * test checks its running total.
         */
        int calls;

        @Override
        public IBinder onBind(Intent intent) {
            // Hands out a LocalBinder around this instance so the connection can reach the service
            // object itself.
            return new LocalBinder<>(this);
        }
    }

    @Before
    public void start() throws ReflectiveOperationException {
        // The same reset as PhoneTest.newProcess, done by hand because this class does not extend
        // it.
        final Field instance = RunCount.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        launcher = Robolectric.buildActivity(Activity.class).setup();
        activity = launcher.get();
    }

    private static AlertDialog dialog() {
        // Drains first so that a dialog which has been posted but not yet shown is included.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Message of the latest dialog, read through its shadow.
     */
    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * Leaves the phone with a browser for the app's store web page, and no store app.
     */
    public static Uri withBrowserOnly(Activity activity) {
        // Registers a browser for only this exact VIEW intent on the store web page and turns on
        // activity checking, so other views such as market: find no handler and fail to start;
        // MenuTest reuses it.
        final Uri webPage = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, webPage), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        return webPage;
    }

    private int xml(String name) {
        // Looks up an xml resource of the app by name; getIdentifier gives 0 when none exists.
        return activity.getResources().getIdentifier(name, "xml", activity.getPackageName());
    }

    @Test
    public void runCountCountsTheRunsOfThePackage() throws ReflectiveOperationException {
        // The first getInstance after a reset counts run 1; after start() clears it again, the
        // same calls report run 2, stored in the RunCount preferences under the package name.
        assertEquals(1, RunCount.getInstance(activity).getRunCount());
        assertTrue(RunCount.getInstance(activity).isFirstRun());
        start();
        assertEquals(2, RunCount.getInstance(activity).getRunCount());
        assertFalse(RunCount.getInstance(activity).isFirstRun());
        assertEquals(2, activity.getSharedPreferences("RunCount", 0).getInt(activity.getPackageName(), 0));
    }

    @Test
    public void likingLeadsToTheStoreAndNotNowAsksAgainUntilNo() {
        final Recommendator recommendator = new Recommendator(activity, "support@mail.example");
        final List<String> heard = new ArrayList<>();
        final EventHandler handler = (question, answer) -> heard.add(question + " " + answer);
        recommendator.addEventHandler(handler);
        // The same handler is added twice, yet the five answers below give exactly five heard
        // events, so a duplicate is heard only once.
        recommendator.addEventHandler(handler);
        recommendator.showDialog(activity);
        assertEquals(activity.getString(R.string.review_doYouLike), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.review_pleaseRecommend), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=org.ixsaro.countdowntimer"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("[DO_YOU_LIKE POSITIVE, PLEASE_RECOMMEND POSITIVE]", heard.toString());

        // Once "do you like" was answered yes, later dialogs open straight at the recommendation
        // question.
        recommendator.showDialog(activity);
        assertEquals(activity.getString(R.string.review_pleaseRecommend), message());
        // The neutral answer leaves the survey incomplete, so it will be asked again.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(recommendator.wasShownAndCompleted());
        recommendator.showDialog(activity);
        // Registered after the dialog shows but before the answer, so the yes falls back from the
        // store app to the web page.
        final Uri webPage = withBrowserOnly(activity);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(webPage, shadowOf(activity).getNextStartedActivity().getData());
        recommendator.showDialog(activity);
        assertEquals(activity.getString(R.string.review_pleaseRecommend), message());
        // The negative answer at this stage marks the survey done.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(recommendator.wasShownAndCompleted());
        assertEquals(5, heard.size());
        recommendator.resetWasShown();
        assertFalse(recommendator.wasShownAndCompleted());
    }

    @Test
    public void dislikingAsksForFeedbackOnlyWhenAnEmailWasGiven() {
        // "abc" is not an email address, so a no opens no new dialog and completes nothing.
        new Recommendator(activity, "abc").showDialog(activity);
        final AlertDialog doYouLike = dialog();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertSame(doYouLike, dialog());
        assertFalse(new Recommendator(activity, "abc").wasShownAndCompleted());

        new Recommendator(activity, "me@mail.example").showDialog(activity);
        // With an email address, a no leads to the feedback question, and yes starts a mail to
        // that address whose subject names the app's label.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.review_pleaseFeedback), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        final Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("mailto:me@mail.example"), mail.getData());
        assertEquals("Feedback on Countdown Timer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // A new Recommendator, even with a null address, reports completion because it reads the
        // stored state.
        assertTrue(new Recommendator(activity, null).wasShownAndCompleted());

        // An app that declares no label: the subject names the package.
        activity.getApplicationInfo().labelRes = 0;
        activity.getApplicationInfo().nonLocalizedLabel = null;
        final Recommendator recommendator = new Recommendator(activity, "me@mail.example");
        // Needed because the feedback above already marked the survey done in stored state.
        recommendator.resetWasShown();
        recommendator.showDialog(activity);
        answer(DialogInterface.BUTTON_NEGATIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Feedback on " + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void welcomeDialogShowsTextOrLayoutAndIsDueUntilDismissed() {
        // The welcome dialog is due until its positive button is pressed; each show call here
        // replaces the latest dialog.
        assertTrue(WelcomeDialog.shouldShowDialog(activity));
        WelcomeDialog.showMessageDialog(activity, "Hello");
        assertEquals("Hello", message());
        assertEquals(activity.getString(R.string.welcome_title), shadowOf(dialog()).getTitle());
        WelcomeDialog.showMessageDialog(activity, R.string.review_yes);
        assertEquals(activity.getString(R.string.review_yes), message());
        WelcomeDialog.showLayoutDialog(activity, R.layout.whatsnew_row);
        assertTrue(dialog().findViewById(R.id.whatsnew_item_text) instanceof TextView);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(WelcomeDialog.shouldShowDialog(activity));
    }

    @Test(expected = IllegalStateException.class)
    public void welcomeDialogWithBlankTextAndNoLayoutFails() {
        // A blank message with no layout must raise IllegalStateException; dialog() drains the
        // looper so the exception can surface in this test.
        WelcomeDialog.showMessageDialog(activity, " ");
        dialog();
    }

    @Test
    public void whatsNewShowsTheNewVersionsItemsOnceASecondLater() {
        // Last-seen version 1 is stored and the installed versionCode is 3, so newer entries are
        // due.
        activity.getSharedPreferences(WhatsNew.class.getName(), 0).edit().putInt(activity.getPackageName(), 1).commit();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 3;
        launcher.windowFocusChanged(true);
        final WhatsNew whatsNew = new WhatsNew(activity, xml("whatsnew_map"));
        assertTrue(whatsNew.showIfShould(builder -> builder.setTitle("New")));
        // No dialog after 900 ms but one after 1000 ms: the dialog is shown one second after
        // showIfShould.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(null, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final AlertDialog dialog = dialog();
        assertEquals("New", shadowOf(dialog).getTitle());
        // The item rows are the children of the item text's grandparent.
        final ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.whatsnew_item_text).getParent().getParent();
        final List<CharSequence> items = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            items.add(((TextView) rows.getChildAt(i).findViewById(R.id.whatsnew_item_text)).getText());
        }
        assertEquals("[Tenths of a second, Tick sound]", items.toString());
        // Neither a second call nor a new instance finds anything due, so showing it stored the
        // version as seen.
        assertFalse(whatsNew.showIfShould());
        assertFalse(new WhatsNew(activity, xml("whatsnew_map")).shouldShow());
    }

    @Test
    public void whatsNewShowsNothingOnAFreshInstallUnlessAskedTo() {
        final WhatsNew whatsNew = new WhatsNew(activity, xml("whatsnew_map"));
        // On a fresh install with no stored version nothing is due unless showOnFirstRun is asked
        // for.
        assertFalse(whatsNew.shouldShow());
        assertTrue(whatsNew.showOnFirstRun().shouldShow());
    }

    @Test(expected = IllegalArgumentException.class)
    public void whatsNewEntryWithoutKeyThrows() {
        // A map entry with no key must raise IllegalArgumentException when it is read.
        new WhatsNew(activity, xml("whatsnew_nokey")).showOnFirstRun().shouldShow();
    }

    @Test
    public void permsHelperRequestsOnlyTheDeniedPermissionsInOrder() {
        // CAMERA is granted, so the two missing permissions come back in the order they were asked
        // for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final String[] wanted = {Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION};
        final String[] denied = {Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION};
        assertArrayEquals(denied, PermsHelper.missingPermissionsOf(activity, wanted));
        assertArrayEquals(denied, PermsHelper.requestMissingPermissionsOf(activity, 7, wanted));
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(denied, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(denied);
        // With all three granted the result is empty and no request is made: the last request code
        // stays 7.
        assertEquals(0, PermsHelper.requestMissingPermissionsOf(activity, 8, wanted).length);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void localServiceConnectionRunsOperationsOnlyWhileBound() {
        final CounterService service = Robolectric.setupService(CounterService.class);
        final ComponentName name = new ComponentName(activity, CounterService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(name, service.onBind(null));
        final boolean[] disconnected = {false};
        final LocalServiceConnection<CounterService> connection =
                new LocalServiceConnectionBuilder<>(activity, CounterService.class)
                        .addOnBindListener(bound -> bound.calls++)
                        .addOnDisconnectListener(() -> disconnected[0] = true)
                        .buildAndBind();
        // Asked for before the service arrives: runs with it, after the listener.
        connection.bindIfNeeded(Context.BIND_AUTO_CREATE, bound -> bound.calls += 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, service.calls);
        assertSame(service, connection.getService());
        assertTrue(connection.doIfBound(bound -> bound.calls++));
        assertEquals(12, service.calls);

        connection.onServiceDisconnected(name);
        assertTrue(disconnected[0]);
        // After a disconnect the listener has fired and doIfBound runs nothing and returns false.
        assertFalse(connection.doIfBound(bound -> bound.calls++));
        connection.bindIfNeeded(Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        // Rebinding adds 11, the same amount as the first bind: 12 + 11 = 23.
        assertEquals(23, service.calls);
        connection.unbindIfBound();
        // A second unbind does nothing: only one connection is recorded as unbound.
        connection.unbindIfBound();
        assertFalse(connection.isBound());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void analyticsEventsReachFirebase() {
        final Bundle params = new Bundle();
        params.putString("answer", "POSITIVE");
        // The event must show up as one log line under the FirebaseAnalytics tag, in the format
        // the app tests match.
        OptionalFirebaseAnalyticsSupport.getInstance(activity).firebaseAnalyticsEvent("review_dialog_answer", params);
        assertEquals("event review_dialog_answer Bundle[{answer=POSITIVE}]",
                ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }
}
