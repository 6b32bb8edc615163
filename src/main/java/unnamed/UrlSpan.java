/*
 * A tappable link inside help text: a tap opens the https address in the browser. A phone with
 * no browser leaves the tap without effect.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class UrlSpan extends ClickableSpan {
    public final Context context;
    public final String url;

    public UrlSpan(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Keeps the color set by the surrounding span and underlines the label.
        paint.setUnderlineText(true);
    }
}
