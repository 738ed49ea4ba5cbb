package com.quaravex.gamesshop;

import com.quaravex.gamesshop.activities.MainActivity;
import com.quaravex.gamesshop.host.AppRunner;
import com.quaravex.gamesshop.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The start command (README): the backend stand-in runs, the launcher starts the app, the app runs
 * its own start-up until the home screen has rendered; then the screens it passed through and the
 * texts the home screen shows are printed.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class StartApp {

    @Test
    public void start() {
        Device device = Device.launch();
        device.waitFor("the home screen", () -> device.current() instanceof MainActivity
                && device.current(MainActivity.class).getRenderDelegate().getJson() != null);
        System.out.println("Screens: " + String.join(" -> ", device.screens));
        System.out.println("Home screen (" + device.current().getClass().getSimpleName() + ") shows:");
        for (String text : device.visibleTexts()) {
            System.out.println("  " + text);
        }
    }
}
