/*
 * Callback that receives a document's processing outcome, its bytes and the fiscal response.
 */
package ru.seldarix.swfm;

public interface DocumentProcessCallback {
    void handleProcessResult(DocumentProcessResult processResult, byte[] document, byte[] fiscalResponse);
}
