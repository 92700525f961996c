/*
 * Checks each options-menu item of MainActivity through the PhoneTest harness. Selecting an item
 * calls onMenuItemSelected and drains the main looper. The test then reads the dialog, started
 * intent, toast, analytics log or ControllerState that results. Dialogs are taken as the latest
 * one Robolectric recorded, so each dialog check must come right after the action that opened it.
 * Several tests change the environment partway through, by making unresolved activity starts fail
 * or by installing a package, to reach an item's second branch.
 */
package org.ixsaro.countdowntimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.badlogic.gdx.ApplicationListener;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.ixsaro.jandroid.LibraryTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends PhoneTest {

    /**
     * The cast expects the latest dialog shown in the test to be an AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsShowTheCurrentValuesAndOkStoresTheNewTimeAndMode() {
        launch();
        // Starting the timer first lets the test show that OK puts it back to PREPARED with the
        // new time.
        tap();
        select(R.id.menuTimerSettings);
        final NumberPicker min = dialog().findViewById(R.id.minPicker);
        final NumberPicker sec = dialog().findViewById(R.id.secPicker);
        final CheckBox autoStart = dialog().findViewById(R.id.settings_autoStartCheckbox);
        // The pickers open on the default 60000 ms, split as 1 minute 0 seconds, and the minute
        // picker's maximum is 15.
        assertEquals(1, min.getValue());
        assertEquals(0, sec.getValue());
        assertEquals(15, min.getMaxValue());
        assertTrue(autoStart.isChecked());

        min.setValue(2);
        sec.setValue(5);
        autoStart.setChecked(false);
        // 2 minutes 5 seconds is 125000 ms, which OK must store as time in the cs preferences
        // along with autoStart false.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.PREPARED, cs().state);
        assertEquals("2:05", text());
        assertFalse(cs().autoStart);
        assertEquals(125_000, activity.getSharedPreferences("cs", 0).getLong("time", 0));
        assertFalse(activity.getSharedPreferences("cs", 0).getBoolean("autoStart", true));
    }

    @Test
    public void showTenthsFlipsTheCheckAndTheTextOnTheDisplaysNextFrame() throws ReflectiveOperationException {
        launch();
        final Set<String> drawingThreads = drawingThreads();
        // The check flips at once, but the text changes only when the display thread draws its
        // next frame, so the text is awaited rather than asserted directly.
        select(R.id.menuTimerShowTensOfASecond);
        assertTrue(menu.findItem(R.id.menuTimerShowTensOfASecond).isChecked());
        await(() -> "1:00.0".equals(text()));
        select(R.id.menuTimerShowTensOfASecond);
        assertFalse(menu.findItem(R.id.menuTimerShowTensOfASecond).isChecked());
        await(() -> "1:00".equals(text()));
        // The recorded render threads must not include the thread running the test, so the new
        // text comes from a display thread.
        assertFalse(drawingThreads.contains(Thread.currentThread().getName()));
    }

    /**
     * The names of the threads that draw the timer from now on.
     */
    private Set<String> drawingThreads() throws ReflectiveOperationException {
        // The proxy takes the place of MainApp's private renderer field, so it only sees frames
        // drawn after this call; every call, render included, is passed on to the real renderer.
        final Object renderer = get(MainApp.class, "renderer", activity.getMainApp());
        // A concurrent set, because the render thread adds names while the test thread reads them.
        final Set<String> threads = ConcurrentHashMap.newKeySet();
        field(MainApp.class, "renderer").set(activity.getMainApp(), Proxy.newProxyInstance(
                ApplicationListener.class.getClassLoader(), new Class<?>[]{ApplicationListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("render")) {
                        threads.add(Thread.currentThread().getName());
                    }
                    return method.invoke(renderer, args);
                }));
        return threads;
    }

    @Test
    public void playTickSoundFlipsTheCheckAndTheSetting() {
        launch();
        select(R.id.menuPlayTickSound);
        assertTrue(menu.findItem(R.id.menuPlayTickSound).isChecked());
        assertTrue(cs().isPlayTickSound());
        // Each select flips both the menu check and the ControllerState flag, so a second select
        // returns both to off.
        select(R.id.menuPlayTickSound);
        assertFalse(menu.findItem(R.id.menuPlayTickSound).isChecked());
        assertFalse(cs().isPlayTickSound());
    }

    @Test
    public void helpShowsTheHelpOfTheCurrentMode() {
        launch();
        // A fresh launch is in auto mode, so the first help dialog must carry the auto-mode title
        // and text.
        select(R.id.menuHelp);
        assertEquals(activity.getString(R.string.helpTitleAutoMode), shadowOf(dialog()).getTitle());
        assertEquals(activity.getString(R.string.helpMessageAutoMode),
                ((TextView) dialog().findViewById(R.id.helpText)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog().isShowing());

        // Setting autoStart directly, without the settings dialog, is enough for the next help to
        // choose the manual-mode title and text.
        cs().autoStart = false;
        select(R.id.menuHelp);
        assertEquals(activity.getString(R.string.helpTitleManualMode), shadowOf(dialog()).getTitle());
        assertEquals(activity.getString(R.string.helpMessageManualMode),
                ((TextView) dialog().findViewById(R.id.helpText)).getText().toString());
    }

    @Test
    public void suggestionMailsSupportOrToastsWithoutAMailApp() {
        launch();
        select(R.id.menuSuggestion);
        // The first select must start a SENDTO mail intent with the subject from resources.
        final Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@mail.example"), mail.getData());
        assertEquals(activity.getString(R.string.suggestion_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With checkActivities on, Robolectric fails any start that no installed activity
        // resolves, so the second select finds no mail app and must show the toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        select(R.id.menuSuggestion);
        assertEquals(activity.getString(R.string.suggestion_no_clients), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratePausesTheTimerAndOpensTheStoreElseItsWebPage() {
        launch();
        tap();
        await(() -> cs().state == State.RUNNING);
        // Rating must pause a running timer before sending the user to the store.
        select(R.id.menuAndroidPlay);
        assertEquals(State.PAUSED, cs().state);
        assertEquals(Uri.parse("market://details?id=org.ixsaro.countdowntimer"),
                shadowOf(activity).getNextStartedActivity().getData());

        // After withBrowserOnly the market: intent has no handler, so the item must fall back to
        // the store web page that the browser can open.
        final Uri webPage = LibraryTest.withBrowserOnly(activity);
        select(R.id.menuAndroidPlay);
        assertEquals(webPage, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void shareIsHiddenWithoutPlayServicesAndSendsTheInviteWithThem() {
        launch();
        // No Play services package is installed at launch, so the share item starts hidden.
        assertFalse(menu.findItem(R.id.menuShareWithFriends).isVisible());

        final PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        // The menu is rebuilt because the item's visibility is decided in onCreateOptionsMenu,
        // which ran before the package was installed.
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        final MenuItem share = menu.findItem(R.id.menuShareWithFriends);
        assertTrue(share.isVisible());
        ((RoboMenuItem) share).click();
        final ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Share Countdown Timer with friends", invite.intent.getStringExtra(Intent.EXTRA_TITLE));

        // Two invitation ids make share_count=2, and the second MainActivity log line names the
        // last id.
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_OK, new Intent()
                .putExtra("com.google.android.gms.appinvite.INVITATION_IDS", new String[]{"id1", "id2"}));
        assertTrue(analytics().contains("event app_share_with_friends_result_ok Bundle[{share_count=2}]"));
        assertEquals("onActivityResult: sent invitation id2", ShadowLog.getLogsForTag("MainActivity").get(1).msg);
        // A cancel with no data is logged with its result code, 0 for RESULT_CANCELED.
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_CANCELED, null);
        assertTrue(analytics().contains("event app_invite_result_cancel Bundle[{result_code=0}]"));
    }
}
