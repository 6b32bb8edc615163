/*
 * Runs one call-screen action against the host CallScreen, chosen by the code given at
 * construction. Call and SMS commands go through the host card service's ims object. Most command
 * paths then post a new ActionTask with code 3 to the host's handler, so refreshState runs as a
 * separate step afterwards. Actions that need ims do nothing when the service or ims is null,
 * except SMS, which shows a not-registered message.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.DialpadActivity;
import org.jm01.euicc.DocViewerActivity;

/**
 * Call, SMS and recording actions of the call screen, selected by action code.
 */
public final class ActionTask implements Runnable {

	public final int action;

	public final CallScreen host;

	public ActionTask(CallScreen host, int action) {
		this.action = action;
		this.host = host;
	}

	@Override
	public void run() {
		// Codes: 0 dial, 1 end call, 2 open dialpad, 3 refresh, 4 speaker, 5 scroll the SMS view
		// to the top, 6 list recordings, 7 answer, 8 decline, 9 call help, 10 send SMS, and any
		// other code SMS help.
		switch (action) {
			case 0: {
				host.dialNumber();
			}
			break;
			case 1: {
				BleCardService service = this.host.cardService;
				if (service != null && service.ims != null) {
					service.ims.command("call_end", "");
				}
				// The refresh is posted even when no command could be sent, so refreshState still
				// runs after the tap.
				this.host.handler.post(new ActionTask(this.host,3));
			}
			break;
			case 2: {
				Activity activity = host.activity;
				activity.startActivity(new Intent(activity, DialpadActivity.class));
			}
			break;
			case 3:this.host.refreshState();
			break;
			case 4: {
				BleCardService service = this.host.cardService;
				if (service != null && service.ims != null) {
					service.ims.toggleSpeakerphone();
					this.host.lastState = "";
					this.host.refreshState();
				}
			}
			break;
			case 5:this.host.smsScroll.smoothScrollTo(0, 0);
			break;
			case 6: {
				final CallScreen screen = this.host;
				BleCardService service = screen.cardService;
				if (service != null && service.ims != null) {
					final File dir = service.ims.recordingDirectory();
					File[] files = dir.listFiles(new WavFileFilter(1));
					// listFiles returns null when the directory is missing or unreadable, and that
					// case is shown like an empty folder, together with its path.
					if (files == null || files.length == 0) {
						new AlertDialog.Builder(screen).setTitle(screen.strings.get("rec.title")).setMessage(screen.strings.get("rec.empty") + "\n\n" + dir.getAbsolutePath()).setPositiveButton(screen.strings.get("common.close"), null).show();
					}
					else {
						Arrays.sort(files, new FileComparator(1));
						String[] labels = new String[files.length];
						// The fixed US locale keeps the digits and layout of the labels the same
						// on every device.
						DateFormat stamp = new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.US);
						for (int i = 0; i < files.length; i++) {
							File file = files[i];
							// Sizes round up to whole kilobytes: 0 bytes shows 0 KB, 1 byte shows
							// 1 KB, and 1025 bytes gives (1025 + 1023) / 1024 = 2 KB.
							long size_kb = (file.length() + 1023) / 1024;
							labels[i] = file.getName() + " (" + size_kb + " KB, " + stamp.format(new Date(file.lastModified())) + ")";
						}
						new AlertDialog.Builder(screen).setTitle(screen.strings.get("rec.title") + " (" + files.length + ")").setItems( labels,new DialogClickListener3(screen,files,4)).setPositiveButton(screen.strings.get( "common.close"), null).show();
					}
				}
			}
			break;
			case 7: {
				CallScreen screen = this.host;
				// Without the permissions, nothing is sent and no refresh is posted.
				if (screen.ensurePermissions()) {
					BleCardService crd = screen.cardService;
					if (crd != null && crd.ims != null) {
						crd.ims.command("call_answer", "");
					}
					screen.handler.post(new ActionTask(screen,3));
				}
			}
			break;
			case 8: {
				BleCardService service = this.host.cardService;
				if (service != null && service.ims != null) {
					service.ims.command("call_decline", "");
				}
				this.host.handler.post(new ActionTask(this.host,3));
			}
			break;
			case 9: {
				CallScreen screen = this.host;
				// With no callDocAnchor set, help opens at the calling topic.
				String topic = screen.callDocAnchor != null ? screen.callDocAnchor: "calling";
				DocViewerActivity.open(screen.activity, "calling", topic);
			}
			break;
			case 10: {
				BleCardService service = this.host.cardService;
				if (service == null || service.ims == null) {
					this.host.smsStatusView.setText(this.host.strings.get("sms.imsNotRegistered"));
				}
				else {
					int before;
					// Success is judged by whether the SMS log grew, not by the returned status
					// text, and each size is read under the log's lock; for example, 5 entries
					// before and 5 after latches a failure and keeps the body text.
					synchronized (service.ims.smsLog()) {
						before = service.ims.smsLog().entries.size();
					}
					String status = service.ims.sendSms(this.host.recipientField.getText().toString(), this.host.bodyField.getText().toString());
					this.host.smsStatusView.setText(status);
					int after;
					synchronized (service.ims.smsLog()) {
						after = service.ims.smsLog().entries.size();
					}
					if (after <= before) {
						this.host.smsFailureLatched = true;
					}
					else {
						this.host.bodyField.setText("");
						this.host.smsFailureLatched = false;
					}
					this.host.lastState = "";
					this.host.handler.post(new ActionTask( this.host,3));
				}
			}
			break;
			default: {
				DocViewerActivity.open(this.host.activity, "calling", "sms");
			}
			break;
		}
	}
}
