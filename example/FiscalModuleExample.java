/*
 * Drives the wrapper in the order setup, init, tax rates, start, then processes each command-line
 * argument as a hex document. It prints the counters, shift state, expiry, token and public key,
 * then stops the module and prints the state again.
 */
import com.alrodor.newcasficalcore.SoftwareFiscaleModuleWrapper;

/**
 * Runs each job of the wrapper once, processing every hex document given as an argument.
 */
public class FiscalModuleExample {

    public static void main(String[] args) {
        var module = new SoftwareFiscaleModuleWrapper();
        System.out.println("version: " + module.version());
        module.setup("ECR-1", "0x0102", "0304", "0506", "0708", "090A");
        module.init("localhost", "8080", "/auth", "KKT-1", false);
        module.setTaxRates(1, "0A14");
        module.start();
        System.out.println("running: " + module.isRunning() + ", ready: " + module.isReady());
        // With no arguments this loop does nothing, and the printouts below show the state of a
        // module that has processed no documents.
        for (String document : args) {
            System.out.println("document " + document + ": " + module.processDocument(document));
        }
        System.out.println("queue size: " + module.getQueueSize());
        System.out.println("counters: " + module.getCounters());
        System.out.println("shift opened: " + module.isShiftOpened());
        // getExpirationDate returns milliseconds, so it goes straight into Date; an unset expiry
        // of 0 prints as the epoch.
        System.out.println("expiration date: " + new java.util.Date(module.getExpirationDate()));
        System.out.println("token: " + module.makeToken());
        System.out.println("public key: " + module.getPublicKey());
        // Stopping drains the queue, so the size printed after it is 0.
        module.stop();
        System.out.println("stopped, running: " + module.isRunning() + ", queue size: " + module.getQueueSize());
    }
}
