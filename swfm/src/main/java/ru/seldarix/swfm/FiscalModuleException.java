/*
 * Unchecked exception that carries a FiscalModuleError resolved from a numeric code.
 */
package ru.seldarix.swfm;

public class FiscalModuleException extends RuntimeException {
    private FiscalModuleError error;

    FiscalModuleException(int code) {
        // For an unknown code, byCode throws IllegalArgumentException and this exception is never
        // built.
        error = FiscalModuleError.byCode(code);
    }

    FiscalModuleException(int code, String message) {
        super(message);
        error = FiscalModuleError.byCode(code);
    }

    public FiscalModuleError getError() {
        return error;
    }
}
