package osi.crew.boocard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import osi.crew.boocard.homeappactivities.MainActivity;
import osi.crew.boocard.loginregisteractivities.LoginActivity;

/**
 * Test helper: makes sure the stand-in server (stubs/server) answers on localhost:3000, starting it when nothing
 * does, talks to it directly to prepare data, and waits for the app's network callbacks on the main looper.
 */
public final class TestServer {

    public static final int PORT = 3000;
    public static final String URL = "http://localhost:" + PORT;

    private TestServer() {
    }

    public static synchronized void ensureRunning() throws Exception {
        if (isUp()) {
            return;
        }
        File dir = new File("stubs/server");
        if (!new File(dir, "node_modules").isDirectory()
                && new ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("npm ci failed in stubs/server");
        }
        ProcessBuilder builder = new ProcessBuilder("node", "server.js")
                .directory(dir).redirectErrorStream(true)
                .redirectOutput(new File("target/stand-in-server.log"));
        builder.environment().put("PORT", String.valueOf(PORT));
        Process server = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 15000;
        while (!isUp()) {
            if (System.currentTimeMillis() > end || !server.isAlive()) {
                throw new IllegalStateException("stand-in server did not start, see target/stand-in-server.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean isUp() {
        try (Socket ignored = new Socket("localhost", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Posts form fields (name, value, name, value...) to the server and returns its JSON reply. */
    public static JSONObject post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(path.endsWith("-put") || path.endsWith("-freeze") || path.endsWith("gsm-verify") ? "PUT" : "POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** The last code that the server sent to an e-mail address or "+NN<number>" (its outbox file, see server.js). */
    public static String sentCode(String address) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File("stubs/server/outbox",
                URLEncoder.encode(address, "UTF-8")).toPath()), StandardCharsets.UTF_8);
    }

    /** A fresh e-mail address, so that tests never share a user. */
    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Registers a user through the server's own sign-up calls and returns its login reply's allData. */
    public static JSONObject createUser(String email, String password, String name) throws Exception {
        post("/boocard/boouser-email", "email", email);
        post("/boocard/boouser-create", "name", name, "gsmCountryCode", "+90", "gsm", "5321234567",
                "email", email, "password", password, "gender", "Man", "isMarketingEmailAccepted", "false",
                "code", sentCode(email));
        return post("/boocard/boouser-login", "email", email, "password", password).getJSONObject("allData");
    }

    /**
     * Logs the user in as a person would on LoginActivity and opens the MainActivity it starts; returns its
     * controller once the home screen is up.
     */
    public static ActivityController<MainActivity> logIn(String email, String password) throws Exception {
        ensureRunning();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_id_edit_text)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_edit_text)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Intent[] started = new Intent[1];
        if (!idleUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null, 10000)) {
            throw new AssertionError("login did not open MainActivity");
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        idleFor(300);
        return main;
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs (network replies arrive from other threads). */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** The BooID of the first account in a login reply's allData. */
    public static String accountId(JSONObject allData) throws Exception {
        return allData.getJSONArray("accounts").getJSONObject(0).getString("_id");
    }

    /** Whether a TextView under root (e.g. one of the app's fading messages) shows exactly text. */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView) {
            return text.contentEquals(((TextView) root).getText());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records the texts of the app's fading messages (MainActivity.showMainActivityToastMessage) as they appear:
     * one idle may run them to their end and remove them again (e.g. while a dismissed dialog animates).
     */
    public static java.util.List<String> messages(MainActivity main) {
        java.util.List<String> shown = new java.util.ArrayList<>();
        ((ViewGroup) main.findViewById(R.id.MAIN_ACTIVITY_RELATIVE_LAYOUT)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof TextView) shown.add(((TextView) child).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return shown;
    }

    /**
     * Moves the main looper's clock on by ms (after a short real wait for replies from other threads), so that
     * delayed posts, timers, animations and smooth scrolls due in that time run.
     */
    public static void advance(long ms) throws InterruptedException {
        idleFor(50);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /**
     * Host part, for @Config(shadows = TestServer.FdImageDecoder.class): Robolectric's legacy graphics has no
     * ImageDecoder from a file descriptor (ImageView.setImageURI of a file or content Uri) on SDK 31+; read the
     * descriptor as a stream instead. Closing the decoder is skipped: closing its descriptor goes through
     * Robolectric's FileDescriptor interceptor, which on Java 17 needs --add-opens java.base/java.io.
     */
    @org.robolectric.annotation.Implements(android.graphics.ImageDecoder.class)
    public static class FdImageDecoder extends org.robolectric.shadows.ShadowImageDecoder {
        @org.robolectric.annotation.Implementation(minSdk = 31)
        protected static android.graphics.ImageDecoder nCreate(java.io.FileDescriptor fd, long length, boolean animated,
                                                               android.graphics.ImageDecoder.Source src) {
            return nCreate(new java.io.FileInputStream(fd), new byte[8192], animated, src);
        }

        @org.robolectric.annotation.Implementation(minSdk = 31)
        protected void close() {
        }
    }

    /** Lets the main looper run for the given time. */
    public static void idleFor(long ms) throws InterruptedException {
        idleUntil(() -> false, ms);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
