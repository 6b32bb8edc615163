/*
 * Receives bind callbacks for one of three activity types, with kind choosing which. On connect,
 * the binder is cast to BleCardBinder and its BleCardService is stored on the activity; on
 * disconnect, it is cleared again. Each activity then starts its own follow-up: the call screen
 * checks Bluetooth permission and card state before posting a refresh, DialpadActivity posts its
 * refresh, and MainActivity resumes a BLE pick that was waiting for the service.
 */
package unnamed;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.DialpadActivity;
import org.jm01.euicc.MainActivity;

public final class CardServiceConnection implements ServiceConnection {
	public final int kind;
	public final ContextWrapper context;

	/**
	 * kind 0 means DialpadActivity, 1 means MainActivity, and any other value means
	 * CallScreen. The context must be that type, or the casts throw ClassCastException.
	 */
	public CardServiceConnection(ContextWrapper context, int kind) {
		this.kind = kind;
		this.context = context;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		switch (kind) {
		default: {
			CallScreen owner = (CallScreen) this.context;
			owner.cardService = ((BleCardBinder) binder).service;
			// On API 31 and later, a BLE card needs BLUETOOTH_CONNECT at runtime. Without it, the
			// status shows the unavailable text and the permission is requested instead of
			// refreshing.
			if (owner.cardService.activeCard instanceof GatewayLink && Build.VERSION.SDK_INT >= 31
					&& owner.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				owner.statusTitle.setText(owner.strings.get("common.unavailable"));
				owner.statusDetail.setText(owner.strings.get("ble.unauthorized"));
				owner.activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 101);
			} else {
				// When no card is connected, a USB reader connection is tried. The refresh is
				// posted either way.
				if (owner.cardService.activeCard == null || !owner.cardService.activeCard.isConnected())
					owner.connectUsbReader(false);
				owner.handler.post(owner.refreshTask);
			}
			break;
		}
		case 0: {
			BleCardService service = ((BleCardBinder) binder).service;
			DialpadActivity owner = (DialpadActivity) this.context;
			owner.service = service;
			owner.main.post(owner.refresh);
			break;
		}
		case 1: {
			MainActivity owner = (MainActivity) this.context;
			// Only this kind ignores a connection that arrives after destroy or carries a binder
			// of another type.
			if (owner.destroyed || !(binder instanceof BleCardBinder))
				break;
			owner.bleService = ((BleCardBinder) binder).service;
			// The pending pick is cleared before connecting, so it is used at most once.
			BleDeviceHandle pending = owner.pendingBlePick;
			owner.pendingBlePick = null;
			if (pending != null)
				owner.connectAndReadBle(pending);
			break;
		}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		switch (kind) {
		default: {
			((CallScreen) this.context).cardService = null;
			break;
		}
		case 0: {
			DialpadActivity owner = (DialpadActivity) this.context;
			owner.service = null;
			break;
		}
		case 1: {
			MainActivity owner = (MainActivity) this.context;
			owner.bleService = null;
			break;
		}
		}
	}
}
