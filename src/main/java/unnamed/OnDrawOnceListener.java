/*
 * Runs an action once, just before the view's next draw, then unregisters itself. attach registers
 * it as both a pre-draw listener and an attach-state listener. Detaching the view removes the
 * listener without ever running the action. The cached observer may be stale, so removal falls
 * back to the view's current observer when the cached one is no longer alive.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

public final class OnDrawOnceListener implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
    public final Runnable action;
    public final View view;
    public ViewTreeObserver observer;

    public OnDrawOnceListener(Runnable runnable, View view) {
        this.view = view;
        observer = view.getViewTreeObserver();
        action = runnable;
    }

    public static void attach(final Runnable runnable, View view) {
        OnDrawOnceListener listener = new OnDrawOnceListener(runnable, view);
        view.getViewTreeObserver().addOnPreDrawListener(listener);
        view.addOnAttachStateChangeListener(listener);
    }

    @Override
    public boolean onPreDraw() {
        // The listener is removed before the action runs, so the action fires once even if it
        // triggers another draw.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        } else {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        View view = this.view;
        view.removeOnAttachStateChangeListener(this);
        action.run();
        // Returning true lets the current frame draw as normal.
        return true;
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        } else {
            this.view.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        View view2 = this.view;
        view2.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // After reattachment, the cached observer is refreshed to the view's current one, so later
        // removals target the right observer.
        observer = view.getViewTreeObserver();
    }
}
