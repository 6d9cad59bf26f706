package com.draritro.ardiscatalog.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritro.ardiscatalog.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command, standing in for a device's launcher: starts the app's MainActivity in
 * Robolectric with the stand-in hosts running, completes the catalog download as the device's
 * download service would, and prints what the main screen then shows. Run it with
 * mvn -q test -Dtest=StartApp (the plain test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubHosts hosts = new StubHosts(StubHosts.WWW).start();
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("downloads completed: " + DeviceDownloads.completeAll(activity));
            ImageView banner = activity.findViewById(com.draritro.ardiscatalog.R.id.banner);
            // On a device the main looper runs by itself; Robolectric's main looper runs queued
            // work only when idled, so this loop idles it every 50 ms until the banner has an
            // image or five seconds pass.
            for (long end = SystemClock.uptimeMillis() + 5000;
                 banner.getDrawable() == null && SystemClock.uptimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("screen: " + activity.getTitle());
            print(activity.findViewById(android.R.id.content), "  ");
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        } finally {
            hosts.stop();
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName()
                + (view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"" + (view.isEnabled() ? " enabled" : " disabled");
        }
        if (view instanceof ImageView) {
            line += ((ImageView) view).getDrawable() == null ? " (no image)" : " (image shown)";
        }
        if (view instanceof TextView || view instanceof ImageView) {
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
