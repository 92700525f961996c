/*
 * Stand-in for Google Play services' app invites: builds the invite Intent for the Play services
 * app, carrying title, message and deep link, and reads the ids of the sent invitations from the
 * result Intent.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    private static final String ACTION_INVITE = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    private static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.INVITATION_IDS";

    public static String[] getInvitationIds(int resultCode, Intent data) {
        final String[] ids = resultCode == Activity.RESULT_OK && data != null
                ? data.getStringArrayExtra(EXTRA_INVITATION_IDS) : null;
        return ids != null ? ids : new String[0];
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(ACTION_INVITE).setPackage("com.google.android.gms");

        public IntentBuilder(CharSequence title) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra("com.google.android.gms.appinvite.DEEP_LINK", deepLink);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
