/*
 * Stand-in for Google's User Messaging Platform (consent service), which no registry here serves.
 * Its answers come from the device: where the locale's country is in the EEA, the UK or
 * Switzerland, consent is required until the consent form has been shown, and the privacy options
 * entry is required; elsewhere consent is not required. The state is kept in the app's
 * preferences, as the consent service keeps it on the device.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ConsentInformation {

    /**
     * In this stub ConsentStatus is an enum, whereas the real UMP getConsentStatus returns an int
     * taken from ConsentStatus constants.
     */
    public enum ConsentStatus { UNKNOWN, REQUIRED, NOT_REQUIRED, OBTAINED }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, REQUIRED, NOT_REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static final Set<String> REGULATED = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"));

    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).commit();
    }

    public boolean canRequestAds() {
        ConsentStatus status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return PrivacyOptionsRequirementStatus.valueOf(
                prefs.getString("privacy_options", PrivacyOptionsRequirementStatus.UNKNOWN.name()));
    }

    /**
     * params and onFailure go unused, and onSuccess runs before this method returns; the real UMP
     * answers asynchronously and calls onFailure when the update fails.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        String country = activity.getResources().getConfiguration().getLocales().get(0).getCountry();
        boolean regulated = REGULATED.contains(country);
        if (!regulated || getConsentStatus() != ConsentStatus.OBTAINED) {
            setConsentStatus(regulated ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED);
        }
        prefs.edit().putString("privacy_options", (regulated ? PrivacyOptionsRequirementStatus.REQUIRED
                : PrivacyOptionsRequirementStatus.NOT_REQUIRED).name()).commit();
        onSuccess.onConsentInfoUpdateSuccess();
    }
}
