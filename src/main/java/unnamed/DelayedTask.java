/*
 * Runs one of five periodic UI or service jobs, chosen by kind, each casting target to its owner
 * and reposting this same instance until the owner reports itself closed or destroyed. Kind 0
 * checks PassportGate every second and starts at most one background recheck at a time. Kinds 1
 * and default redraw every 500 ms. Kind 2 steps TabBar spring physics once per animation frame
 * until everything settles. Kind 3 refreshes PassportActivity buttons each second while a
 * countdown remains. kind and target must match, or the cast throws ClassCastException.
 */
package unnamed;

import android.os.SystemClock;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.DialpadActivity;
import org.jm01.euicc.PassportActivity;

// 依 kind 分派的週期性 Runnable
public final class DelayedTask implements Runnable {
    /**
     * 0 to 3 select their branches; any other value, negative included, falls to the CallScreen
     * branch.
     */
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: { // checkPassport
                BleCardService s = (BleCardService) target;
                // Returning without reposting is what ends this loop once the service has released
                // its resources.
                if (s.resourcesClosed) return;
                if (PassportGate.DEFAULT.isValid()) {
                    s.passportWatch.postDelayed(this, 1000);
                } else if (!s.passportRefreshing) {
                    // The flag is set before the thread starts, so a later tick cannot launch a
                    // second recheck; ServiceWatchdogTask clears it and, if still valid, reposts
                    // s.checkPassport. This branch itself does not repost.
                    s.passportRefreshing = true;
                    new Thread(new DispatchTask3(1, this), "passport-recheck").start();
                }
                break;
            }
            case 1: { // DialpadActivity 每 500ms 重繪
                DialpadActivity a = (DialpadActivity) target;
                if (a.closed) return;
                a.render();
                a.main.postDelayed(this, 500);
                break;
            }
            case 2: { // TabBar 逐格彈簧動畫
                TabBar tb = (TabBar) target;
                // Once animating is false the loop stops here without reposting, so a stale frame
                // callback does nothing.
                if (!tb.animating) break;
                long now = SystemClock.uptimeMillis();
                // dt clamp 0.001~0.032s，使卡頓也不致飛躍。
                float dt = Math.max(0.001f, Math.min(0.032f, (now - tb.animStartTime) / 1000f));
                tb.animStartTime = now;
                // While dragging, position and vertical offset are left to the drag handling; only
                // the press and scale springs run.
                if (!tb.dragging) { // 水平位置彈簧
                    // Velocity is updated first and the new velocity then moves the position,
                    // which keeps the spring steadier than updating both from old values.
                    tb.velocityX += TabBar.springForce(tb.currentX, tb.targetX, tb.velocityX) * dt;
                    tb.currentX += tb.velocityX * dt;
                    // 垂直偏移彈簧
                    tb.velocityY += TabBar.springForce(tb.offsetY, 0, tb.velocityY) * dt;
                    tb.offsetY += tb.velocityY * dt;
                }
                // 按壓程度逼近目標
                float pt = tb.dragging ? 1f : 0f;
                tb.offsetVelocity += TabBar.springForce(tb.pressLevel, pt, tb.offsetVelocity) * dt;
                tb.pressLevel += tb.offsetVelocity * dt;
                // pillScale 彈簧逼近目標
                float ps = tb.dragging ? tb.stretch : 1f;
                tb.momentum += TabBar.springForce(tb.pillScale, ps, tb.momentum) * dt;
                tb.pillScale += tb.momentum * dt;
                tb.applyTabScales();
                tb.invalidate();
                // The horizontal thresholds are scaled by dp(1), so they are in pixels: with dp(1)
                // = 3 the pill must be within 0.09 px and slower than 0.9 px/s. The vertical
                // thresholds are not scaled.
                boolean posConv = Math.abs(tb.currentX - tb.targetX) < tb.dp(1) * 0.03f && Math.abs(tb.velocityX) < tb.dp(1) * 0.3f
                    && Math.abs(tb.offsetY) < 0.03f && Math.abs(tb.velocityY) < 0.3f;
                boolean idleConv = Math.abs(tb.pressLevel) < 0.001f && Math.abs(tb.offsetVelocity) < 0.01f
                    && Math.abs(tb.pillScale - 1f) < 0.001f && Math.abs(tb.momentum) < 0.01f;
                if (!tb.dragging && posConv && idleConv) {
                    // Snapping to exact rest values removes the leftover drift before the loop
                    // stops.
                    tb.currentX = tb.targetX; tb.velocityX = 0; tb.offsetY = 0; tb.velocityY = 0;
                    tb.pressLevel = 0; tb.offsetVelocity = 0; tb.pillScale = 1f; tb.momentum = 0;
                    tb.animating = false;
                    tb.applyTabScales(); tb.invalidate();
                } else {
                    // Not settled yet, so run again on the next frame.
                    tb.postOnAnimation(this);
                }
                break;
            }
            case 3: { // PassportActivity 按鈕計時
                PassportActivity a = (PassportActivity) target;
                if (a.destroyed) return;
                a.updateButtons();
                // Reposts only while cancelGeneration is later than the current elapsedRealtime;
                // once the difference is zero or less the loop ends after the last updateButtons.
                if (Math.max(0, UiaClient.cancelGeneration - SystemClock.elapsedRealtime()) > 0) a.main.postDelayed(this, 1000);
                break;
            }
            default: { // CallScreen
                CallScreen a = (CallScreen) target;
                if (a.destroyed) return;
                a.refreshState();
                a.handler.postDelayed(this, 500);
                break;
            }
        }
    }
}
