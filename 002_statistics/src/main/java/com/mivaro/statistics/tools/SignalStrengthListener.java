/*
 * Chooses which reading to record. A reading that reports GSM always uses the GSM value. Otherwise
 * the owner's carrierType decides: 2 uses CDMA dBm, 3 uses EVDO dBm, and 1 or any other value uses
 * the GSM value.
 */
package com.mivaro.statistics.tools;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Keeps the latest signal reading, as text, in the shared static StatisticsManager.lastSignal.
 */
final class SignalStrengthListener extends PhoneStateListener {
    final StatisticsManager owner;

    SignalStrengthListener(final StatisticsManager manager) {
        super();
        this.owner = manager;
    }

    public final void onSignalStrengthsChanged(final SignalStrength signalStrength) {
        // isGsm() is checked before carrierType, so the carrier setting only matters for non-GSM
        // readings.
        if (signalStrength.isGsm()) {
            StatisticsManager.lastSignal = String.valueOf(signalStrength.getGsmSignalStrength());
        } else if (owner.carrierType == 1) {
            StatisticsManager.lastSignal = String.valueOf(signalStrength.getGsmSignalStrength());
        } else if (owner.carrierType == 2) {
            StatisticsManager.lastSignal = String.valueOf(signalStrength.getCdmaDbm());
        } else if (owner.carrierType == 3) {
            StatisticsManager.lastSignal = String.valueOf(signalStrength.getEvdoDbm());
        } else {
            StatisticsManager.lastSignal = String.valueOf(signalStrength.getGsmSignalStrength());
        }
    }
}
