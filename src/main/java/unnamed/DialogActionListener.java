/*
 * One click listener serves three dialogs, and the action code given at construction picks the
 * branch. The five generic fields are cast to different types in each branch, so the constructor
 * arguments must be in the order that branch expects. Action 0 checks a nickname and queues a
 * DispatchTask2 on a BlePage. Action 1 forwards to a preference-choice handler, and any other code
 * forwards to an edit-dialog confirm handler.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.jm01.euicc.MainActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object view;
    public final Object source;
    public final Object value;
    public final Object extra;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                BlePage session = (BlePage)owner;
                // Control characters are stripped before the length check, so the limit applies to
                // the stripped text.
                String nickname = SimCatUtils.stripControlChars(((EditText)view).getText().toString());
                // The limit counts UTF-8 bytes, not characters: 22 three-byte characters make 66
                // bytes and are rejected, while 64 ASCII letters pass.
                if (nickname.getBytes(StandardCharsets.UTF_8).length > 64) {
                    session.statusView.setText(((LocaleStrings)source).getString2("profiles.nicknameTooLong"));
                } else {
                    session.submit(new DispatchTask2(session, (ProfileList)value,
                            (ProfileEntry)extra, nickname, 0));
                }
                break;
            }
            case 1:
                MainActivity.onPreferenceChoice((String[])owner, (String[])view,
                        (SharedPreferences)source, (Button)value, (String[])extra, dialog, which);
                break;
            default:
                MainActivity.onEditDialogConfirm((MainActivity)owner, (EditText)view,
                        (LocaleStrings)source, (String)value, (String)extra, dialog, which);
                break;
        }
    }

    /**
     * The int comes last but selects the branch; the objects are stored by position as owner,
     * view, source, value and extra.
     */
    public DialogActionListener(Object object0, Object object1, Object object2, Object object3, Object object4, int n) {
        action = n;
        owner = object0;
        view = object1;
        source = object2;
        value = object3;
        extra = object4;
    }
}
