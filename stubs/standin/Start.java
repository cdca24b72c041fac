/*
 * The start: Robolectric stands in for the Android host. Runs the panel and trial stand-ins on
 * loopback, points the library at them, launches the manifest's launcher Activity, prints the
 * gate's message line and writes a screenshot of the window to target/gate.png.
 * Run it with: mvn test -Dtest=Start
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public final class Start {
    @Test
    public void start() throws Exception {
        PanelStandIn panel = PanelStandIn.start();
        TrialStandIn trial = TrialStandIn.start();
        System.setProperty("prime.panel.origin", panel.origin());
        System.setProperty("prime.trial.url", trial.url());
        Activity activity = launch();
        TextView message = message(activity);
        await(() -> !message.getText().toString().startsWith("Verificando"));
        // The intro lies over the gate for 8 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        System.out.println("Gate: " + message.getText());
        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream file = new FileOutputStream("target/gate.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screenshot: target/gate.png");
        panel.stop();
        trial.stop();
    }

    /** Starts the Activity that the manifest declares as the launcher, and lets the gate be laid. */
    public static Activity launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The views of the given type under the Activity's window, in layout order. */
    public static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The gate's message line: the last view of the panel that holds the fields. */
    public static TextView message(Activity activity) {
        ViewGroup panel = (ViewGroup) views(activity, EditText.class).get(0).getParent();
        return (TextView) panel.getChildAt(panel.getChildCount() - 1);
    }
}
