/*
 * Runs one deferred action picked by kind, casting payload to the type that kind expects, so a
 * kind paired with the wrong payload type fails with ClassCastException. Kinds 0 to 4 are one-shot
 * UI or service callbacks. Any other kind runs a capture loop that fills a bounded queue with
 * 320-byte audio frames until capture stops or reading fails.
 */
package unnamed;

import android.app.Activity;
import android.media.AudioRecord;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.MainActivity;
import org.json.JSONObject;

public final class DispatchTask3 implements Runnable {
    public final int kind;
    public final Object payload;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                ((BlePage)((BoundServiceConnection)this.payload).target).refresh();
                return;
            }
            // Any error from the gate counts as false; the result is posted with the task to the
            // service's passportWatch, so the follow-up runs there rather than on this thread.
            case 1: {
                DelayedTask delayedTask = (DelayedTask)this.payload;
                boolean z = false;
                try {
                    PassportGate gate = PassportGate.DEFAULT;
                    if (gate.refresh() || gate.isValid()) {
                        z = true;
                    }
                } catch (Throwable ignored) {
                }
                ((BleCardService)delayedTask.target).passportWatch.post(new ServiceWatchdogTask(delayedTask, z));
                return;
            }
            case 2: {
                MainActivity mainActivity = ((MainActivityRef)this.payload).activity;
                boolean z3 = !mainActivity.destroyed;
                // Asks for a local card read only when the activity is alive and not already
                // reading, and either its survey is empty or it has no reader snapshot yet.
                if (z3 && !mainActivity.reading && (mainActivity.survey.isEmpty() || mainActivity.readerSnapshot == null)) {
                    mainActivity.requestLocalCardRead();
                }
                return;
            }
            case 3: {
                Activity activity = (Activity)this.payload;
                // Errors while setting the feedback text are swallowed, and a payload that is not
                // a MainActivity does nothing.
                try {
                    if (activity instanceof MainActivity) {
                        ((MainActivity)activity).setPasskeyFeedback(((MainActivity)activity).passkeyText("passkey.redirectingWeb"), 0xFFF8FAFC);
                    }
                }
                catch (Throwable unused) {
                }
                return;
            }
            case 4: {
                ((AuthCallback)this.payload).onFinished();
                return;
            }
            // Fills buffer until 320 bytes are read, adding partial reads at offset i, then queues
            // a copy. It returns when capture.running is false, the recorder is null, read throws
            // or the sleep is interrupted; a partly filled frame is then dropped.
            default: {
                VoiceCallAudio capture = (VoiceCallAudio)this.payload;
                byte[] buffer = new byte[320];
                while (true) {
                    int i = 0;
                    while (i < 320) {
                        if (!capture.running) return;
                        AudioRecord audioRecord = capture.recorder;
                        if (audioRecord == null) return;
                        int read;
                        try {
                            read = audioRecord.read(buffer, i, 320 - i, 0);
                        } catch (RuntimeException runtimeException) {
                            return;
                        }
                        // A zero or negative read is retried after 5 ms rather than ending the
                        // loop, unless capture has stopped.
                        if (read <= 0) {
                            if (!capture.running) return;
                            try {
                                Thread.sleep(5L);
                            } catch (InterruptedException interruptedException) {
                                return;
                            }
                            continue;
                        }
                        i = i + read;
                    }
                    // Keep at most the ten newest frames.
                    while (capture.frameQueue.size() >= 10) {
                        capture.frameQueue.poll();
                    }
                    // A copy is queued because buffer is reused for the next frame.
                    capture.frameQueue.offer((byte[])buffer.clone());
                }
            }
        }
    }

    public DispatchTask3(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Used for kind 4; the JSON result is not stored.
     */
    public DispatchTask3(AuthCallback cb, JSONObject result) {
        this.kind = 4;
        this.payload = cb;
    }
}
