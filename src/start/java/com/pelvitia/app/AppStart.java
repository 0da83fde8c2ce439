package com.pelvitia.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts the app under Robolectric as the device: Audio101601 is launched from the manifest's
 * launcher intent, and the screen is printed and saved as target/screenshot.png. The property
 * app.steps runs what a person would do, steps separated by ';': "tap ROW", "hold ROW LABEL"
 * (a context menu choice), "menu LABEL" (an options menu item; "Shuffle/On" for a submenu's),
 * "click VIEW_ID", "button LABEL" (a dialog's), "allow" or "deny" (the last permission request),
 * "wait MILLIS" and "recreate". The screen is printed after each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        // The activity is found as the system finds it, from the manifest's launcher intent.
        Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, resume and makes the activity visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Screen screen = new Screen(device, controller.get());
        System.out.print(screen.describe());
        // With no app.steps the one empty step is skipped by the "" case, as is an empty step
        // between two ';'.
        for (String step : System.getProperty("app.steps", "").split(";")) {
            // At most three words, so "hold 2 Add to queue" keeps the whole label in words[2].
            String[] words = step.trim().split(" ", 3);
            switch (words[0]) {
                case "":
                    continue;
                case "tap":
                    screen.tap(Integer.parseInt(words[1]));
                    break;
                case "hold":
                    screen.hold(Integer.parseInt(words[1]), words[2]);
                    break;
                case "menu":
                    // substring(5) drops "menu ", so a label keeps its spaces.
                    screen.menu(step.trim().substring(5));
                    break;
                case "click":
                    screen.click(device.app.getResources().getIdentifier(words[1], "id", device.app.getPackageName()));
                    break;
                case "allow":
                case "deny":
                    screen.answerPermissions(words[0].equals("allow"));
                    break;
                case "button":
                    // substring(7) drops "button ", so a label keeps its spaces.
                    screen.button(step.trim().substring(7));
                    break;
                case "wait":
                    device.play(Long.parseLong(words[1]));
                    break;
                case "recreate":
                    controller.recreate();
                    // The recreated activity is a new object; the old Screen would still point at
                    // the destroyed one.
                    screen = new Screen(device, controller.get());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
            System.out.println("> " + step.trim());
            System.out.print(screen.describe());
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                // Reset, so the same toast is not printed again after the next step.
                ShadowToast.reset();
            }
            // getNextStartedActivity takes the record away, so each started activity is printed
            // once.
            Intent started = Shadows.shadowOf(device.app).getNextStartedActivity();
            if (started != null) {
                System.out.println("started activity: " + started.getAction() + " " + started.getData() + " "
                        + started.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        screen.screenshot(new File("target/screenshot.png"));
        System.out.println("screenshot: target/screenshot.png");
    }
}
