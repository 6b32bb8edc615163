/*
 * Hands the card service from a bound BleCardBinder to one of three screens and clears that
 * screen's service reference again when the binding drops. The mode field picks the screen in both
 * callbacks, so the mode given to the constructor must match the target's type.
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

/**
 * Connection to the card service; the mode selects which bound activity receives the service.
 */
public final class BoundServiceConnection implements ServiceConnection {
public final int mode;
public final ContextWrapper target;
/**
 * Mode 0 expects a BlePage, mode 1 a DialpadActivity, and any other value a
 * CallScreen; a wrong target type throws ClassCastException.
 */
@Override public final void onServiceConnected(ComponentName n,IBinder b){switch(mode){
// Copies the service, its active card and the card kind, shows the session name only for a
// connected card, and binds that card. Pending work then runs once, by priority: a waiting device
// is cleared before it is connected, else a ready refresh runs, else a registration task is
// dispatched; the flags of the lower-priority branches stay set.
case 0:{BlePage activity=(BlePage)target;activity.cardService=((BleCardBinder)b).service;activity.activeCard=activity.cardService.activeCard;activity.activeCardName=activity.cardService.activeCardKind;LocaleStrings s=activity.strings();activity.statusView.setText(activity.activeCard!=null&&activity.activeCard.isConnected()?s.getString2("profiles.session")+": "+activity.activeCardName:s.getString2("common.notConnected"));if(activity.activeCard!=null&&activity.activeCard.isConnected())activity.bindActiveCard(activity.activeCard,activity.activeCardName);BleDeviceHandle device=activity.pendingDevice;activity.pendingDevice=null;if(device!=null)activity.connectDevice(device);else if(activity.pendingReady){activity.pendingReady=false;activity.refreshState();}else if(activity.pendingRegistration){activity.pendingRegistration=false;activity.dispatch(new DispatchTask3(0,this));}return;}
case 1:{BleCardService service=((BleCardBinder)b).service;DialpadActivity activity=(DialpadActivity)target;activity.service=service;activity.main.post(activity.refresh);return;}
// On API 31 and later a GatewayLink card needs BLUETOOTH_CONNECT; without it the screen shows an
// unavailable status and asks for it with request code 101. Otherwise a missing or disconnected
// card starts a USB reader connection before the refresh task is posted.
default:{CallScreen activity=(CallScreen)target;activity.cardService=((BleCardBinder)b).service;if(activity.cardService.activeCard instanceof GatewayLink&&Build.VERSION.SDK_INT>=31&&activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){activity.statusTitle.setText(activity.strings.getString2("common.unavailable"));activity.statusDetail.setText(activity.strings.getString2("ble.unauthorized"));activity.requestPermissionsCompat(new String[]{Manifest.permission.BLUETOOTH_CONNECT},101);}else{if(activity.cardService.activeCard==null||!activity.cardService.activeCard.isConnected())activity.connectUsbReader(false);activity.handler.post(activity.refreshTask);}return;}}
}
/**
 * Only the BlePage also forgets its peer name.
 */
@Override public final void onServiceDisconnected(ComponentName n){if(mode==0){BlePage activity=(BlePage)target;activity.cardService=null;activity.peerName=null;}else if(mode==1)((DialpadActivity)target).service=null;else ((CallScreen)target).cardService=null;}
public BoundServiceConnection(ContextWrapper target,int mode){this.mode=mode;this.target=target;}
}
