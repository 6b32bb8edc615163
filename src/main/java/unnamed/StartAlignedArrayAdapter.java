/*
 * ArrayAdapter whose getView post-processes the row view built by the base class, changing only
 * layout attributes on TextView rows.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

// Lays out each row's text from the start edge with left-to-right text direction.
public final class StartAlignedArrayAdapter extends ArrayAdapter {
    public StartAlignedArrayAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Rows that are not TextViews, such as layouts rooted in a container, are returned
        // untouched.
        if (view instanceof TextView) {
            TextView row = (TextView) view;
            // Set on every call, so a recycled convertView always ends up with the same alignment.
            row.setGravity(Gravity.START);
            row.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            // With LTR direction, view start is the left edge even under a right-to-left locale.
            row.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        return view;
    }
}
