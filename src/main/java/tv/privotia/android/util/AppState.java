/*
 * Holds app-wide flags and a registration status string in public static fields, shared by all
 * code in the process. The setters and getters only write and read these fields. Because the
 * fields are public, callers can also bypass them. Nothing guards access from more than one
 * thread. The booleans start false and the string starts null each time the process starts.
 */
package tv.privotia.android.util;

public class AppState {

    public static boolean comeingFromSettings;
    public static boolean batteryLowIsSet;
    public static boolean useWifiOnlyChanged;
    public static boolean newSlots;
    public static boolean newUserStatus;
    public static boolean pwSend;
    public static boolean batteryLevelIgnore;
    /**
     * Null until setRegStatus is first called.
     */
    public static String regStatus;

    public static boolean isBatteryLevelIgnore() {
        return batteryLevelIgnore;
    }

    /**
     * The getter and setter names differ from the field batteryLowIsSet, but both use that same
     * field.
     */
    public static boolean isBatteryLowStateSet() {
        return batteryLowIsSet;
    }

    public static boolean isComeingFromSettings() {
        return comeingFromSettings;
    }

    public static void setBatteryLevelIgnore(boolean batteryLevelIgnore) {
        AppState.batteryLevelIgnore = batteryLevelIgnore;
    }

    public static void setBatteryLowStateIsSet(boolean batteryLowIsSet) {
        AppState.batteryLowIsSet = batteryLowIsSet;
    }

    public static void setComeingFromSettings(boolean comeingFromSettings) {
        AppState.comeingFromSettings = comeingFromSettings;
    }

    /**
     * newSlots, newUserStatus, pwSend, regStatus and useWifiOnlyChanged have setters only, so they
     * are read through their public fields.
     */
    public static void setNewSlots(boolean newSlots) {
        AppState.newSlots = newSlots;
    }
    
    public static void setNewUserStatus(boolean newUserStatus) {
        AppState.newUserStatus = newUserStatus;
    }

    public static void setPwSend(boolean pwSend) {
        AppState.pwSend = pwSend;
    }

    public static void setRegStatus(String regStatus) {
        AppState.regStatus = regStatus;
    }
    
    public static void setUseWifiOnlyChanged(boolean useWifiOnlyChanged) {
        AppState.useWifiOnlyChanged = useWifiOnlyChanged;
    }
}
