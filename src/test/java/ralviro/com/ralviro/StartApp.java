/*
 * Runs the app headless as a console program. main hands the run test to JUnit, so Robolectric
 * sets up Android; run then starts MainActivity, marks every sound loaded and loops over standard
 * input. Each line is either a lifecycle word or a bridge call, which call resolves by reflection
 * and JSON parsing. After every line, report drains the main looper and prints the new page
 * script, the newest toast and the sounds played, clearing each so the next report shows only
 * fresh output. The activity, its WebView and the toast count are the state these steps share.
 */
package ralviro.com.ralviro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * The start command: Robolectric, the Android host here, runs MainActivity, and each line of
 * standard input is one of the page's calls to the bridge bound as "Android", for example
 * {@code save true, false, "{\"level\":2}", "[10,20]"}, or the word pause or resume.
 * It prints what the activity hands the page, new toasts and the sounds played.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Running through JUnitCore lets the Robolectric runner build the Android environment around
     * run. The exit status is 0 only when run succeeds.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private MainActivity activity;
    private WebView webView;
    /**
     * Counts the toasts already printed. ShadowToast keeps every toast shown, so a larger count
     * means a new toast has appeared.
     */
    private int toastCount;

    @Test
    public void run() throws Exception {
        // The device's external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // This is the same object the page reaches under the name Android.
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        System.out.println("url: " + shadowOf(webView).getLastLoadedUrl());
        // Without this, samples would never report as loaded, and plays would not register.
        soundsLoaded();
        // Prints what start-up handed the page before any input is read.
        report();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until the end of input. Blank lines are skipped without a report.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (line.equals("pause")) {
                    controller.pause();
                } else if (line.equals("resume")) {
                    controller.resume();
                    // Resume builds a new SoundPool, which again knows of no loaded samples.
                    soundsLoaded();
                } else {
                    call(bridge, line);
                }
            } catch (Exception e) {
                // Reflection wraps whatever the bridge throws, so the cause is printed; parse
                // errors have no cause and print as they are. A failing line never ends the
                // session.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            report();
        }
    }

    /** Calls the bridge method named first on the line with the JavaScript literals after it. */
    private static void call(Object bridge, String line) throws Exception {
        // Splits at the first run of whitespace. For example, save true, false, "a" gives the name
        // save and the text true, false, "a".
        String[] parts = line.split("\\s+", 2);
        // The brackets turn the rest of the line into a JSON array of literals. A line with only a
        // name gives [] and no arguments.
        JSONArray args = new JSONArray("[" + (parts.length > 1 ? parts[1] : "") + "]");
        for (Method method : bridge.getClass().getMethods()) {
            // Name, annotation and argument count must all match. Among overloads with the same
            // count, the first one getMethods lists is used, and that order is not fixed.
            if (method.getName().equals(parts[0]) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == args.length()) {
                Object[] values = new Object[args.length()];
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    // Only int, boolean and String parameters can be filled. A value that org.json
                    // cannot convert throws JSONException, which run catches.
                    values[i] = types[i] == int.class ? (Object) args.getInt(i)
                            : types[i] == boolean.class ? (Object) args.getBoolean(i)
                            : types[i] == String.class ? args.getString(i) : null;
                    // Any other parameter type leaves null and ends the call here.
                    if (values[i] == null) {
                        throw new IllegalArgumentException("argument " + (i + 1) + " is not a " + types[i].getSimpleName());
                    }
                }
                // The bridge method runs directly on this thread, not on a separate bridge thread
                // as it would in a WebView.
                Object result = method.invoke(bridge, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("= " + result);
                }
                return;
            }
        }
        // Reached when nothing matched, for example when a known name is given the wrong number of
        // arguments.
        throw new IllegalArgumentException("no bridge method " + parts[0] + " with " + args.length() + " arguments");
    }

    /** What a device does once SoundPool has loaded each sample. */
    private void soundsLoaded() {
        for (MySound sound : activity.mySoundManager.mySounds) {
            pool().notifyResourceLoaded(sound.m_ResId, true);
        }
    }

    private ShadowSoundPool pool() {
        return shadowOf(activity.mySoundManager.mySoundPool);
    }

    private void report() {
        // Runs any work the activity posted to the main thread, so the scripts and toasts it
        // queued are in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // This is null when nothing has been evaluated since the last report cleared it.
        if (script != null) {
            System.out.println("page: " + script);
            // Forget it, so that the same script handed again shows again.
            webView.evaluateJavascript(null, null);
        }
        // Only the latest toast is printed, so when one line raises two toasts, the first one is
        // not shown.
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The pool is null between pause and resume, so no sounds are checked then.
        if (activity.mySoundManager.mySoundPool != null) {
            for (MySound sound : activity.mySoundManager.mySounds) {
                // Sounds print in the order of mySounds, by resource entry name. A sound played
                // twice in one step prints once.
                if (pool().wasResourcePlayed(sound.m_ResId)) {
                    System.out.println("sound: " + activity.getResources().getResourceEntryName(sound.m_ResId));
                }
            }
            // Clears the record so the next report shows only new plays.
            pool().clearPlayed();
        }
    }
}
