package com.nortazo.mango;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.HandlerPoster;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives the app in tests as its host and its user do: starts screens, lets the app's worker
 * threads and delayed main-thread steps run, reads what a screen shows, signs in through the
 * sign-in stand-in, and puts backend data in through the Firestore API that the app itself uses.
 * Each test class runs in a JVM of its own (surefire reuseForks=false), so the stand-ins start empty.
 */
public final class TestApp {

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static HttpServer server;

    private TestApp() {
    }

    /**
     * The address at which a local web server serves the body (null: a path it does not have, 404).
     * Bodies under /slow come in 100-byte pieces 200 ms apart, so a download can be caught midway.
     */
    public static synchronized String url(String path, byte[] body) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", ex -> {
                byte[] file = FILES.get(ex.getRequestURI().getPath());
                boolean slow = ex.getRequestURI().getPath().startsWith("/slow");
                ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
                try (OutputStream out = ex.getResponseBody()) {
                    for (int i = 0; file != null && i < file.length; i += 100) {
                        out.write(file, i, Math.min(100, file.length - i));
                        out.flush();
                        if (slow) {
                            Thread.sleep(200);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the app stopped reading
                }
            });
            server.start();
        }
        if (body != null) {
            FILES.put(path, body);
        }
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Starts the app from its launcher and waits until the home tab shows. */
    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> controller.get().findViewById(R.id.nav_view) != null
                && controller.get().getSupportFragmentManager().getFragments().size() > 0, 10000);
        run(1500);
        return controller;
    }

    /** Starts one screen with the Intent the app would send. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run(1000);
        return controller;
    }

    /**
     * Call after a test has closed its screens: the next test's app gets a new event bus, as a new
     * process would (the old bus keeps the old app's subscribers, and a main-thread delivery left
     * queued when Robolectric resets the looper would stall it).
     */
    public static void resetEventBus() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric empties the main looper between tests. A main-thread delivery of the event bus
     * queued at that moment is lost, and the bus, still marked busy, would deliver nothing more to
     * the main thread; this sends the lost message again.
     */
    private static void wakeEventBus() {
        try {
            Field posterField = EventBus.class.getDeclaredField("mainThreadPoster");
            posterField.setAccessible(true);
            Handler poster = (Handler) posterField.get(EventBus.getDefault());
            Field active = HandlerPoster.class.getDeclaredField("handlerActive");
            active.setAccessible(true);
            synchronized (poster) {
                if (active.getBoolean(poster) && !poster.hasMessages(0)) {
                    poster.sendMessage(poster.obtainMessage());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets worker threads and the main looper (with its clock) run for about the given time. */
    public static void run(long millis) {
        wakeEventBus();
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the app until the condition holds; fails after the timeout. */
    public static void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            run(50);
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The visible view showing exactly this text, or null. */
    public static View viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()).trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next Intent the app started (activity), or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next Intent the app started that matches, skipping the others. */
    public static Intent started(Predicate<Intent> match) {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent i = nextStarted(); i != null; i = nextStarted()) {
                if (match.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 5000);
        return found[0];
    }

    /** The next screen of this class that the app started, skipping the other started Intents. */
    public static Intent startedScreen(Class<?> screen) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
    }

    /** Puts a Firestore document, as the backend holds it. */
    public static void putDoc(String collection, String id, Map<String, Object> fields) {
        FirebaseFirestore.getInstance().collection(collection).document(id).set(fields, SetOptions.merge());
    }

    /** Reads a Firestore document's fields, or null. */
    public static Map<String, Object> getDoc(String collection, String id) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        if (!task.isComplete()) {
            until(task::isComplete, 5000);
        }
        return task.getResult().getData();
    }

    /** Reads the fields of every document of a Firestore collection. */
    public static List<Map<String, Object>> docs(String collection) {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(collection).get();
        until(task::isComplete, 5000);
        List<Map<String, Object>> out = new ArrayList<>();
        task.getResult().getDocuments().forEach(d -> out.add(d.getData()));
        return out;
    }

    /**
     * Signs the local account in as a user does (start the app first: the login handlers use
     * MainActivity): opens the sign-in screen, taps the Google button
     * and picks the account in the (stand-in) account chooser.
     */
    public static void signIn(String email) {
        System.setProperty("mango.account", email);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        activity.findViewById(R.id.signInButtonGoogle).performClick();
        run(300);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        try {
            request.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Intent chosen = nextStarted();
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, chosen);
        until(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 5000);
        run(500);
        controller.pause().stop().destroy();
    }
}
