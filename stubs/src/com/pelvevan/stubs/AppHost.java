/*
 * Drives the app under Robolectric: the test starts the firmware server once, launches the
 * manifest's launcher activity after a connectivity broadcast, and lets the main looper run for
 * about two seconds. It then prints the visible view tree, any dialog that is showing, the
 * requested permissions, the latest toast and the shared preferences named after the app label.
 * The server and the launched controller are static and shared across calls until close() clears
 * the activity.
 */
package com.pelvevan.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host, which can't be had here: under Robolectric it starts the firmware
 * server stand-in and points the app at it (system property pelvevan.api.url), names its VM Dalvik
 * as Android does (so Retrofit answers on the main thread, as on a device), sends the system's
 * sticky connectivity broadcast as Android does, launches the app's launcher activity from its
 * manifest, and prints what the screen then shows. Run: mvn test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static FirmwareServer server;
    private static ActivityController<? extends Activity> launched;

    public static FirmwareServer server() throws IOException {
        if (server == null) {
            server = new FirmwareServer(new File("stubs"), 0);
            System.setProperty("java.vm.name", "Dalvik");
            System.setProperty("pelvevan.api.url", server.baseUrl());
        }
        return server;
    }

    /** Launches the manifest's launcher activity as the host does, the network up. */
    public static Activity launch() throws Exception {
        server();
        Application application = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        application.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, connectivity.getActiveNetworkInfo() == null));
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        launched = Robolectric.buildActivity(activityClass, intent).setup();
        return launched.get();
    }

    /** Closes the launched activity as the host does when it goes away: paused, stopped, destroyed. */
    public static void close() {
        if (launched != null) launched.pause().stop().destroy();
        launched = null;
    }

    /** Runs the main looper, as the host's UI thread would, until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    public static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() > 0) line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
        if (view.getAlpha() < 1) line += " (dimmed)";
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        long settled = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > settled);
        System.out.println("== " + activity.getClass().getName());
        print(activity.findViewById(android.R.id.content), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        String[] permissions = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (permissions != null) System.out.println("== permissions requested: " + String.join(", ", permissions));
        if (ShadowToast.getLatestToast() != null) System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("== preferences: " + activity.getSharedPreferences(activity.getString(activity.getApplicationInfo().labelRes), 0).getAll());
    }
}
