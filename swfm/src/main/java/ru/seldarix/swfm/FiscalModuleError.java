/*
 * Error kinds, each paired with a numeric code; byCode maps a code back to its constant by
 * scanning values() in order.
 */
package ru.seldarix.swfm;

public enum FiscalModuleError {
    SECURED_STORAGE_ERROR(1),
    DOCUMENT_PROCESS_ERROR(2),
    INTERNAL_STATE_ERROR(3),
    SYSTEM_ERROR(0xFE),
    UNKNOWN_ERROR(0xFF);

    public final int code;

    FiscalModuleError(int code) {
        this.code = code;
    }

    public static FiscalModuleError byCode(int code) {
        for (FiscalModuleError e : values()) {
            if (e.code == code)
                return e;
        }

        // Any code other than 1, 2, 3, 0xFE or 0xFF, such as 0 or 4, ends here.
        throw new IllegalArgumentException("Invalid error code: " + code);
    }
}
