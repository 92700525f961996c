/*
 * Decides, after an app update, whether to show a "what's new" dialog listing changes from an XML
 * resource, and shows it at most once per instance. The constructor reads the version code saved
 * by an earlier instance and looks up the installed one. It then saves the installed one at once,
 * so only the first instance after an update sees the gap. shouldShow compares the two versions,
 * and getItems parses the resource once and caches the lines whose version key falls in the gap.
 * showIfShould posts a delayed task that checks again, builds the dialog from row layouts, shows
 * it and marks it read.
 */
package org.ixsaro.jandroid.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.XmlRes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ixsaro.jandroid.R;
import org.ixsaro.jandroid.utils.OptionalFirebaseAnalyticsSupport;
import org.xmlpull.v1.XmlPullParser;

/**
 * Shows dialog basing on what version are we as on resource file. Runs once.
 */
public class WhatsNew {
    private static final String TAG = "WhatsNew";

    private final Activity activity;
    private final int verLast;
    private final int resId;
    private final int verCurrent;
    private boolean showOnFirstRun;
    private boolean read;
    private String[] xmlData;

    @Keep
    public WhatsNew(Activity activity, int resId){
        this.activity = activity;
        final Context ctx = activity.getApplicationContext();
        this.resId = resId;
        final SharedPreferences prefs = ctx.getSharedPreferences(WhatsNew.class.getName(), Context.MODE_PRIVATE);
        final String name = ctx.getPackageName();
        // -1 means no version was ever saved, as on a fresh install.
        this.verLast = prefs.getInt(name, -1);
        // Stays -1 if there is no package manager or the package lookup fails.
        int versionCode = -1;
        final PackageManager mgr = ctx.getPackageManager();
        if (mgr != null) {
            try {
                PackageInfo packageInfo = mgr.getPackageInfo(name, 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG,"Cannot find package for name \"" + name+ "\"");
            }
        }
        this.verCurrent = versionCode;

        // Saved before anything is shown, so any later instance sees verLast equal to verCurrent.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, verCurrent);
        editor.apply();
    }

    @Keep
    public WhatsNew showOnFirstRun() {
        showOnFirstRun = true;
        return this;
    }

    @Keep
    public boolean shouldShow() {
        if(read) {
        	return false;
        }
        // With verLast -1 or 0, the dialog is considered only after showOnFirstRun. Example: with
        // verLast 3 and verCurrent 5, the items under keys 4 and 5 are shown, if there are any.
        if(verLast > 0 || showOnFirstRun) {
            if(verCurrent > verLast) {
            	final String[] items = getItems();
            	return items.length > 0;
            }
        }
        return false;
    }

    @Keep
    public boolean showIfShould() {
        return showIfShould(null);
    }

    @Keep
    public boolean showIfShould(@Nullable final AlertDialogBuilderCallback callback) {
        if(shouldShow()) {
            // The Handler binds to the calling thread's looper, so this must run on a thread with
            // a looper, normally the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again after the delay because another call may have shown the dialog
                    // and marked it read meanwhile. Returning true below only means the task was
                    // scheduled.
                    if (shouldShow()) {
                        // Without window focus when the task runs, nothing is shown and read stays
                        // false.
                        if (activity.hasWindowFocus()) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setPositiveButton(R.string.welcome_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                            });
                            ViewGroup container = (ViewGroup) View.inflate(activity, R.layout.whatsnew, null);
                            alertDialog.setView(container);
                            LinearLayout ll;
                            for (String s : getItems()) {
                                ll = (LinearLayout) View.inflate(activity, R.layout.whatsnew_row, null);
                                ((TextView) ll.findViewById(R.id.whatsnew_item_text)).setText(s);
                                container.addView(ll);
                            }

                            // Runs after the button, view and rows are set, so the callback can
                            // change them before create.
                            if (callback != null) {
                                callback.beforeBuild(alertDialog);
                            }
                            AlertDialog alert = alertDialog.create();
                            alert.show();
                            markAsRead();

                            OptionalFirebaseAnalyticsSupport.getInstance(activity).firebaseAnalyticsEvent("whats_new_shown", null);
                        }
                    }
                }
            }, 1000L);
            return true;
        } else {
            return false;
        }
    }

    private void markAsRead() {
        read = true;
    }

    /**
     * Synchronized and cached in xmlData. The first call parses the resource and filters by
     * version; later calls return the same array, even if it is empty.
     */
    private synchronized String[] getItems() {
        if (xmlData == null) {
            Map<Integer, List<String>> map = getHashMapResource(activity, resId);
            if(map == null) {
                throw new IllegalArgumentException("Cannot find resource for what's new map. ("+ resId +")");
            }
            List<String> result = new LinkedList<>();
            for (Map.Entry<Integer, List<String>> entry : map.entrySet()) {
                // Keeps keys with verLast < key <= verCurrent. With verLast -1, every key from 0
                // up to the current version is included, in document order.
                if(entry.getKey() > verLast && entry.getKey() <= verCurrent) {
                    Log.v(TAG,"Version: " + entry.getKey() + " value:" + entry.getValue());
                    result.addAll(entry.getValue());
                }
            }
            xmlData = result.toArray(new String[0]);
        }
        return xmlData;
    }

    @NonNull
    private static Map<Integer, List<String>> getHashMapResource(@NonNull Context context, @XmlRes int hashMapResId) {
        Map<Integer, List<String>> map = new LinkedHashMap<>();
        XmlResourceParser parser = context.getResources().getXml(hashMapResId);
        try {
            String key = null;
            int event = parser.getEventType();
            List<String> values = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("map")) {
                        // A map start tag discards anything collected before it.
                        map = new LinkedHashMap<>();
                    } else if (parser.getName().equals("entry")) {
                        values = new LinkedList<>();
                        key = parser.getAttributeValue(null, "key");
                        // An entry with no key attribute makes the method return null, which
                        // getItems turns into an IllegalArgumentException.
                        if (null == key) {
                            parser.close();
                            return null;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("entry")) {
                        // Entries without text are skipped. A later entry with the same key
                        // replaces an earlier one.
                        if(values != null && !values.isEmpty()) {
                            // A key that is not an integer throws NumberFormatException, which is
                            // caught below and yields an empty map.
                            map.put(Integer.parseInt(key), values);
                        }
                        key = null;
                        values = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if (key != null) {
                        values.add(parser.getText());
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG,"Error parsing resources",e);
            // Any parse or I/O error yields an empty map, so shouldShow returns false.
            return Collections.emptyMap();
        } finally {
            parser.close();
        }
        return map;
    }

    /**
     * Supports custom AlertDialogBuilder just before we build.
     */
    @Keep
    public interface AlertDialogBuilderCallback {
        /**
         * Receives the builder with the close button and filled view already set, just before
         * create is called.
         */
        void beforeBuild(AlertDialog.Builder alertDialogBuilder);
    }
}
