package tw.org.calneria.phonereg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android does, follows its screens, and runs the hospital server stand-in. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts stubs/server once per JVM on a free loopback port and points the app's settings at it.
     * App and server share a time zone in which it is now about 10 o'clock, so booking sessions and
     * refill hours are open whenever the tests run (the authKey is made from the local hour). Call it
     * before each test: Robolectric resets the default time zone after every test.
     */
    public static synchronized void startServer() throws Exception {
        if (System.getProperty("hospital.ws.url") == null) {
            int offset = Math.floorMod(10 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
            String zone = String.format("GMT%+03d:00", offset);
            launchServer(zone);
            System.setProperty("hospital.test.zone", zone);
        }
        TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("hospital.test.zone")));
    }

    private static void launchServer(String zone) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process server = new ProcessBuilder(java, "-Duser.timezone=" + zone,
                "stubs/server/HospitalServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IllegalStateException("hospital server stand-in did not start");
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keep the pipe empty
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        String base = "http://127.0.0.1:" + port;
        System.setProperty("hospital.tocc.url", base + "/toccacc/Tocc/AppToccInsertV3/");
        System.setProperty("hospital.ws.url", base + "/APP/Main.asmx");
    }

    /** Saves the hospital the app starts with ("" for none) and the auto-save setting. */
    public static void savePrefs(String hospitalID, String regAutoSave) {
        RuntimeEnvironment.getApplication().getSharedPreferences("USERDATA", Context.MODE_PRIVATE).edit()
                .putString("hospitalID", hospitalID).putString("regAutoSave", regAutoSave).commit();
    }

    /** Starts CAppSplash from the launcher intent and returns the screen it opens after its delay. */
    public static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), CAppSplash.class.getName());
        Activity splash = Robolectric.buildActivity(CAppSplash.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return follow(splash);
    }

    /** Builds and shows the activity that {@code from} started last. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
        }
        return start(next);
    }

    /** Builds and shows the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds, letting web-service threads finish meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, true);
    }

    private static void waitUntil(BooleanSupplier condition, boolean idle) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits, without running the main looper, until the screen's web-service threads have ended and
     * so posted their answers: what the screen shows meanwhile is what a user sees while they wait.
     */
    public static void awaitAnswer(Activity screen) {
        String worker = screen.getClass().getName() + "$";
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(worker)), false);
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Fills the id entry block: id type (spinner position), number, and the birthday (month 1 to 12)
     * picked in the form's own date dialog.
     */
    public static void enterPatient(Activity form, int idTypePosition, String idNumber, int year, int month, int day) {
        ((Spinner) form.findViewById(R.id.sp_common_id_type)).setSelection(idTypePosition);
        ((EditText) form.findViewById(R.id.edt_common_id_no)).setText(idNumber);
        form.findViewById(R.id.edt_common_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
