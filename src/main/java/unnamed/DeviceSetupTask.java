/*
 * Captures every argument for starting a download and, when run, passes them unchanged to
 * MainActivity.runBeginDownload. This lets the call be posted to a thread or handler and executed
 * later.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import java.util.HashSet;
import java.util.Set;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.MainActivity;

public final class DeviceSetupTask implements Runnable {
    public final MainActivity activity;
    public final boolean flag;
    public final BleCardService service;
    public final LocaleStrings cardInfo;
    public final ActivationCode session;
    public final String aid;
    public final String name;
    public final long timeout;
    public final boolean enabled;
    public final ProfileInfo options;
    public final boolean verbose;
    public final UsbDevice device;
    /**
     * Declared as Set, but the constructor accepts only a HashSet, so the cast back in run always
     * succeeds.
     */
    public final Set devices;

    /**
     * The arguments are stored in the same order in which run hands them to runBeginDownload.
     */
    public DeviceSetupTask(MainActivity activity, boolean flag, BleCardService service, LocaleStrings cardInfo, ActivationCode session, String aid, String name, long timeout, boolean enabled, ProfileInfo options, boolean verbose, UsbDevice device, HashSet devices) {
        this.activity = activity;
        this.flag = flag;
        this.service = service;
        this.cardInfo = cardInfo;
        this.session = session;
        this.aid = aid;
        this.name = name;
        this.timeout = timeout;
        this.enabled = enabled;
        this.options = options;
        this.verbose = verbose;
        this.device = device;
        this.devices = devices;
    }

    public final void run() {
        boolean verbose = this.verbose;
        Set devices = this.devices;
        // Nothing is checked here; nulls and all other values go straight through to
        // runBeginDownload.
        MainActivity.runBeginDownload(this.activity, this.flag, this.service, this.cardInfo, this.session, this.aid, this.name, this.timeout, this.enabled, this.options, verbose, this.device, (HashSet) devices);
    }
}
