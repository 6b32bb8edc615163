/*
 * The README's start command: the host's part and no more. Robolectric launches the manifest's launcher
 * activity, or the one named by -Dactivity where the manifest exports it (with optional
 * -Dextras=key=value;key=value), follows an entry that forwards to the screen it starts, prints the texts
 * that its screen shows and saves a PNG of the screen as target/screen.png.
 * Run: mvn -B -q test -Dtest=StartApp [-Dactivity=org.jm01.euicc.PhoneCallingActivity] [-Dextras=key=value]
 * (not matched by Surefire's default test names, so the test run leaves it out).
 */
package org.jm01.euicc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The engine stand-in goes where the package installer puts the native engine.
        stubs.engine.EngineInstaller.install(context);
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty() ? launcher(context) : new Intent().setClassName(context, name);
        for (String pair : System.getProperty("extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        // From outside the app the system starts only what the manifest exports.
        if (!context.getPackageManager().getActivityInfo(intent.getComponent(), 0).exported) {
            System.out.println("== " + name + " is not exported by the manifest: only the app itself starts it (from behind the sign-in gate)");
            return;
        }
        // Frames only come as the clock moves, so the screen's endless background animation cannot keep idle() busy.
        ShadowChoreographer.setPaused(true);
        Activity activity = launch(intent);
        // An entry that forwards and finishes (a module entry, the gate's redirect) is followed to the screen it started.
        Intent next;
        while (activity.isFinishing() && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) activity = launch(next);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== " + activity.getClass().getName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== screen saved to " + png.getAbsolutePath());
    }

    /** The manifest's first home-screen entry, as a launcher starts the app (Robolectric's own lookup takes any of them). */
    static Intent launcher(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> entries = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName()), 0);
        for (ActivityInfo declared : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            for (ResolveInfo entry : entries) {
                if (entry.activityInfo.name.equals(declared.name)) return new Intent(Intent.ACTION_MAIN).setClassName(context, declared.name);
            }
        }
        throw new IllegalStateException("the manifest has no launcher entry");
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return activity;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
