/*
 * Runs one action of the call and SMS screen on a CallScreen owner, with the integer kind
 * choosing which. Call commands go through the bound service's ims object only when both the
 * service and ims are present. After a command, a kind-4 CallAction is posted to the owner's
 * handler, so the redraw happens as a separate step after this run returns. Listing recordings and
 * sending SMS read state from the service and report back through dialogs or the owner's text
 * fields.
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
 * Runnable for the call and SMS screen actions; {@code kind} selects the action.
 */
public final class CallAction implements Runnable {
	public final int kind;
	public final CallScreen owner;

	/**
	 * Kinds: 0 periodic update, 1 hang up, 2 open dialpad, 3 toggle speaker, 4 redraw, 5 scroll to
	 * top, 6 list recordings, 7 answer, 8 decline, 9 help page, 10 send SMS; any other value opens
	 * the "sms" document page.
	 */
	public CallAction(CallScreen owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (kind) {
		default: {
			DocViewerActivity.open(owner.activity, "calling", "sms");
			break;
		}
		case 0: {
			owner.refreshState();
			break;
		}
		case 1: {
			BleCardService ss = owner.cardService;
			if (ss != null && ss.ims != null)
				ss.ims.command("call_end", "");
			// The redraw is posted even when no service was bound and no command was sent.
			owner.handler.post(new CallAction(owner, 4));
			break;
		}
		case 2: {
			BaseActivityWrapper owner = this.owner;
			Activity activity = owner.activity;
			activity.startActivity(new Intent(activity, DialpadActivity.class));
			break;
		}
		case 3: {
			BleCardService ssc = owner.cardService;
			if (ssc != null && ssc.ims != null) {
				ssc.ims.toggleSpeakerphone();
				owner.lastState = "";
				owner.refreshState();
			}
			break;
		}
		case 4: {
			owner.refreshState();
			break;
		}
		case 5: {
			owner.smsScroll.smoothScrollTo(0, 0);
			break;
		}
		// Lists the call recordings; shows an empty notice when there are none.
		case 6: {
			BleCardService sss = owner.cardService;
			if (sss == null || sss.ims == null)
				break;
			File dir = sss.ims.recordingDirectory();
			// listFiles returns null when the directory cannot be listed, and that case gets the
			// same empty notice as a directory with no matches.
			File[] recs = dir.listFiles(new WavFileFilter(1));
			if (recs == null || recs.length == 0) {
				new AlertDialog.Builder(owner)
						.setTitle(owner.strings.get("rec.title"))
						.setMessage(owner.strings.get("rec.empty") + "\n\n" + dir.getAbsolutePath())
						.setPositiveButton(owner.strings.get("common.close"), null).show();
				break;
			}
			Arrays.sort(recs, new FileComparator(1));
			String[] lines = new String[recs.length];
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			for (int i = 0; i < recs.length; i++) {
				File f = recs[i];
				// Rounds up to whole kilobytes: 1 byte gives (1+1023)/1024 = 1, 2048 bytes gives
				// 2, and an empty file gives 0.
				long kb = (f.length() + 1023) / 1024;
				lines[i] = f.getName() + " (" + kb + " KB, " + df.format(new Date(f.lastModified()))
						+ ")";
			}
			StringBuilder title = new StringBuilder();
			// The count and a closing parenthesis are appended after the title and " (", so
			// three recordings end the title with "3)".
			title.append(owner.strings.get("rec.title")).append(" (");
			new AlertDialog.Builder(owner)
					.setTitle(title.append(recs.length).append(")").toString())
					.setItems(lines, new DialogClickListener3(owner, recs, 4))
					.setPositiveButton(owner.strings.get("common.close"), null).show();
			break;
		}
		case 7: {
			// When ensurePermissions is false, nothing is sent and no redraw is posted.
			if (owner.ensurePermissions()) {
				BleCardService ss = owner.cardService;
				if (ss != null && ss.ims != null)
					ss.ims.command("call_answer", "");
				owner.handler.post(new CallAction(owner, 4));
			}
			break;
		}
		case 8: {
			BleCardService ss = owner.cardService;
			if (ss != null && ss.ims != null)
				ss.ims.command("call_decline", "");
			owner.handler.post(new CallAction(owner, 4));
			break;
		}
		case 9: {
			String url = owner.callDocAnchor;
			DocViewerActivity.open(owner.activity, "calling", url == null ? "calling" : url);
			break;
		}
		case 10: {
			BleCardService ss = owner.cardService;
			if (ss == null || ss.ims == null) {
				owner.smsStatusView.setText(owner.strings.get("sms.imsNotRegistered"));
				break;
			}
			MessageLog log = ss.ims.smsLog();
			// Success is judged by comparing the log size before and after sendSms, and both reads
			// lock the log object; with 5 entries before and 6 after, the send counts as submitted
			// and the text box is cleared. If the count is unchanged, smsFailed is set and the
			// typed text is kept.
			int before;
			synchronized (log) {
				before = log.entries.size();
			}
			String result = owner.cardService.ims.sendSms(owner.recipientField.getText().toString(), owner.bodyField.getText().toString());
			owner.smsStatusView.setText(result);
			MessageLog logAfter = owner.cardService.ims.smsLog();
			int after;
			synchronized (logAfter) {
				after = logAfter.entries.size();
			}
			// A new log entry means the message was actually submitted.
			boolean submitted = after > before;
			if (submitted) {
				owner.bodyField.setText("");
				owner.smsFailureLatched = false;
			} else
				owner.smsFailureLatched = true;
			owner.lastState = "";
			owner.handler.post(new CallAction(owner, 4));
			break;
		}
		}
	}

}
