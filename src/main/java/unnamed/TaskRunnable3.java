/*
 * Runs one of several unrelated jobs, chosen by kind, with target cast to the type that job needs.
 * The looping branches post this same instance again through postDelayed or postOnAnimation, so
 * each loop runs until a flag on its target stops it, such as closed, destroyed, resourcesClosed
 * or animating. The two animation branches, kind 7 and the default, work out the time since the
 * last frame from uptime, step their state forward and invalidate the view on every frame. If kind
 * and target do not match, the cast throws ClassCastException.
 */
package unnamed;

import android.graphics.RectF;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Random;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.DialpadActivity;
import org.jm01.euicc.PassportActivity;

public final class TaskRunnable3 implements Runnable {
    /**
     * Picks the branch in run. Values 0, 1, 5, 7, 8 and 9 have their own case, and any other value runs the
     * sparkle animation.
     */
    public final int kind;
    /**
     * The object the chosen branch casts and acts on. Its runtime type must match kind.
     */
    public final Object target;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BleCardService service = (BleCardService) target;
                // Once the service has closed its resources, the watch loop ends and is not posted
                // again.
                if (service.resourcesClosed) break;
                // When the cached check is no longer valid, polling stops. A single background
                // recheck starts, and passportRefreshing keeps a second thread from starting while
                // the flag stays set.
                if (!CachedVerifier.shared.isValid()) {
                    if (!service.passportRefreshing) {
                        service.passportRefreshing = true;
                        new Thread(new UiTaskRunnable(0, this), "passport-recheck").start();
                    }
                    break;
                }
                // The check is still valid, so poll again in one second on the service's watch
                // handler.
                service.passportWatch.postDelayed(this, 1000L);
                return;
            }
            case 1: {
                DialpadActivity activity = (DialpadActivity) target;
                // Renders and posts itself again every 500 ms until the activity is closed.
                if (activity.closed) break;
                activity.render();
                activity.main.postDelayed(this, 500L);
                return;
            }
            // Kinds 2, 3, 4 and 6 served androidx.fragment internals (Fragment transitions,
            // FragmentManagerImpl, AnimationEndPoster, l.k); those decompiled library classes stay
            // out of the build, since androidx.lifecycle is not on the class path.
            case 5:
                ((PostingAnimationListener) target).view.setLayerType(0, null);
                return;
            case 7: {
                ElasticView view = (ElasticView) target;
                if (view.animating) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // Frame time in seconds, clamped to 1 to 32 ms so a stall cannot make the
                    // spring step jump. For example, a 100 ms gap counts as 0.032 s.
                    float min = Math.max(0.001f, Math.min(0.032f, (uptimeMillis - view.lastFrameTime) / 1000.0f));
                    view.lastFrameTime = uptimeMillis;
                    // While the view is pressed, offset and stretch stay frozen. Only press
                    // progress and scale move toward their pressed targets.
                    if (!view.pressed) {
                        // Each spring updates its velocity from the acceleration first, then moves
                        // its position by the new velocity times the frame time.
                        float offsetAccel = ElasticView.springAcceleration(view.offset, view.targetOffset, view.offsetVelocity) * min;
                        view.offsetVelocity += offsetAccel;
                        float offsetStep = view.offsetVelocity * min;
                        view.offset += offsetStep;
                        // Stretch always springs back toward 0.
                        float stretchAccel = ElasticView.springAcceleration(view.stretch, 0.0f, view.stretchVelocity) * min;
                        view.stretchVelocity += stretchAccel;
                        float stretchStep = view.stretchVelocity * min;
                        view.stretch += stretchStep;
                    }
                    // pressProgress heads to 1 while pressed and to 0 when released. Scale heads
                    // to pressedScale or to 1 in the same way.
                    float pressAccel = ElasticView.springAcceleration(view.pressProgress, view.pressed ? 1.0f : 0.0f, view.pressVelocity) * min;
                    view.pressVelocity += pressAccel;
                    float pressStep = view.pressVelocity * min;
                    view.pressProgress += pressStep;
                    float scaleAccel = ElasticView.springAcceleration(view.scale, view.pressed ? view.pressedScale : 1.0f, view.scaleVelocity) * min;
                    view.scaleVelocity += scaleAccel;
                    float scaleStep = view.scaleVelocity * min;
                    view.scale += scaleStep;
                    view.applyTransform();
                    view.invalidate();
                    // The animation settles only when the view is released and every value is near
                    // rest. The offset limits scale with dp(1), so they hold at any screen
                    // density, while the other limits have no unit.
                    if (!view.pressed && Math.abs(view.offset - view.targetOffset) < 0.03f * view.dp(1) && Math.abs(view.offsetVelocity) < 0.3f * view.dp(1) && Math.abs(view.stretch) < 0.03f && Math.abs(view.stretchVelocity) < 0.3f && Math.abs(view.pressProgress) < 0.001f && Math.abs(view.pressVelocity) < 0.01f && Math.abs(view.scale - 1.0f) < 0.001f && Math.abs(view.scaleVelocity) < 0.01f) {
                        // Snaps every value to its exact rest state so small leftovers cannot
                        // drift. Clearing animating then ends the loop.
                        view.offset = view.targetOffset;
                        view.scaleVelocity = 0.0f;
                        view.pressVelocity = 0.0f;
                        view.stretchVelocity = 0.0f;
                        view.offsetVelocity = 0.0f;
                        view.pressProgress = 0.0f;
                        view.stretch = 0.0f;
                        view.scale = 1.0f;
                        view.animating = false;
                        view.applyTransform();
                        view.invalidate();
                        return;
                    }
                    // Not settled yet, so run again on the next animation frame.
                    view.postOnAnimation(this);
                    return;
                }
                return;
            }
            case 8: {
                PassportActivity activity2 = (PassportActivity) target;
                if (activity2.destroyed) break;
                activity2.updateButtons();
                // Keeps ticking every second while cooldownUntil is still ahead of
                // elapsedRealtime. Once it has passed, max clamps the gap to 0 and the loop ends
                // after this last button update.
                if (Math.max(0L, UiaClient.cooldownUntil - SystemClock.elapsedRealtime()) > 0) {
                    activity2.main.postDelayed(this, 1000L);
                    return;
                }
                return;
            }
            case 9: {
                CallScreen callingPage = (CallScreen) target;
                // The same 500 ms refresh loop as kind 1, stopped by the page's destroyed flag.
                if (callingPage.destroyed) break;
                callingPage.refreshState();
                callingPage.handler.postDelayed(this, 500L);
                return;
            }
            default: {
                SparkleBackgroundView view2 = (SparkleBackgroundView) target;
                if (view2.animating) {
                    long now = SystemClock.uptimeMillis();
                    // On the first frame the previous time is set to now, giving a zero gap, which
                    // the clamp below raises to 1 ms.
                    if (view2.lastFrameTime == 0) {
                        view2.lastFrameTime = now;
                    }

                    // Milliseconds since the last frame, clamped to 1 to 50. For example, a 200 ms
                    // stall advances elapsedTime by only 50.
                    float clamp = Math.min(50.0f, Math.max(1.0f, now - view2.lastFrameTime));
                    view2.lastFrameTime = now;
                    // elapsedTime advances only once the view is sized. Frames before that still
                    // invalidate and post again.
                    if (view2.sized) {
                        view2.elapsedTime += clamp;
                        RectF rectF = view2.bounds;
                        float width = rectF.width();
                        float height = rectF.height();
                        if (!(width <= 0.0f) && !(height <= 0.0f)) {
                            // Starts a fresh particle in any of the 68 slots whose duration since
                            // its start time has run out.
                            for (int i = 0; i < 68; i++) {
                                if (view2.elapsedTime - view2.particleStart[i] >= view2.particleDuration[i]) {
                                    view2.initParticle(i, width, height, false);
                                }
                            }

                            // Walks the two streak slots, frees those whose fade time has ended,
                            // and counts the ones still fading.
                            int streakSlot = 0;
                            int activeCount = 0;
                            while (true) {
                                float[] streakFadeLength = view2.streakFadeLength;
                                float[] streakFadeStart = view2.streakFadeStart;
                                boolean[] active = view2.streakActive;
                                if (streakSlot >= 2) {
                                    break;
                                }
                                if (active[streakSlot]) {
                                    if (view2.elapsedTime - streakFadeStart[streakSlot] >= streakFadeLength[streakSlot]) {
                                        active[streakSlot] = false;
                                    } else {
                                        activeCount++;
                                    }
                                }
                                streakSlot++;
                            }

                            // A new streak starts only when elapsedTime has reached cycleLength
                            // and at least one of the two slots is free.
                            if (view2.elapsedTime >= view2.cycleLength && activeCount < 2 && !(width <= 0.0f) && !(height <= 0.0f)) {
                                int streakIndex = 0;
                                while (true) {
                                    if (streakIndex >= 2) {
                                        break;
                                    }
                                    // Fills only the first free slot and then breaks, so at most
                                    // one streak starts per frame.
                                    if (!view2.streakActive[streakIndex]) {
                                        Random random = view2.random;
                                        float sign = random.nextBoolean() ? 1.0f : -1.0f;
                                        float startX = view2.randomInRange(0.1f, 0.9f) * width;
                                        float startY = view2.randomInRange(0.05f, 0.48f) * height;
                                        // The control point moves sideways by 22 to 45 percent of
                                        // the width in a random direction and stays 10 units
                                        // inside the edges. For example, width 1000, startX 800,
                                        // sign +1 and factor 0.3 give 1100, which is clamped to
                                        // 990.
                                        float controlX = Math.max(10.0f, Math.min(width - 10.0f, startX + sign * view2.randomInRange(0.22f, 0.45f) * width));
                                        // The control point sits 14 to 30 percent of the height
                                        // below the start, capped at 85 percent of the height.
                                        float controlY = Math.min(height * 0.85f, startY + view2.randomInRange(0.14f, 0.3f) * height);
                                        float yOffset = (random.nextBoolean() ? -1.0f : 1.0f) * view2.randomInRange(0.06f, 0.18f) * height;
                                        view2.streakStartX[streakIndex] = startX;
                                        view2.streakStartY[streakIndex] = startY;
                                        view2.streakCtrlX[streakIndex] = controlX;
                                        view2.streakCtrlY[streakIndex] = controlY;
                                        // The end point lies near the midpoint of start and
                                        // control. It is shifted by up to 7 percent of the width
                                        // sideways and by 6 to 18 percent of the height up or
                                        // down.
                                        view2.streakEndX[streakIndex] = view2.randomInRange(-0.07f, 0.07f) * width + (startX + controlX) * 0.5f;
                                        view2.streakEndY[streakIndex] = (startY + controlY) * 0.5f + yOffset;
                                        view2.streakFadeStart[streakIndex] = view2.elapsedTime;
                                        view2.streakFadeLength[streakIndex] = view2.randomInRange(1900.0f, 3000.0f);
                                        view2.streakActive[streakIndex] = true;
                                        // The next streak becomes due 2200 to 4400 ms of
                                        // elapsedTime from now.
                                        view2.cycleLength = view2.elapsedTime + view2.randomInRange(2200.0f, 4400.0f);
                                        break;
                                    }
                                    streakIndex++;
                                }
                            }
                        }
                    }

                    view2.invalidate();
                    // Posts again only while animating is still set, so clearing it elsewhere
                    // stops the loop after this frame.
                    if (view2.animating) {
                        view2.postOnAnimation(this);
                    }
                    return;
                }
                return;
            }
        }
    }

    public TaskRunnable3(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
