/*
 * Array adapter that aligns each row's text to the start of the view and sets a fixed text
 * direction. Rows that are not TextViews are returned unchanged.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class CenteredArrayAdapter extends ArrayAdapter {
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Uses the recycled view or inflates a new one, then adjusts it each time, so reused rows
        // also get the alignment.
        View view = super.getView(position, convertView, parent);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setGravity(Gravity.START);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            textView.setTextDirection(3);
        }
        return view;
    }

    public CenteredArrayAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
    }
}
