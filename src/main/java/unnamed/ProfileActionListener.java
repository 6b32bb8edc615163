/*
 * Callbacks for dismissal, plus renaming or deleting a profile by ICCID.
 */
package unnamed;

public interface ProfileActionListener {
    void onDismiss();

    void onRename(String iccid, String newName);

    void onDelete(String iccid);
}
