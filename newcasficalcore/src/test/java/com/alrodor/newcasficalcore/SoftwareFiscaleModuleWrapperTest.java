/*
 * Tests the wrapper in two ways. Some tests drive the real native module through setup, init,
 * setTaxRates and start. Others use reflection to put a RecordingModule into the wrapper's private
 * module field, so the hex, tax-type and timestamp conversions can be checked without the native
 * side.
 */
package com.alrodor.newcasficalcore;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;
import ru.seldarix.swfm.FiscalModuleError;
import ru.seldarix.swfm.FiscalModuleException;
import ru.seldarix.swfm.FiscalModuleState;
import ru.seldarix.swfm.NativeFiscalModule;
import ru.seldarix.swfm.TaxType;

class SoftwareFiscaleModuleWrapperTest {

    /**
     * Takes the place of the native module where a test looks at what the wrapper converts.
     */
    private static class RecordingModule extends NativeFiscalModule {
        TaxType taxType;
        /**
         * Seconds, 0 by default. getState below reports it as the third value, which is the only
         * one these tests read.
         */
        long expirationTimestamp;

        @Override
        public void setTaxRates(TaxType taxType, byte[] taxRates) {
            this.taxType = taxType;
        }

        @Override
        public byte[] processDocument(byte[] document) {
            // Echoing the bytes back means the wrapper's result is simply its own hex decoding
            // followed by encoding, so the round trip can be checked directly.
            return document;
        }

        @Override
        public FiscalModuleState getState() {
            return new FiscalModuleState(false, 0, expirationTimestamp);
        }
    }

    /** Sets the module up, inits it, sets rates and starts it, whatever state an earlier test left. */
    private static SoftwareFiscaleModuleWrapper started() {
        var wrapper = new SoftwareFiscaleModuleWrapper();
        wrapper.setup("ECR-1", "0102", "0304", "0506", "0708", "090A");
        wrapper.init("localhost", "8080", "/auth", "KKT-1", false);
        wrapper.setTaxRates(2, "0A14");
        wrapper.start();
        return wrapper;
    }

    /**
     * Nothing is set up on the injected module; only the conversions in the wrapper's own methods
     * are exercised. This breaks with NoSuchFieldException if the field is renamed.
     */
    private static SoftwareFiscaleModuleWrapper wrapping(RecordingModule module) throws Exception {
        var wrapper = new SoftwareFiscaleModuleWrapper();
        Field field = SoftwareFiscaleModuleWrapper.class.getDeclaredField("module");
        field.setAccessible(true);
        field.set(wrapper, module);
        return wrapper;
    }

    @Test
    void version() {
        assertFalse(new SoftwareFiscaleModuleWrapper().version().isEmpty());
    }

    @Test
    void setupRefusesAnEmptyKey() {
        var exception = assertThrows(FiscalModuleException.class,
                () -> new SoftwareFiscaleModuleWrapper().setup("ECR-1", "0102", "", "0506", "0708", "090A"));
        // An empty third key is refused with SECURED_STORAGE_ERROR rather than passed on.
        assertEquals(FiscalModuleError.SECURED_STORAGE_ERROR, exception.getError());
    }

    @Test
    void startAndStop() {
        var wrapper = started();
        assertTrue(wrapper.isRunning());
        assertTrue(wrapper.isReady());
        wrapper.stop();
        assertFalse(wrapper.isRunning());
        assertFalse(wrapper.isReady());
    }

    @Test
    void processDocumentQueuesItAndCountsIt() {
        var wrapper = started();
        // The expected size is taken relative to this reading, not a fixed number, so documents
        // queued in earlier tests do not matter.
        int queued = wrapper.getQueueSize();
        String response = wrapper.processDocument("0a0b");
        // Twenty-four upper-case hex digits are 12 bytes; the first 8 digits, that is 4 bytes,
        // must equal what getCounters reports.
        assertTrue(response.matches("[0-9A-F]{24}"), response);
        assertEquals(response.substring(0, 8), wrapper.getCounters());
        assertEquals(queued + 1, wrapper.getQueueSize());
        wrapper.stop();
        // Stop empties the queue.
        assertEquals(0, wrapper.getQueueSize());
    }

    @Test
    void stateAfterADocument() {
        var wrapper = started();
        wrapper.processDocument("01");
        assertTrue(wrapper.isShiftOpened());
        long inAYear = System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000;
        // The expected expiry is one year from now in milliseconds, and the 60_000 ms tolerance
        // allows for a minute of drift.
        assertEquals(inAYear, wrapper.getExpirationDate(), 60_000);
    }

    @Test
    void tokenAndPublicKey() {
        var wrapper = started();
        assertTrue(wrapper.makeToken().startsWith("KKT-1."));
        assertTrue(wrapper.getPublicKey().matches("[0-9A-F]{16}"));
    }

    @Test
    void documentsFailWhenTheModuleIsNotReady() {
        var wrapper = started();
        wrapper.stop();
        var exception = assertThrows(FiscalModuleException.class, () -> wrapper.processDocument("01"));
        // A stopped module rejects the document with INTERNAL_STATE_ERROR instead of queuing it.
        assertEquals(FiscalModuleError.INTERNAL_STATE_ERROR, exception.getError());
    }

    @Test
    void hexIsDecodedAndEncoded() throws Exception {
        var wrapper = wrapping(new RecordingModule());
        // The "0x" prefix is dropped and lower case is accepted; output comes back in upper case.
        // An empty string maps to an empty string. An odd digit count ("0A0") or a non-hex digit
        // ("0G") raises IllegalArgumentException.
        assertEquals("0AFF", wrapper.processDocument("0x0aff"));
        assertEquals("", wrapper.processDocument(""));
        assertThrows(IllegalArgumentException.class, () -> wrapper.processDocument("0A0"));
        assertThrows(IllegalArgumentException.class, () -> wrapper.processDocument("0G"));
    }

    @Test
    void taxTypeOneIsSalesTaxAndAnyOtherIsVat() throws Exception {
        var module = new RecordingModule();
        var wrapper = wrapping(module);
        // Code 1 maps to ST; 0, like any code other than 1, maps to VAT.
        wrapper.setTaxRates(1, "01");
        assertEquals(TaxType.ST, module.taxType);
        wrapper.setTaxRates(0, "01");
        assertEquals(TaxType.VAT, module.taxType);
    }

    @Test
    void expirationSecondsBecomeMillisecondsAndZeroWhenUnset() throws Exception {
        var module = new RecordingModule();
        var wrapper = wrapping(module);
        assertEquals(0, wrapper.getExpirationDate());
        module.expirationTimestamp = 1_700_000_000L;
        // 1_700_000_000 s × 1000 = 1_700_000_000_000 ms.
        assertEquals(1_700_000_000_000L, wrapper.getExpirationDate());
    }
}
