/*
 * Tests the native binding directly. start() brings the module up with a callback that stores each
 * (result, document, response) call in results, so tests can check what the module reported for
 * queued documents.
 */
package ru.seldarix.swfm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class NativeFiscalModuleTest {

    private final NativeFiscalModule module = new NativeFiscalModule();
    private final List<Object[]> results = new ArrayList<>();

    /** Sets the module up, inits it with a recording callback and starts it, whatever state came before. */
    private void start() {
        module.stop();
        module.setup("ECR-1", new byte[] {1}, new byte[] {2}, new byte[] {3}, new byte[] {4}, new byte[] {5});
        module.init("localhost", "8080", "/auth", "KKT-1", false,
                (result, document, response) -> results.add(new Object[] {result, document, response}));
        module.setTaxRates(TaxType.VAT, new byte[] {10});
        module.start();
    }

    @Test
    void signedRequestVerifiesOnlyForItsDeviceAndData() {
        start();
        String signed = module.signRequest("{\"sum\":100}");
        assertTrue(module.verifyResponse(signed, "KKT-1"));
        // The signature is tied to both the device id and the payload, so a different id or the
        // altered sum must fail verification.
        assertFalse(module.verifyResponse(signed, "KKT-2"));
        assertFalse(module.verifyResponse(signed.replace("100", "900"), "KKT-1"));
    }

    @Test
    void stopHandsEachQueuedDocumentToTheCallback() {
        start();
        byte[] document = {1, 2, 3};
        byte[] response = module.processDocument(document);
        module.stop();
        // After stop there is exactly one record, for the single queued document: SUCCESS, the
        // same input bytes and the response processDocument returned.
        assertEquals(1, results.size());
        assertEquals(DocumentProcessResult.SUCCESS, results.get(0)[0]);
        assertArrayEquals(document, (byte[]) results.get(0)[1]);
        assertArrayEquals(response, (byte[]) results.get(0)[2]);
    }
}
