/*
 * Raises an incoming-call alert for the card service: a high-priority ongoing notification with
 * full-screen, answer and decline intents, plus looping vibration and a ringtone chosen from the
 * ringer state. showIncomingCall builds everything and close tears it all down. Because close runs
 * first on every new call, only one alert sounds at a time, and the fixed notification id 100 is
 * reused. The player, ringtone and vibrator fields hold whatever is currently sounding so close
 * can stop it. showIncomingCall and close are synchronized on this instance; vibrate and
 * playRingtone are not.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.DialpadActivity;
import org.jm01.euicc.NativeIMS;

public final class CallAlertNotifier implements AutoCloseable {
    public final BleCardService service;
    /**
     * Each PendingIntent takes the next value, so one alert uses three consecutive codes (1001,
     * 1002 and 1003 on the first call), and its content, answer and decline intents never share a
     * code.
     */
    public final AtomicInteger requestCodes = new AtomicInteger(1000);
    public MediaPlayer ringPlayer;
    public final NotificationManager notificationManager;
    public Vibrator vibrator;
    public Ringtone fallbackRingtone;

    public CallAlertNotifier(BleCardService service) {
        this.service = service;
        this.notificationManager = (NotificationManager)service.getSystemService("notification");
        // The channel is silent because this class plays the sound itself, which lets it loop and
        // follow the ringer mode; vibration stays enabled on the channel.
        NotificationChannel channel = new NotificationChannel("phone-calls", "Wi-Fi Calling", 4);
        channel.setSound(null, null);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(1);
        this.notificationManager.createNotificationChannel(channel);
    }

    public final synchronized void showIncomingCall(String callId, String peer) {
        // Stop any ringing/vibration still attached to a previous incoming call
        // before emitting the replacement alert.
        this.close();
        LocaleStrings strings = new LocaleStrings(this.service);
        String peerText = NativeIMS.formatPeer(peer, strings);
        // Without notification permission on API 33+, the notification is skipped, but vibration
        // and ringing below still run.
        if (Build.VERSION.SDK_INT < 33 || this.service.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            Intent alert = new Intent(this.service, DialpadActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The same PendingIntent serves as the content and full-screen intent, so both open
            // DialpadActivity.
            PendingIntent content = PendingIntent.getActivity(this.service, this.requestCodes.incrementAndGet(), alert, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title = strings.translate("calls.incoming") + " \u00b7 " + peerText;
            String message = strings.translate("calling.incomingCall");

            Notification.Builder builder = new Notification.Builder(this.service, "phone-calls")
                    .setSmallIcon(this.service.getResources().getIdentifier("ic_app", "drawable", this.service.getPackageName()))
                    .setSubText("SIMCAT VoWiFi").setContentTitle(title).setContentText(peerText)
                    .setStyle(new Notification.BigTextStyle().setBigContentTitle(title).bigText(peerText + "\n" + message))
                    .setCategory("call").setVisibility(1).setContentIntent(content)
                    .setFullScreenIntent(content, true).setOngoing(true).setOnlyAlertOnce(true)
                    .setPriority(2);

            String ansString = strings.translate("calls.answer");
            BleCardService answerContext = this.service;
            // Answer and decline are sent back to BleCardService as actions carrying call_id, so
            // the service receives the id of the call the button belongs to.
            Intent intent = new Intent(answerContext, BleCardService.class).setAction("phone-answer")
                            .putExtra("call_id", callId);
            builder.addAction(0, ansString, PendingIntent.getService(answerContext, this.requestCodes.incrementAndGet(), intent, 201326592));

            String rejString = strings.translate("calls.decline");
            BleCardService declineContext = this.service;
            Intent intent1 = new Intent(declineContext, BleCardService.class).setAction("phone-decline")
                    .putExtra("call_id", callId);
            builder.addAction(0, rejString, PendingIntent.getService(declineContext, this.requestCodes.incrementAndGet(), intent1, 201326592));

            // The notification is posted under the fixed id 100, the same id close cancels.
            this.notificationManager.notify(100, builder.build());
        }
        AudioManager audioManager = (AudioManager)this.service.getSystemService("audio");
        // A missing AudioManager counts as the mode the ring branch needs, so vibration still
        // runs; the ring branch also requires a manager, so it is skipped.
        int ringerMode = audioManager != null ? audioManager.getRingerMode() : 2;
        // Vibration runs in every ringer mode except 0; sound additionally requires mode 2 and an
        // unmuted ring stream with a volume above zero.
        if (ringerMode != 0) {
            vibrate();
        }
        if (audioManager != null && ringerMode == 2) {
            int streamType = 2;
            if (!audioManager.isStreamMute(streamType) && audioManager.getStreamVolume(streamType) > 0) {
                playRingtone();
            }
        }
    }

    public final void vibrate() {
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            Context context = this.service;

            // On API 31+ the default vibrator comes from VibratorManager; older releases use the
            // legacy vibrator service.
            Vibrator vibrator = null;
            if (sdkInt >= 31) {
                Object managerObj = context.getSystemService("vibrator_manager");
                VibratorManager vibratorManager = (VibratorManager) managerObj;
                if (vibratorManager != null) {
                    vibrator = vibratorManager.getDefaultVibrator();
                }
            } else {
                Object vibratorObj = context.getSystemService("vibrator");
                vibrator = (Vibrator) vibratorObj;
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                // Timings alternate off and on: a 0 ms wait, a 600 ms buzz and an 800 ms pause.
                // Repeat index 0 loops the whole pattern until cancel is called.
                long[] pattern = new long[]{0, 600, 800};
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
                vibrator.vibrate(effect, attrs);
                // The vibrator is stored only after vibrate succeeds, so close has something to
                // cancel; any failure is swallowed and leaves the field unchanged.
                this.vibrator = vibrator;
            }
        } catch (Throwable ignored) {
        }
    }

    public final void playRingtone() {
        Context context = this.service;

        // A resource id of 0 means there is no bundled tone, so control goes straight to the
        // system default ringtone.
        int resId = context.getResources().getIdentifier("apple_ringtone", "raw", context.getPackageName());
        if (resId != 0) {
            try {
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
                if (afd != null) {
                    try {
                        MediaPlayer mp = new MediaPlayer();
                        this.ringPlayer = mp;
                        mp.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        // Looping keeps the tone going until close stops and releases the player.
                        mp.setLooping(true);
                        mp.prepare();
                        mp.start();
                    } catch (Throwable t) {
                        try {
                            afd.close();
                        } catch (Throwable t2) {
                            t.addSuppressed(t2);
                        }
                        throw t;
                    }
                    afd.close();
                    // Returning here skips the fallback; an exception instead reaches the catch
                    // below, and the default ringtone is played.
                    return;
                }
                if (afd != null) {
                    afd.close();
                }
            } catch (Exception e) {
                // Releases any player still in the field before falling back.
                MediaPlayer player = this.ringPlayer;
                if (player != null) {
                    try {
                        player.release();
                    } catch (Exception e2) {
                    }
                    this.ringPlayer = null;
                }
            }
        }

        // This is reached when the bundled tone is missing, has no descriptor or failed to play;
        // if RingtoneManager returns null, nothing sounds.
        this.fallbackRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (this.fallbackRingtone != null) {
            this.fallbackRingtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            // Looping is requested only on API 28 and above, through
            // SecureElementHelper.enableLooping.
            if (Build.VERSION.SDK_INT >= 28) {
                SecureElementHelper.enableLooping(this.fallbackRingtone);
            }
            this.fallbackRingtone.play();
        }
    }

    @Override
    public final synchronized void close() {
        Vibrator vib = this.vibrator;
        if (vib != null) {
            try {
                vib.cancel();
            } catch (Throwable throwable) {
            }
            this.vibrator = null;
        }
        MediaPlayer player = this.ringPlayer;
        if (player != null) {
            try {
                // stop is called only while playing; release follows either way.
                if (player.isPlaying()) {
                    this.ringPlayer.stop();
                }
            }
            catch (RuntimeException playerInner) {
            }
            try {
                this.ringPlayer.release();
            }
            catch (RuntimeException playerInner) {}
            this.ringPlayer = null;
        }
        Ringtone ringtone = this.fallbackRingtone;
        if (ringtone != null) {
            try {
                ringtone.stop();
            }
            catch (RuntimeException ringtoneInner) {
            }
            this.fallbackRingtone = null;
        }
        this.notificationManager.cancel(100);
    }
}
