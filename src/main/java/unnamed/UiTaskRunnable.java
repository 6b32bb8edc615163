/*
 * Runnable that holds one payload; kind, from 0 to 10 or any other value, selects a small UI or
 * background task, and each branch casts the payload to the type it needs. Most branches forward
 * to a static helper on an activity. Kind 0 checks the shared verifier and posts the result to the
 * service's passport handler as an ActionRunnable3. Kind 10 is a blocking loop that fills audio
 * frames.
 */
package unnamed;

import android.app.Activity;
import android.media.AudioRecord;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Button;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.BleScanActivity;
import org.jm01.euicc.MainActivity;
import org.jm01.euicc.PassportActivity;
import org.jm01.euicc.QrScanActivity;
import org.json.JSONObject;

public final class UiTaskRunnable implements Runnable {
    public final int kind;
    public final Object payload;

    public UiTaskRunnable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * The JSON argument is ignored; only the listener is kept, for kind 8.
     */
    public UiTaskRunnable(ProfileActionListener listener, JSONObject ignored) {
        this.kind = 8;
        this.payload = listener;
    }

    public final void run() {
        switch (kind) {
            case 0: {
                TaskRunnable3 handle = (TaskRunnable3) payload;
                boolean callback = false;
                try {
                    CachedVerifier shared = CachedVerifier.shared;
                    // refresh is tried first, and isValid is checked only when refresh returns
                    // false. An exception from either call leaves callback false.
                    if (shared.refresh() || shared.isValid()) {
                        callback = true;
                    }
                } catch (Throwable error) {
                }
                ((BleCardService) handle.target).passportWatch.post(new ActionRunnable3(handle, callback, 2));
                break;
            }
            case 1:
                BleScanActivity.stopScanFor((BleScanActivity) payload);
                break;
            case 2:
                // getInsetsController exists from API 30 on, so older devices skip this branch.
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowInsetsController controller = ((Window) payload).getInsetsController();
                    if (controller != null) {
                        InsetsHelper.disableContrast(controller);
                    }
                }
                break;
            case 3:
                MainActivity.runRenderFeedbackSessions((Button) payload);
                break;
            case 4:
                MainActivity.runDisconnectBle((BleCardService) payload);
                break;
            case 5: {
                MainActivity activity = ((UsbPollTask) payload).activity;
                // The local card is read only when the activity is alive and no read is running,
                // and only if survey is empty or no reader snapshot exists yet.
                if (!activity.destroyed && !activity.reading && (activity.survey.isEmpty() || activity.readerSnapshot == null)) {
                    activity.requestLocalCardRead();
                }
                break;
            }
            case 6: {
                MainActivity activity = ((ViewRestoreAnimatorListener) payload).activity;
                // The scroll target is the list's bottom edge, clamped so it is never negative.
                activity.profileScroll.smoothScrollTo(0, Math.max(0, activity.list.getBottom()));
                break;
            }
            case 7: {
                Activity activity = (Activity) payload;
                try {
                    if (activity instanceof MainActivity) {
                        MainActivity main = (MainActivity) activity;
                        // Any failure while setting passkey feedback is swallowed, and a payload
                        // that is not a MainActivity does nothing.
                        main.setPasskeyFeedback(main.passkeyText("passkey.redirectingWeb"), 0xfff8fafc);
                    }
                } catch (Throwable throwable) {
                }
                break;
            }
            case 8: {
                ProfileActionListener listener = (ProfileActionListener) payload;
                listener.onDismiss();
                break;
            }
            case 9:
                PassportActivity.moveToBack((PassportActivity) payload);
                break;
            case 10: {
                VoiceCallAudio audio = (VoiceCallAudio) payload;
                // One buffer is reused for every frame, so each complete frame is cloned before it
                // is queued.
                byte[] frame = new byte[320];
                // fills 320-byte frames until recording stops, keeping at most 10 queued
                while (true) {
                    int read = 0;

                    while (read < 320) {
                        // The loop ends only by returning: on the stop flag, a missing recorder, a
                        // read exception or an interrupt.
                        if (!audio.running) return;
                        AudioRecord recorder = audio.recorder;
                        if (recorder == null) return;
                        int value;
                        try {
                            value = recorder.read(frame, read, 320 - read, AudioRecord.READ_BLOCKING);
                        } catch (RuntimeException error) {
                            return;
                        }
                        if (value > 0) {
                            read += value;
                        } else if (audio.running) {
                            try {
                                Thread.sleep(5L);
                            } catch (InterruptedException error) {
                                return;
                            }
                        } else {
                            return;
                        }
                    }

                    // Entries are polled from the head until fewer than 10 remain, so after the
                    // offer the queue holds at most 10 frames.
                    while (audio.frameQueue.size() >= 10) {
                        audio.frameQueue.poll();
                    }
                    audio.frameQueue.offer(frame.clone());
                }
            }
            // Kind 10 never falls through to here, because its loop exits only by returning.
            default:
                ((QrScanActivity) payload).showNonLpaHint();
                break;
        }
    }
}
