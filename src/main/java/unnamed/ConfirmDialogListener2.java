/*
 * Handles the confirm button of a profile-download dialog. It reads a confirmation code, rejects
 * an empty code only when the activation options require one, and passes a ProfileDownloader built
 * from the captured values to onDone. onError receives the validation message and also becomes the
 * downloader's progress sink, and onSubmit becomes its result sink.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.function.Consumer;

import org.jm01.euicc.BleCardService;

public final class ConfirmDialogListener2 implements DialogInterface.OnClickListener {
    public final EditText input;
    public final String eid;
    public final ActivationCode options;
    public final Consumer onError;
    public final LocaleStrings strings;
    public final Consumer onDone;
    public final Consumer onSubmit;
    public final BleCardService cardService;
    public final String defaultText;

    public ConfirmDialogListener2(EditText input, String defaultText, ActivationCode options,
                                  ActionConsumer onError, LocaleStrings strings, ActionConsumer onDone,
                                  String eid, BleCardService cardService, ActionConsumer onSubmit) {
        this.input = input;
        this.defaultText = defaultText;
        this.options = options;
        this.onError = onError;
        this.strings = strings;
        this.onDone = onDone;
        this.eid = eid;
        this.cardService = cardService;
        this.onSubmit = onSubmit;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The typed code is trimmed. When the dialog has no input field, defaultText is used as
        // given.
        String confirmationCode = (input != null) ? input.getText().toString().trim() : defaultText;
        if (input != null) {
            // The field is cleared after reading, so the code does not stay in the widget.
            input.setText("");
        }
        // An empty code is allowed when no confirmation is required, and ProfileDownloader then
        // sends null instead of an empty string to the download call.
        if (options.confirmationRequired && confirmationCode.isEmpty()) {
            onError.accept(strings.getString2("write.errConfirmation"));
            return;
        }
        ProfileDownloader profileDownloader = new ProfileDownloader(strings, options, confirmationCode, eid, cardService,
                (ActionConsumer) onError, (ActionConsumer) onSubmit);
        // onDone receives the Runnable without it having been started, so when and on which thread
        // it runs is up to the consumer.
        onDone.accept(profileDownloader);
    }
}
