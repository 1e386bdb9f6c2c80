/*
 * Outcomes passed to DocumentProcessCallback: success or one of four failure kinds.
 */
package ru.seldarix.swfm;

public enum DocumentProcessResult {
    SUCCESS,
    FISCAL_STORAGE_ERROR,
    NETWORK_ERROR,
    INVALID_RESPONSE_ERROR,
    VALIDATION_ERROR
}
