/*
 * Dialog click handler whose kind picks the action on target. It can pass the click to the time
 * zone handler, run a Runnable, dial a confirmed number or play a picked recording from the call
 * screen, or check the call screen's registration switch again.
 */
package unnamed;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.jm01.euicc.KeepAliveActivity;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any kind other than 0 to 5 sets the calling page toggle back to checked, whichever
        // button was pressed.
        switch (kind) {
            case 0:
                KeepAliveActivity.onTimeZoneChosen((KeepAliveActivity) target, dialog, which);
                return;
            case 1:
                ((Runnable) target).run();
                return;
            case 3: {
                // Confirmed dial from the call screen: extra is the number.
                CallScreen screen = (CallScreen) target;
                if (screen.cardService != null && screen.cardService.ims != null) {
                    screen.cardService.ims.command("call_dial", (String) extra);
                }
                screen.handler.post(new ActionTask(screen, 3));
                return;
            }
            case 4: {
                // A recording picked from the list is played; the player releases itself at the end.
                File file = ((File[]) extra)[which];
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(file.getAbsolutePath());
                    player.setOnCompletionListener(MediaPlayer::release);
                    player.prepare();
                    player.start();
                } catch (IOException | RuntimeException e) {
                    player.release();
                    Toast.makeText((CallScreen) target, file.getName() + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 5:
                // Download button of the update dialog: the download address opens in a browser.
                ((android.app.Activity) target).startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse(((UpdateInfo) extra).downloadUrl)));
                return;
            default:
                ((CallScreen) target).registerSwitch.setChecked(true);
        }
    }

    public final Object extra;

    public DialogClickListener3(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.extra = null;
    }

    public DialogClickListener3(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }
}
