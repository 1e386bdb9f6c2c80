package ru.seldarix.swfm;

/**
 * Основной интерфейс ВПТК, реализованный на языке Си. Это просто надстройка для вызова Си кода.
 */
public class NativeFiscalModule {

    static {
        // Runs once when the class is loaded; if libecr_swfm cannot be found, the first use of
        // this class fails with UnsatisfiedLinkError.
        System.loadLibrary("ecr_swfm");
    }

    /**
     * Get native library version.
     * @return current native library version
     * @throws FiscalModuleException
     */
    public native String version() throws FiscalModuleException;

    /**
     * Set fiscal module cryptography keys.
     * @param ecrId        identifier of current type of cash register
     * @param dfm          DFM key
     * @param mfm          MFM key
     * @param afm          AFM key
     * @param mcmCert      MCM certificate
     * @param acmCert      ACM certificate
     * @throws FiscalModuleException
     */
    public native void setup(String ecrId,
                             byte[] dfm, byte[] mfm, byte[] afm,
                             byte[] mcmCert, byte[] acmCert) throws FiscalModuleException;

    /**
     * Prepare fiscal module to work.
     * @param authHost        host of the authorization server
     * @param authPort        port of the authorization server
     * @param authPath        path to auth endpoint
     * @param kktId           identifier of the device
     * @param connectionByUrl connection mode flag
     * @param processCallback function that will be called with status of the document processing
     * @throws FiscalModuleException
     */
    public native void init(String authHost, String authPort, String authPath, String kktId, boolean connectionByUrl,
                            DocumentProcessCallback processCallback) throws FiscalModuleException;

    /**
     * Set sales tax rates data
     * @param taxType means what tax type the tax rates data is used for
     * @param taxRates tax rates data
     * @throws FiscalModuleException
     */
    public native void setTaxRates(TaxType taxType, byte[] taxRates) throws FiscalModuleException;

    /**
     * Starts fiscal module
     * @throws FiscalModuleException
     */
    public native void start() throws FiscalModuleException;

    /**
     * Stops fiscal module
     * @throws FiscalModuleException
     */
    public native void stop() throws FiscalModuleException;

    /**
     * @return true if fiscal module is ready, so the documents can be processed
     */
    public native boolean isReady();

    /**
     * @return true if fiscal module is running now
     */
    public native boolean isRunning();

    /**
     * @return count of queued fiscal documents
     */
    public native int getQueueSize();

    /**
     * Process new fiscal document.
     * @param document      binary document content
     * @return fiscal response data
     * @throws FiscalModuleException
     */
    public native byte[] processDocument(byte[] document) throws FiscalModuleException;

    /**
     * @return counters data
     * @throws FiscalModuleException
     */
    public native byte[] getCounters() throws FiscalModuleException;

    /**
     * @return state of the fiscal module
     * @throws FiscalModuleException
     */
    public native FiscalModuleState getState() throws FiscalModuleException;

    /**
     * Make device token for further requests.
     * @return device token
     * @throws FiscalModuleException
     */
    public native String makeToken() throws FiscalModuleException;

    /**
     * Sign request data.
     * @param requestData request data
     * @return signed request data
     * @throws FiscalModuleException
     */
    public native String signRequest(String requestData) throws FiscalModuleException;

    /**
     * Check response data signature.
     * @param responseData response data
     * @param serialNumber device serial number
     * @return verification status
     * @throws FiscalModuleException
     */
    public native boolean verifyResponse(String responseData, String serialNumber) throws FiscalModuleException;

    /**
     * @return public key of the fiscal module
     */
    public native byte[] getPublicKey() throws FiscalModuleException;
}
