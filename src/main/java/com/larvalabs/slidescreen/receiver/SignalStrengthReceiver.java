/*
 * Turns cellular signal reports into a bar level from 0 to 4 and a network name, and pushes both
 * to a StatusBar. getInstance picks one of two private listener subclasses from
 * Constants.SDK_VERSION. getListenConstant gives the PhoneStateListener flag that matches the
 * callback each subclass overrides. Each callback sets the level first, then reads the current
 * network type and sets a name from it.
 */
package com.larvalabs.slidescreen.receiver;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.ui.StatusBar;
import com.larvalabs.slidescreen.util.Util;

/**
 * Super class with two concrete implementations for pre and post SDK level 7 (Eclair) since the interface has changed for
 * signal strength receivers.
 */
public abstract class SignalStrengthReceiver extends PhoneStateListener {

    /**
     * Example: an SDK version of 4 gives the old listener; 7 or higher gives the new one.
     */
    public static SignalStrengthReceiver getInstance(StatusBar statusbar, Context context) {
        SignalStrengthReceiver returnVal;
        if (Constants.SDK_VERSION < 7) {
            Util.debug(Constants.TAG_BASE, "Using pre SDK 7 signal strength receiver.");
            returnVal = new OldPhoneStateListener(context, statusbar);
        } else {
            Util.debug(Constants.TAG_BASE, "Using post SDK 6, new signal strength receiver.");
            returnVal = new NewPhoneStateListener(context, statusbar);
        }
        return returnVal;
    }

    abstract public int getListenConstant();

    /**
     * Gets a full SignalStrength object, so it can handle both GSM and CDMA readings.
     */
    private static class NewPhoneStateListener extends SignalStrengthReceiver {

        private Context context;
        private StatusBar statusbar;

        private NewPhoneStateListener(Context context, StatusBar statusbar) {
            this.context = context;
            this.statusbar = statusbar;
        }

        public int getListenConstant() {
            return PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
        }

        public void onSignalStrengthsChanged(SignalStrength sstr) {
            int level;
            if (sstr.isGsm()) {
                int asu = sstr.getGsmSignalStrength();
                // The ASU value 99 means the signal is unknown, so it counts as no bars, as does
                // zero or below. Example: asu 10 is at least 8, giving 3 bars; asu 3 gives 1 bar.
                if (asu <= 0 || asu == 99) level = 0;
                else if (asu >= 16) level = 4;
                else if (asu >= 8) level = 3;
                else if (asu >= 4) level = 2;
                else level = 1;
            } else {
                // The dBm value is in dBm, and Ec/Io is reported in tenths of a dB, which is why
                // its thresholds run from -90 to -150.
                int cdmaDbm = sstr.getCdmaDbm();
                int cdmaEcio = sstr.getCdmaEcio();
                int levelDbm;
                int levelEcio;

                // Example: -80 dBm is below -75 but at least -85, so it gives 3.
                if (cdmaDbm >= -75) levelDbm = 4;
                else if (cdmaDbm >= -85) levelDbm = 3;
                else if (cdmaDbm >= -95) levelDbm = 2;
                else if (cdmaDbm >= -100) levelDbm = 1;
                else levelDbm = 0;

                // Example: an Ec/Io of -120 is below -110 but at least -130, so it gives 2.
                if (cdmaEcio >= -90) levelEcio = 4;
                else if (cdmaEcio >= -110) levelEcio = 3;
                else if (cdmaEcio >= -130) levelEcio = 2;
                else if (cdmaEcio >= -150) levelEcio = 1;
                else levelEcio = 0;

                // The weaker of the two readings wins. For example, dBm level 3 and Ec/Io level 2
                // show 2 bars.
                level = (levelDbm < levelEcio) ? levelDbm : levelEcio;
            }

            statusbar.setCellSignalStrength(level);
            // The system service is looked up again on each callback, so the context must stay
            // valid while the listener is registered.
            TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // This is the network type read when the strength changes, not at registration.
            // Unknown and unlisted types both show NETWORK_NAME_UNKNOWN.
            switch (phone.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_UNKNOWN);
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_GPRS);
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_EDGE);
                    break;
                // Every remaining listed type, from UMTS through CDMA, EVDO and HSPA, shows the 3G
                // name.
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                default:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_UNKNOWN);
            }
        }
    }

    /**
     * Gets only a single ASU number, so it has no CDMA branch and uses the same GSM thresholds as
     * the new listener.
     */
    private static class OldPhoneStateListener extends SignalStrengthReceiver {

        private Context context;
        private StatusBar statusbar;

        private OldPhoneStateListener(Context context, StatusBar statusbar) {
            this.context = context;
            this.statusbar = statusbar;
        }

        public int getListenConstant() {
            return PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
        }

        /**
         * Example: asu 16 or more gives the full 4 bars; asu 5 gives 2.
         */
        public void onSignalStrengthChanged(int asu) {
            int level;
            if (asu <= 0 || asu == 99) level = 0;
            else if (asu >= 16) level = 4;
            else if (asu >= 8) level = 3;
            else if (asu >= 4) level = 2;
            else level = 1;
            statusbar.setCellSignalStrength(level);
            TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The network name mapping is the same as in the new listener and is read at the time
            // of the callback.
            switch (phone.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_UNKNOWN);
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_GPRS);
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_EDGE);
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_3G);
                    break;
                default:
                    statusbar.setCellNetworkName(Constants.NETWORK_NAME_UNKNOWN);
            }
        }

    }
}
