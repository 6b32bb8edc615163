/*
 * Stand-in for the app's bundled native engine executable (libsimcat-engine.so). The real engine
 * is a native program started from the native library folder and spoken to over stdin/stdout;
 * this stand-in is its entry point on the JVM and picks a mode from the command line the way the
 * engine does: --selftest, --ethcpe-request (EthCpeMode), --lpa-qr-stream (QrMode), and no
 * argument for the IMS session (ImsMode). EngineInstaller puts it where the app looks for it.
 */
package stubs.engine;

import java.io.PrintStream;

public final class Engine {
    private Engine() {
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length == 0 ? "" : args[0];
        switch (mode) {
            case "--selftest": {
                PrintStream out = System.out;
                out.println("SIMCAT_ANDROID_ENGINE_SELFTEST 1");
                out.flush();
                System.exit(0);
                return;
            }
            case "--ethcpe-request":
                EthCpeMode.run(System.in, System.out);
                break;
            case "--lpa-qr-stream":
                QrMode.run(System.in, System.out);
                break;
            case "":
                ImsMode.run(System.in, System.out);
                break;
            default:
                System.err.println("unknown engine mode " + mode);
                System.exit(2);
                return;
        }
        System.out.flush();
        System.exit(0);
    }
}
