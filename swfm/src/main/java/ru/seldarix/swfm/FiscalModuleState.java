/*
 * Snapshot of whether a shift is open, plus the shift-open and expiration times. The constructor
 * converts seconds-based timestamps to Date objects and stores no value for zero. toString renders
 * the state as multi-line text.
 */
package ru.seldarix.swfm;

import java.util.Date;

public class FiscalModuleState {

    private final boolean shiftOpened;
    private final Date openShiftDateTime;
    private final Date expirationDate;

    public FiscalModuleState(boolean shiftOpened, long openShiftTimestamp, long expirationTimestamp) {
        this.shiftOpened = shiftOpened;

        // Zero means no time and yields null; otherwise seconds become Date milliseconds, e.g.
        // 1700000000 becomes 1700000000000.
        if (openShiftTimestamp != 0) {
            this.openShiftDateTime = new Date(openShiftTimestamp * 1000);
        } else {
            this.openShiftDateTime = null;
        }

        if (expirationTimestamp != 0) {
            this.expirationDate = new Date(expirationTimestamp * 1000);
        } else {
            this.expirationDate = null;
        }
    }

    public boolean isShiftOpened() {
        return shiftOpened;
    }

    public Date getOpenShiftDateTime() {
        return openShiftDateTime;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public String toString() {
        // Dates that were null print as the literal text null.
        return "{\n  shiftOpened: " + shiftOpened + ",\n" +
                "  openShiftDateTime: " + ((openShiftDateTime == null) ? "null" : openShiftDateTime.toString()) + ",\n" +
                "  expirationDate: " + ((expirationDate == null) ? "null" : expirationDate.toString()) + "\n}";
    }
}
