package com.rennonix.dating;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.rennonix.dating.activities.MainActivity;
import com.rennonix.dating.activities.NavigationViewActivity;
import com.rennonix.dating.activities.SignInActivity;
import com.rennonix.dating.activities.SplashActivity;
import com.rennonix.dating.fragments.dialogs.TwoButtonsDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Test plumbing: starts the servers in stubs/ from their seed, runs the main looper while the app's
 * background work finishes, and follows the activities the app starts.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Restarts both servers from their seed (stubs/start.sh). The script gets no share of this JVM's
     * standard input, which is Surefire's command channel.
     */
    public static void startServers() {
        try {
            Process p = new ProcessBuilder("bash", "stubs/start.sh").inheritIO()
                    .redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null"))).start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("stubs/start.sh failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, failing after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the next activity the app starts and brings it up. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        org.junit.Assert.assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Prints the screen an activity shows and saves it as target/<name>.png. */
    public static void saveScreen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + activity.getClass().getSimpleName() + ", saved as target/" + name + ".png");
    }

    /**
     * Signs a seeded VK user in as a person does: from the app's start to sign-in, the sign-in
     * button, and VK's answer as the VK app returns it (an activity result carrying the token).
     */
    public static Activity signIn(String vkId) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        SignInActivity signIn = next(SignInActivity.class);
        signIn.findViewById(R.id.sign_in_bt).performClick();
        returnVkLogin(signIn, vkId);
        return next(MainActivity.class);
    }

    /** Answers the VK login that the activity started, with the seeded token of the user. */
    public static void returnVkLogin(Activity activity, String vkId) {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("VK login was not started", login);
        shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent()
                .putExtra("access_token", "vk1.a.seed" + vkId)
                .putExtra("user_id", vkId)
                .putExtra("expires_in", "0");
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, result);
    }

    /** The address of a path on the Parse Server, resolved against the app's SERVER_URL (e.g. "config"). */
    public static String parse(String path) {
        return resolve(R.string.SERVER_URL, path);
    }

    /** The address of a VK method ("users.get?...") or, from "/", of a root path of the VK replacement. */
    public static String vk(String path) {
        return resolve(R.string.VK_API_URL, path);
    }

    private static String resolve(int base, String path) {
        try {
            return new URL(new URL(RuntimeEnvironment.getApplication().getString(base)), path).toString();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A plain call from the test to a server (Parse with its master key, plus any header name-value
     * pairs given); asserts 200, returns the body.
     */
    public static String serverCall(String method, String url, String body, String... headers) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Parse-Application-Id", "dating-local-app");
            c.setRequestProperty("X-Parse-Master-Key", "dating-local-master-key");
            for (int i = 0; i < headers.length; i += 2) {
                c.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(UTF_8));
                }
            }
            org.junit.Assert.assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The AppUser row of a VK user on Parse, read with the master key. */
    public static JSONObject appUser(String vkId) {
        try {
            String where = URLEncoder.encode("{\"vkId\":\"" + vkId + "\"}", UTF_8);
            return new JSONObject(serverCall("GET", parse("classes/AppUser?where=" + where), null))
                    .getJSONArray("results").getJSONObject(0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a parameter of the Parse config with the master key; value is written as JSON. */
    public static void setConfig(String name, Object value) {
        serverCall("PUT", parse("config"), "{\"params\":{\"" + name + "\":" + value + "}}");
    }

    /** The store's answer to a purchase of the product on the screen's billing: granted, as only a test says here. */
    public static void grant(NavigationViewActivity screen, String productId) {
        try {
            Purchase purchase = new Purchase("{\"productId\":\"" + productId + "\",\"purchaseState\":0,"
                    + "\"purchaseToken\":\"token-" + productId + "\",\"acknowledged\":false}", "signature");
            screen.getAdsManager().onPurchasesUpdated(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The two-button ask showing on the screen with this message, once it shows. */
    public static Dialog ask(FragmentActivity screen, int message) {
        waitFor(() -> askShown(screen, message) != null);
        return askShown(screen, message);
    }

    /** The two-button ask showing on the screen with this message, or null. */
    public static Dialog askShown(FragmentActivity screen, int message) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            Dialog d = f instanceof TwoButtonsDialog ? ((TwoButtonsDialog) f).getDialog() : null;
            if (d != null && d.isShowing() && screen.getString(message).contentEquals(
                    ((TextView) d.findViewById(R.id.dialog_message_tv)).getText())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Takes a finished test's screens and their fragments off the event bus: Robolectric never
     * destroys them, and their subscribers would answer the next test's events.
     */
    public static void leave(androidx.fragment.app.FragmentActivity... activities) {
        for (androidx.fragment.app.FragmentActivity a : activities) {
            if (a == null) continue;
            for (Object o : a.getSupportFragmentManager().getFragments()) {
                org.greenrobot.eventbus.EventBus.getDefault().unregister(o);
            }
            org.greenrobot.eventbus.EventBus.getDefault().unregister(a);
        }
    }
}
