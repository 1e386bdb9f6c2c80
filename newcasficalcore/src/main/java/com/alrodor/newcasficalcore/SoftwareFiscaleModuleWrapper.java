/*
 * Exposes a native fiscal module through a string-based API: hex strings from callers are decoded
 * into bytes before each native call, and byte results come back as uppercase hex strings. One
 * NativeFiscalModule is created per wrapper and kept for its lifetime, and every public method
 * delegates to it. During init the wrapper registers itself as the module's document-processing
 * callback.
 */
package com.alrodor.newcasficalcore;

import ru.seldarix.swfm.DocumentProcessCallback;
import ru.seldarix.swfm.DocumentProcessResult;
import ru.seldarix.swfm.FiscalModuleException;
import ru.seldarix.swfm.NativeFiscalModule;
import ru.seldarix.swfm.TaxType;

public class SoftwareFiscaleModuleWrapper implements DocumentProcessCallback {

    private final NativeFiscalModule module;

    public SoftwareFiscaleModuleWrapper() {
        this.module = new NativeFiscalModule();
    }

    /**
     * Reads only the first two characters, high nibble first; for example, "A7" gives (10 << 4) +
     * 7 = 167, which the cast stores as the byte -89.
     */
    private static byte hexToByte(String hexString) {
        int firstDigit = toDigit(hexString.charAt(0));
        int secondDigit = toDigit(hexString.charAt(1));
        return (byte) ((firstDigit << 4) + secondDigit);
    }

    private static int toDigit(char hexChar) {
        // Character.digit with radix 16 accepts both upper- and lowercase hex digits and returns
        // -1 for anything else.
        int digit = Character.digit(hexChar, 16);
        if (digit == -1) {
            throw new IllegalArgumentException(
                    "Invalid Hexadecimal Character: " + hexChar);
        }
        return digit;
    }

    private static byte[] decodeHexString(String hexString) {
        // Only a lowercase "0x" prefix is stripped. With "0X", the 'X' reaches toDigit and is
        // rejected.
        if (hexString.startsWith("0x")) {
            hexString = hexString.substring(2);
        }
        // Odd lengths are rejected up front, so each substring(i, i + 2) is a full pair; an empty
        // string yields an empty array.
        if (hexString.length() % 2 == 1) {
            throw new IllegalArgumentException(
                    "Invalid hexadecimal String supplied.");
        }

        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            bytes[i / 2] = hexToByte(hexString.substring(i, i + 2));
        }
        return bytes;
    }

    private static String byteArrayToHexString(byte[] payload) {
        // Null passes through as null rather than throwing.
        if (payload == null) {
            return null;
        }
        final StringBuilder stringBuilder = new StringBuilder(payload.length);
        // For a negative byte, %02X prints the unsigned value, so -89 becomes "A7" and every byte
        // yields exactly two characters.
        for (byte byteChar : payload)
            stringBuilder.append(String.format("%02X", byteChar));
        return stringBuilder.toString();
    }

    private byte[] toBytes(String data) {
        return decodeHexString(data);
    }

    private String fromBytes(byte[] data) {
        return byteArrayToHexString(data);
    }

    @Override
    public void handleProcessResult(DocumentProcessResult processResult, byte[] document, byte[] fiscalResponse) {
        // Callback results are ignored.
    }

    public String version() throws FiscalModuleException {
        return this.module.version();
    }

    public void setup(String ecrId, String dfm, String mfm, String afm, String mcmCert, String acmCert) throws FiscalModuleException {
        // All five hex arguments are decoded before module.setup runs, so one malformed value
        // throws IllegalArgumentException without calling the module.
        this.module.setup(
                ecrId,
                toBytes(dfm),
                toBytes(mfm),
                toBytes(afm),
                toBytes(mcmCert),
                toBytes(acmCert)
        );
    }

    public void init(
            String authHost,
            String authPort,
            String authPath,
            String kktId,
            boolean connectionByUrl
    ) throws FiscalModuleException {
        // Passing this makes handleProcessResult the callback the module receives.
        this.module.init(
                authHost,
                authPort,
                authPath,
                kktId,
                connectionByUrl,
                this
        );
    }

    public void setTaxRates(int taxType, String rates) throws FiscalModuleException {
        var taxRateType = TaxType.VAT;

        // Only 1 selects ST; any other value, including 0 or a negative number, keeps VAT.
        if (taxType == 1) {
            taxRateType = TaxType.ST;
        }

        this.module.setTaxRates(taxRateType, toBytes(rates));
    }

    public void start() throws FiscalModuleException {
        this.module.start();
    }

    public void stop() throws FiscalModuleException {
        this.module.stop();
    }

    public boolean isReady() {
        return this.module.isReady();
    }

    public boolean isRunning() {
        return this.module.isRunning();
    }

    public int getQueueSize() {
        return this.module.getQueueSize();
    }

    public String processDocument(String content) throws FiscalModuleException {
        // Malformed hex input fails during decoding, before the module sees the document.
        return fromBytes(this.module.processDocument(toBytes(content)));
    }

    public String getCounters() throws FiscalModuleException {
        return fromBytes(this.module.getCounters());
    }

    public boolean isShiftOpened() throws FiscalModuleException {
        return this.module.getState().isShiftOpened();
    }

    public long getExpirationDate() throws FiscalModuleException {
        var date = this.module.getState().getExpirationDate();

        // A missing expiration date is reported as 0; otherwise the result is the date's getTime()
        // value.
        if (date == null) {
            return 0;
        }

        return date.getTime();
    }

    public String makeToken() throws FiscalModuleException {
        return this.module.makeToken();
    }

    public String getPublicKey() throws FiscalModuleException {
        return byteArrayToHexString(this.module.getPublicKey());
    }
}
