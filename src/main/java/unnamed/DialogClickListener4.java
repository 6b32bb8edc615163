/*
 * One dialog-button listener serves two dialogs, chosen by kind. Kind 0 saves the text typed in
 * input as the alias for the payload ProfileList's eid and then tells the BlePage. Any other kind
 * hands the payload string, the input, the dialog and the clicked button to
 * MainActivity.onInputDialogClick.
 */
package unnamed;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.EditText;

import org.jm01.euicc.MainActivity;

public final class DialogClickListener4 implements DialogInterface.OnClickListener {
    public final int kind;
    public final ContextWrapper context;
    public final Object payload;
    public final EditText input;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                // context and payload must match the kind, or these casts throw
                // ClassCastException.
                BlePage blePage = (BlePage) this.context;
                blePage.getClass();
                ProfileList profileList = (ProfileList) this.payload;
                SimCatUtils.setCardAlias(blePage, profileList.eid, this.input.getText().toString());
                blePage.onAliasChanged(profileList);
                return;
            default:
                String str = (String) this.payload;
                EditText editText = this.input;
                MainActivity.onInputDialogClick((MainActivity) this.context, str, editText, dialogInterface, which);
                return;
        }
    }

    public DialogClickListener4(ContextWrapper contextWrapper, Object payload, EditText editText, int kind) {
        this.kind = kind;
        this.context = contextWrapper;
        this.payload = payload;
        this.input = editText;
    }
}
