/*
 * Opens the dongle's AT port, claims interface 2 with its bulk endpoints and runs a
 * control-transfer setup, then exchanges one AT command at a time. Construction sets the shared
 * CloseOnce.sharedClosed flag and fails while that flag is already set. Every release path closes
 * the session's own CloseOnce. Any failure that leaves the reply stream uncertain clears inSync,
 * after which the session refuses all commands and must be replaced.
 */
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;

/** AT command session over interface MI_02 of the supported WiFi dongle (VID 0x1782, PID 0x000c). */
public final class UsbAtSession implements AutoCloseable {
    /**
     * inSync stays true only while every exchange has ended cleanly; closed makes close run once.
     */
    public final UsbDeviceConnection connection; public final UsbInterface controlInterface; public final UsbEndpoint readEndpoint; public final UsbEndpoint writeEndpoint; public final CloseOnce lock; public boolean inSync=true; public boolean closed;
    /**
     * Later bulk endpoints of interface 2 overwrite earlier ones, and the scan stops at the first
     * interface with that id. success turns true right after the claim, so failures before it
     * close the connection without releasing the interface, and failures after it release both. An
     * interrupted sleep restores the thread's interrupt flag before wrapping. Fields are assigned
     * only after setup finishes.
     */
    public UsbAtSession(UsbDevice device,UsbManager manager){if(device.getVendorId()!=0x1782||device.getProductId()!=0x000c)throw new IllegalArgumentException("Refusing to access another USB device");UsbInterface controlInterface=null;UsbEndpoint readEndpoint=null;UsbEndpoint writeEndpoint=null;for(int i=0;i<device.getInterfaceCount();i++){UsbInterface candidate=device.getInterface(i);if(candidate.getId()==2){controlInterface=candidate;for(int j=0;j<candidate.getEndpointCount();j++){UsbEndpoint endpoint=candidate.getEndpoint(j);if(endpoint.getType()==UsbConstants.USB_ENDPOINT_XFER_BULK){if(endpoint.getDirection()==UsbConstants.USB_DIR_IN)readEndpoint=endpoint;if(endpoint.getDirection()==UsbConstants.USB_DIR_OUT)writeEndpoint=endpoint;}}break;}}if(controlInterface==null||readEndpoint==null||writeEndpoint==null||readEndpoint.getAddress()!=0x81||writeEndpoint.getAddress()!=0x02){throw new IllegalStateException("MI_02 endpoints do not match the verified 0x81/0x02 contract");}if(!CloseOnce.sharedClosed.compareAndSet(false,true))throw new IllegalStateException("A previous AT operation is still finishing; retry shortly");lock=new CloseOnce();boolean success=false;UsbDeviceConnection opened=null;try{opened=manager.openDevice(device);if(opened==null)throw new IllegalStateException("Android did not open the USB device; grant permission again");if(!opened.claimInterface(controlInterface,true))throw new IllegalStateException("Cannot claim the MI_02 AT interface");success=true;control(opened,0x02,0x01,0,2);control(opened,0x02,0x01,0,0x81);control(opened,0x21,34,0,2);Thread.sleep(50);control(opened,0x21,34,0x0201,2);Thread.sleep(100);}catch(InterruptedException e){Thread.currentThread().interrupt();releaseResources(opened,controlInterface,success);throw new IllegalStateException("AT interface initialization interrupted",e);}catch(RuntimeException e){releaseResources(opened,controlInterface,success);throw e;}this.connection=opened;this.controlInterface=controlInterface;this.readEndpoint=readEndpoint;this.writeEndpoint=writeEndpoint;}
    /**
     * Returns null when no device matches and throws when more than one does.
     */
    public static UsbDevice findWifiDongle(UsbManager manager){UsbDevice found=null;for(UsbDevice device:manager.getDeviceList().values()){if(device.getVendorId()==0x1782&&device.getProductId()==0x000c){if(found!=null)throw new IllegalStateException("Multiple WiFi dongles of the same model detected; connect only one");found=device;}}return found;}
    /**
     * The pattern accepts only non-empty printable ASCII. Before writing, up to eight 25 ms reads
     * discard stale bytes, stopping at the first empty read; a short write of the command plus CR
     * breaks sync.
     */
    public final synchronized String sendCommand(String command) { if(!inSync) throw new IllegalStateException("AT session out of sync or closed; reconnect"); if(Thread.currentThread().isInterrupted()) { inSync=false; throw new IllegalStateException("AT request interrupted; reconnect"); } if(!command.matches("[ -~]+")||command.indexOf('\r')>=0||command.indexOf('\n')>=0)throw new IllegalArgumentException("AT command contains illegal characters"); byte[] drain=new byte[Math.max(64,readEndpoint.getMaxPacketSize())]; for(int i=0;i<8&&connection.bulkTransfer(readEndpoint,drain,drain.length,25)>0;i++); byte[] payload=(command+"\r").getBytes(StandardCharsets.US_ASCII); if(connection.bulkTransfer(writeEndpoint,payload,payload.length,2000)!=payload.length){inSync=false;throw new IllegalStateException("Failed to send AT command; reconnect");}
        // The buffer holds eight packets, clamped to 64 to 4096 bytes: a 64-byte packet gives 512
        // and a 512-byte packet gives 4096. Each read waits at most 250 ms or whatever is left of
        // the 5 s deadline, and empty reads loop again. Status 1 returns the collected bytes; any
        // other non-zero status throws but keeps inSync true.
        AtResponseParser2 response=new AtResponseParser2(); byte[] buffer=new byte[Math.max(64,Math.min(4096,readEndpoint.getMaxPacketSize()*8))]; long deadline=SystemClock.elapsedRealtime()+5000; while(SystemClock.elapsedRealtime()<deadline){ if(Thread.currentThread().isInterrupted()){inSync=false;throw new IllegalStateException("AT request interrupted; reconnect");} int timeout=(int)Math.min(250,deadline-SystemClock.elapsedRealtime()); if(timeout<=0) break; int count=connection.bulkTransfer(readEndpoint,buffer,buffer.length,timeout); if(count<=0) continue; try{response.feed(count,buffer);}catch(RuntimeException e){inSync=false;throw e;} int status=response.parser; /* 0: response still incomplete, 1: accepted, anything else: rejected */ if(status!=0){if(status!=1)throw new IllegalStateException(describeCommand(command)+" rejected by the device; reconnect and read again");return new String(response.rawBytes.toByteArray(),StandardCharsets.US_ASCII);} }
        // Reaching the deadline without a complete reply means unread data may still arrive, so
        // the session is marked out of sync.
        inSync=false; throw new IllegalStateException(describeCommand(command)+" response timed out; session stopped - reconnect and read the state again"); }
    /**
     * A zero-length control transfer returns 0 on success; any other result, including a negative
     * error, aborts setup.
     */
    public static void control(UsbDeviceConnection connection,int type,int request,int value,int index){if(connection.controlTransfer(type,request,value,index,null,0,5000)!=0)throw new IllegalStateException("SPRD AT port initialization failed");}
    /**
     * Exact matches for the two fixed probes, prefix matches for commands that carry arguments,
     * giving error messages a readable name.
     */
    public static String describeCommand(String command){if("AT".equals(command))return "AT basic probe";if("AT+CPIN?".equals(command))return "CPIN status check";if(command.startsWith("AT+CCHO="))return "CCHO logical channel open";if(command.startsWith("AT+CGLA="))return "CGLA/APDU exchange";if(command.startsWith("AT+CCHC="))return "CCHC logical channel close";return "AT command";}
    public final synchronized boolean isUsable(){return inSync&&!closed;}
    /**
     * Because it is synchronized, close waits for a running sendCommand; a second call returns at
     * once.
     */
    @Override public final synchronized void close(){if(closed)return;closed=true;inSync=false;releaseResources(connection,controlInterface,true);}
    /**
     * Nested finally blocks make the connection close and the CloseOnce close run even if
     * releasing the interface throws; with no connection only the lock is closed.
     */
    public final void releaseResources(UsbDeviceConnection connection,UsbInterface controlInterface,boolean interfaceClaimed){CloseOnce localLock=lock;if(connection!=null)try{if(interfaceClaimed)connection.releaseInterface(controlInterface);}finally{try{connection.close();}finally{localLock.close();}}else localLock.close();}
}
