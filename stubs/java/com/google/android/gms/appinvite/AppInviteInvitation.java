// Stand-in for App Invites (play-services-appinvite): com.google.android.gms.appinvite.AppInviteInvitation.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

/**
 * Invitations without the invite service: the built intent is a plain share of the message and
 * deep link (subject and HTML body for e-mail), and no invitation ids come back.
 */
public final class AppInviteInvitation {

    private AppInviteInvitation() {}

    /** The ids of the invitations sent, which the share does not report: always none. */
    public static String[] getInvitationIds(int resultCode, Intent result) {
        return new String[0];
    }

    public static final class IntentBuilder {
        private final CharSequence title;
        private CharSequence message;
        private Uri deepLink;
        private String emailHtmlContent;
        private String emailSubject;

        public IntentBuilder(CharSequence title) {
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        public IntentBuilder setEmailHtmlContent(String emailHtmlContent) {
            this.emailHtmlContent = emailHtmlContent;
            return this;
        }

        public IntentBuilder setEmailSubject(String emailSubject) {
            this.emailSubject = emailSubject;
            return this;
        }

        public Intent build() {
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, message + (deepLink == null ? "" : ": \n" + deepLink))
                    .putExtra(Intent.EXTRA_SUBJECT, emailSubject)
                    .putExtra(Intent.EXTRA_HTML_TEXT, emailHtmlContent);
            return Intent.createChooser(send, title);
        }
    }
}
