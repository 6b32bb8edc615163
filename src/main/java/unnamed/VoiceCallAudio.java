/*
 * Runs two-way 8 kHz mono 16-bit PCM audio for a call. The constructor puts the AudioManager in
 * communication mode, raises the voice-call volume, sets the speaker route, opens a recorder and a
 * streaming player, attaches effects and starts a maximum-priority thread running UiTaskRunnable (kind 10)
 * with this instance. readFrame takes frames from frameQueue, and writeFrame boosts, compresses
 * and plays incoming frames. Every frame is 320 bytes: 160 samples, or 20 ms. close runs at most
 * once, from any thread, and undoes the setup; the constructor calls it itself when any step
 * throws.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VoiceCallAudio implements AutoCloseable {
    /**
     * 16-bit mono at 8000 Hz is 16000 bytes per second, so a 320-byte frame is 20 ms.
     */
    private static final int RATE = 8000;
    private static final int FRAME_BYTES = 320;
    /**
     * Samples above this magnitude after gain are compressed. 20000 plus the 12767 headroom is
     * 32767, so the knee output approaches but never reaches Short.MAX_VALUE.
     */
    private static final int WRITE_SOFT_LIMIT_Q15 = 20000;
    private static final int WRITE_HEADROOM_Q15 = 12767;

    public final AudioManager audioManager;
    public final Thread audioThread;
    /**
     * Reused output buffer for every writeFrame call; writeFrame is synchronized, so two writers
     * cannot interleave their samples in it.
     */
    public final byte[] pcmBuffer = new byte[FRAME_BYTES];
    /**
     * Bounded to 50 frames, one second of audio at 20 ms per frame.
     */
    public final LinkedBlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<>(50);
    /**
     * Lets close run its teardown at most once, even when several threads call it.
     */
    public final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * close clears running and nulls recorder and player; volatile makes these writes visible to
     * readFrame and writeFrame on other threads.
     */
    public volatile boolean running = true;
    public volatile AudioRecord recorder;
    public volatile AudioTrack player;

    /**
     * Held so close can release them; each stays null when the effect is unavailable or its
     * creation failed.
     */
    public AcousticEchoCanceler echoCanceler;
    public NoiseSuppressor noiseSuppressor;
    public AutomaticGainControl gainControl;
    public LoudnessEnhancer loudnessEnhancer;

    public VoiceCallAudio(Context context, boolean speakerphoneOn) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A RuntimeException from anywhere in this block reaches the catch below, which releases
        // whatever was created and restores the audio mode.
        try {
            if (audioManager != null) {
                // Mode and mute failures are swallowed, so a device that rejects them still gets
                // audio.
                try {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setMicrophoneMute(false);
                } catch (final Exception ignored) {}
                try {
                    if (audioManager.isStreamMute(AudioManager.STREAM_VOICE_CALL)) {
                        audioManager.adjustStreamVolume(
                                AudioManager.STREAM_VOICE_CALL,
                                AudioManager.ADJUST_UNMUTE,
                                0);
                    }
                    final int maxVolume =
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    final int currentVolume =
                            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    // Raises the volume only when it is below 85% of max, to at least 90%. With
                    // max 7 the threshold is ceil(5.95) = 6: current 5 becomes ceil(6.3) = 7, and
                    // current 6 is left alone. A max of 0 skips the change.
                    if (maxVolume > 0 && currentVolume < (int) Math.ceil(maxVolume * 0.85f)) {
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_VOICE_CALL,
                                Math.min(maxVolume, Math.max(
                                        currentVolume,
                                        (int) Math.ceil(maxVolume * 0.90f))),
                                0);
                    }
                } catch (final Exception ignored) {}
                setSpeakerphoneRoute(speakerphoneOn);
            }

            // Record buffer is the larger of 10 frames (3200 bytes, 200 ms) and the platform
            // minimum.
            final int preferredRecordBuffer = Math.max(
                    FRAME_BYTES * 10,
                    AudioRecord.getMinBufferSize(
                            RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT));
            try {
                // VOICE_COMMUNICATION is tried first; a constructor exception is turned into null
                // so the MIC fallback below still runs.
                recorder = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        preferredRecordBuffer);
            } catch (final Exception ignored) {
                recorder = null;
            }
            if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                if (recorder != null) {
                    try {
                        recorder.release();
                    } catch (final Exception ignored) {}
                }
                // The fallback's own exception is not caught here; it goes to the outer catch. Its
                // state is checked further down, together with the player's.
                recorder = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        preferredRecordBuffer);
            }

            // Player buffer is the larger of 50 frames (16000 bytes, one second) and twice the
            // platform minimum.
            final int playerBuffer = Math.max(
                    FRAME_BYTES * 50,
                    AudioTrack.getMinBufferSize(
                            RATE,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT) * 2);
            player = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(playerBuffer)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            player.setVolume(1.0f);

            // Both objects must be initialized before effects are attached and streaming starts.
            // Throwing here runs close through the outer catch.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED
                    || player.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("audio initialization failed");
            }
            enableAudioEffects(recorder.getAudioSessionId(), player.getAudioSessionId());
            recorder.startRecording();
            player.play();
            // startRecording does not throw on every failure, so the recording state is checked
            // explicitly.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("microphone unavailable");
            }

            // The thread is created only after every check has passed, so a failed constructor
            // never leaves it running.
            audioThread = new Thread(new UiTaskRunnable(10, this), "simcat-phone-mic");
            audioThread.setPriority(Thread.MAX_PRIORITY);
            audioThread.start();
        } catch (final RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Always returns exactly 320 bytes. It returns zeros (silence) when closed, when no frame
     * arrives within 5 ms, when a queued frame has the wrong length, or on interrupt.
     */
    public final byte[] readFrame() {
        if (!running) {
            return new byte[FRAME_BYTES];
        }
        try {
            final byte[] frame = frameQueue.poll(5L, TimeUnit.MILLISECONDS);
            if (frame != null && frame.length == FRAME_BYTES) {
                return frame;
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
        }
        return new byte[FRAME_BYTES];
    }

    /**
     * A wrong length throws even after close; otherwise the frame is silently dropped when closed
     * or when the player is gone.
     */
    public final synchronized void writeFrame(byte[] frame) {
        if (frame.length != FRAME_BYTES) {
            throw new IllegalArgumentException("PCM frame length: " + frame.length);
        }
        final AudioTrack activePlayer = player;
        if (activePlayer == null || !running) {
            return;
        }

        // Apply 2.25x gain, compress beyond +/-20000 with a soft knee, then clamp to 16 bits.
        for (int offset = 0; offset < FRAME_BYTES; offset += 2) {
            // Little-endian decode: the low byte is masked, and the cast to short sign-extends.
            // For example, bytes 0x00, 0x80 give -32768.
            int sample = (short) ((frame[offset] & 0xFF) | (frame[offset + 1] << 8));
            // Times 9, then an arithmetic shift right by 2, is a 2.25x gain rounded toward
            // negative infinity. 10000 becomes 22500, and -1 becomes -9 >> 2 = -3.
            sample = (sample * 9) >> 2;
            if (sample > WRITE_SOFT_LIMIT_Q15) {
                // 22500 exceeds the limit by 2500 and becomes 20000 + 2500 * 12767 / 15267 =
                // 22090. The largest input, 73725, gives 30315, and the product stays within int
                // range.
                sample = WRITE_SOFT_LIMIT_Q15
                        + (((sample - WRITE_SOFT_LIMIT_Q15) * WRITE_HEADROOM_Q15)
                        / (sample - WRITE_SOFT_LIMIT_Q15 + WRITE_HEADROOM_Q15));
            } else if (sample < -WRITE_SOFT_LIMIT_Q15) {
                sample = -WRITE_SOFT_LIMIT_Q15
                        - (((-WRITE_SOFT_LIMIT_Q15 - sample) * WRITE_HEADROOM_Q15)
                        / (-WRITE_SOFT_LIMIT_Q15 - sample + WRITE_HEADROOM_Q15));
            }
            // With these constants the knee output stays inside plus or minus 32767, so this clamp
            // only takes effect if the constants change.
            if (sample > Short.MAX_VALUE) {
                sample = Short.MAX_VALUE;
            } else if (sample < Short.MIN_VALUE) {
                sample = Short.MIN_VALUE;
            }
            // Re-encoded little-endian into the shared buffer, low byte first.
            pcmBuffer[offset] = (byte) (sample & 0xFF);
            pcmBuffer[offset + 1] = (byte) ((sample >> 8) & 0xFF);
        }

        try {
            // Restarts the player when it is not playing, for example after it was stopped.
            if (activePlayer.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                activePlayer.play();
            }
        } catch (final IllegalStateException ignored) {}

        try {
            // In non-blocking mode, whatever does not fit in the track buffer is dropped instead
            // of stalling the caller. The written count is ignored, and errors from a released
            // track are swallowed.
            activePlayer.write(
                    pcmBuffer,
                    0,
                    pcmBuffer.length,
                    AudioTrack.WRITE_NON_BLOCKING);
        } catch (final IllegalStateException | IllegalArgumentException ignored) {}
    }

    /**
     * Each effect is created in its own try, so one failure does not stop the others. Echo
     * cancelling, noise suppression and gain control attach to the microphone session; loudness
     * enhancement attaches to the output session.
     */
    public final void enableAudioEffects(int microphoneSessionId, int outputSessionId) {
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(microphoneSessionId);
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                }
            }
        } catch (final Throwable ignored) {}
        try {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(microphoneSessionId);
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                }
            }
        } catch (final Throwable ignored) {}
        try {
            if (AutomaticGainControl.isAvailable()) {
                gainControl = AutomaticGainControl.create(microphoneSessionId);
                if (gainControl != null) {
                    gainControl.setEnabled(true);
                }
            }
        } catch (final Throwable ignored) {}
        try {
            loudnessEnhancer = new LoudnessEnhancer(outputSessionId);
            // LoudnessEnhancer takes its gain in millibels, so 550 is 5.5 dB.
            loudnessEnhancer.setTargetGain(550);
            loudnessEnhancer.setEnabled(true);
        } catch (final Throwable ignored) {
            loudnessEnhancer = null;
        }
    }

    /**
     * On API 31 and later, speaker on picks the first listed built-in speaker. It falls back to
     * setSpeakerphoneOn when no speaker is listed or setCommunicationDevice returns false. Speaker
     * off clears the device and the legacy flag. Older versions use only setSpeakerphoneOn. This
     * method holds the same lock as writeFrame, and all errors are swallowed.
     */
    public final void setSpeakerphoneRoute(boolean speakerphoneOn) {
        synchronized (this) {
        if (audioManager == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                boolean routed = false;
                if (speakerphoneOn) {
                    for (final AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            routed = audioManager.setCommunicationDevice(device);
                            break;
                        }
                    }
                    if (!routed) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                } else {
                    audioManager.clearCommunicationDevice();
                    audioManager.setSpeakerphoneOn(false);
                }
            } else {
                audioManager.setSpeakerphoneOn(speakerphoneOn);
            }
        } catch (final Throwable ignored) {}
        }
    }

    @Override
    public final void close() {
        // Every call after the first returns at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Cleared first, so readFrame and writeFrame stop touching the devices before they are
        // released.
        running = false;

        // Copied to locals and nulled, so other threads see null while the release below acts on
        // the captured objects.
        final AudioRecord activeRecorder = recorder;
        recorder = null;
        final AudioTrack activePlayer = player;
        player = null;

        if (activeRecorder != null) {
            try {
                if (activeRecorder.getState() == AudioRecord.STATE_INITIALIZED
                        && activeRecorder.getRecordingState()
                        == AudioRecord.RECORDSTATE_RECORDING) {
                    activeRecorder.stop();
                }
            } catch (final RuntimeException ignored) {}
        }
        // Skips the join when close runs on the audio thread, which would otherwise wait on
        // itself. The 500 ms cap keeps close from hanging.
        if (audioThread != null && Thread.currentThread() != audioThread) {
            audioThread.interrupt();
            try {
                audioThread.join(500L);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Effects are released before the recorder and player whose sessions they were created on.
        if (echoCanceler != null) {
            try {
                echoCanceler.release();
            } catch (final Throwable ignored) {}
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            try {
                noiseSuppressor.release();
            } catch (final Throwable ignored) {}
            noiseSuppressor = null;
        }
        if (gainControl != null) {
            try {
                gainControl.release();
            } catch (final Throwable ignored) {}
            gainControl = null;
        }
        if (loudnessEnhancer != null) {
            try {
                loudnessEnhancer.release();
            } catch (final Throwable ignored) {}
            loudnessEnhancer = null;
        }

        if (activeRecorder != null) {
            try {
                activeRecorder.release();
            } catch (final RuntimeException ignored) {}
        }
        if (activePlayer != null) {
            try {
                // stop is called only on an initialized track; release is attempted either way.
                if (activePlayer.getState() == AudioTrack.STATE_INITIALIZED) {
                    activePlayer.stop();
                }
            } catch (final RuntimeException ignored) {}
            try {
                activePlayer.release();
            } catch (final RuntimeException ignored) {}
        }

        // Drops frames still queued, so none is kept after close.
        frameQueue.clear();
        if (audioManager != null) {
            // Restores the route, the microphone and normal mode; this also runs after a partial
            // constructor failure.
            setSpeakerphoneRoute(false);
            try {
                audioManager.setMicrophoneMute(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } catch (final Exception ignored) {}
        }
    }
}
