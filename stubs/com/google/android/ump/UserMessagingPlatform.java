/*
 * Stand-in for Google's User Messaging Platform: the consent and privacy options forms. Showing
 * a form obtains consent; nothing is drawn. Listeners are called at once.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        switch (information.getConsentStatus()) {
            case UNKNOWN:
                listener.onConsentFormDismissed(new FormError(1, "consent information was not requested"));
                return;
            case REQUIRED:
                // No form is drawn, unlike the real platform, where the user answers one: a
                // required consent turns obtained at once, and the listener runs before this
                // returns.
                information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
                break;
            default:
                break;
        }
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        if (information.getPrivacyOptionsRequirementStatus()
                != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(new FormError(2, "privacy options form is not required"));
            return;
        }
        information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        listener.onConsentFormDismissed(null);
    }
}
