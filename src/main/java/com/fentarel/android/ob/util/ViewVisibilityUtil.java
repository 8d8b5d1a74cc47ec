/*
 * Shows or hides a view with a 333 ms alpha fade, posting every change to the view's UI thread.
 * Showing cancels any running animation, starts from alpha 0 and fades to 1. Hiding a visible view
 * fades it to 0, sets it GONE and puts alpha back to 1; a view that is not visible is set GONE
 * with no animation.
 */
package com.fentarel.android.ob.util;

import android.view.View;

/**
 * Helper for setting the visibility of a view with an animated
 * alpha transition.
 */
public class ViewVisibilityUtil {

    /**
     * Hidden views end up GONE, never INVISIBLE.
     */
    public static void setVisibleAnimated(final View view, boolean visible) {

        applyVisibility(view, visible, View.GONE);

    }

    /**
     * A null view is ignored; gone is the visibility applied when hiding.
     */
    private static void applyVisibility(final View view, boolean visible, final int gone) {
        if (view == null) {
            return;
        }

        if (visible) {
                // Posted so the change runs on the view's UI thread, whichever thread calls this,
                // and after any hide request posted before it.
                view.post
                        (
                        new Runnable() {
                            @Override
                            public void run() {
                                // Cancels a pending fade-out; a cancelled animation never runs
                                // its end action.
                                view.animate().cancel();
                                // A fully shown view is left as it is, so repeated show calls
                                // don't flash back to transparent.
                                if (view.getVisibility() == View.VISIBLE && view.getAlpha() == 1.0f) {
                                    return;
                                }
                                // Alpha is set before VISIBLE so the view never draws a frame at
                                // full opacity before fading in.
                                view.setAlpha(0.0f);
                                view.setVisibility(View.VISIBLE);
                                // Clears a listener left from earlier use of the shared animator.
                                view.animate().setListener(null);
                                view.animate()
                                        .alpha(1.0f)
                                        .setDuration(333)
                                        .start();

                            }

                        }
                        );

        } else {
            // This check runs on the calling thread at call time, before any changes already
            // posted to the view have run.
            if (view.getVisibility() == View.VISIBLE) {

                view.post
                        (new Runnable() {
                            @Override
                            public void run() {
                                // Clears a listener left on the shared animator so it does not
                                // fire for this fade.
                                view.animate().setListener(null);
                                view.animate()
                                        .alpha(0.0f)
                                        .setDuration(333)
                                        .withEndAction
                                                (
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                view.setVisibility(gone);
                                                                // Alpha returns to 1 once hidden, so the view is
                                                                // opaque if other code makes it visible.
                                                                view.setAlpha(1.0f);

                                                            }
                                                        }
                                                )
                                        .start();

                            }
                        }
                        );

            } else {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view that is already not visible, e.g. INVISIBLE, is switched straight
                        // to GONE.
                        view.setVisibility(gone);
                    }
                });
            }
        }

    }
}
