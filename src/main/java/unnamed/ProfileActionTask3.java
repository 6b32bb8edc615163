/*
 * Runs one of three actions on a BlePage for a given ProfileList, picked by mode. Mode 0 selects
 * the card unless the page is busy. Mode 1 opens a rename dialog filled with the card's saved
 * alias. Any other mode clears the primary and secondary text views and then selects the card,
 * again only when the page is not busy.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

public final class ProfileActionTask3 implements Runnable {
   public ProfileActionTask3(BlePage blePage, ProfileList profileList, int i) {
      this.mode = i;
      this.activity = blePage;
      this.profile = profileList;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            BlePage blePage2 = this.activity;
            // While the page is busy, the selection request is dropped rather than kept for later.
            if (!blePage2.busy) {
               blePage2.selectCard(this.profile);
            }
            break;
         case 1:
            BlePage blePage = this.activity;
            LocaleStrings strings = blePage.strings();
            EditText editText = new EditText(blePage);
            // The edit field starts with the current alias for this eid, and the eid itself is
            // shown as the dialog message.
            editText.setText(SimCatUtils.getCardAlias(blePage, this.profile.eid));
            editText.setHint(strings.getString2("profiles.cardNamePlaceholder"));
            editText.setSingleLine(true);
            editText.setTextColor(-460036);
            editText.setHintTextColor(-10193781);
            editText.setBackground(SimCatUtils.createFocusSelector(blePage));
            editText.setPadding(blePage.dp(14), blePage.dp(12), blePage.dp(14), blePage.dp(12));
            new AlertDialog.Builder(blePage)
               .setTitle(strings.getString2("profiles.renameCardTitle"))
               .setMessage(this.profile.eid)
               .setView(editText)
               .setNegativeButton(strings.getString2("common.cancel"), null)
               .setPositiveButton(strings.getString2("common.save"), new DialogClickListener4(blePage, this.profile, editText, 0))
               .show();
            break;
         default:
            BlePage blePage1 = this.activity;
            if (!blePage1.busy) {
               TextView primaryView = blePage1.primaryView;
               // Either view may be null, so each one is checked on its own before it is cleared.
               if (primaryView != null) {
                  primaryView.setText("");
               }

               TextView secondaryView = blePage1.secondaryView;
               if (secondaryView != null) {
                  secondaryView.setText("");
               }

               blePage1.selectCard(this.profile);
            }
      }
   }

   public final int mode;
   public final BlePage activity;
   public final ProfileList profile;
}
