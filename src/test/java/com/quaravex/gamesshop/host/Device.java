package com.quaravex.gamesshop.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import backend.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The host's part of Android for the app under Robolectric: it starts the activities the app asks
 * for (its own; intents for other apps are kept for the test to answer), keeps the back stack,
 * drives each activity's life cycle, runs the app's started services until they stop, and lets
 * time pass on the main looper while the app works.
 */
public final class Device {

    private static final long QUIET_MS = 800;
    private static final long TIMEOUT_MS = 60_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The simple name of each screen in the order it was started. */
    public final List<String> screens = new ArrayList<>();
    /** Intents the app sent to other apps (browser, installer, store, share sheet...). */
    public final List<Intent> externalIntents = new ArrayList<>();
    /** The app's services that run, by class: started as Android starts them, until they stop. */
    private final java.util.Map<Class<?>, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private int startId;
    private final Set<View> videos = Collections.newSetFromMap(new IdentityHashMap<>());
    private long lastStep = System.currentTimeMillis();

    private static boolean networkChosen;

    /**
     * The device's active network from now on (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE...). A
     * device is on Wi-Fi unless the test chooses another network before launch(): on a mobile
     * network the app signs in by itself at the start (autologin).
     */
    public static void network(int type) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        networkChosen = true;
    }

    /** Starts the app as the launcher does, with the launcher activity's intent. */
    public static Device launch() {
        if (!networkChosen) {
            network(ConnectivityManager.TYPE_WIFI);
        }
        Device device = new Device();
        Application app = device.app;
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        device.start(launcher);
        return device;
    }

    /** Starts an intent as if another app or the system sent it to this app. */
    public Device deliver(Intent intent) {
        start(intent);
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity activity = current();
        return type.isInstance(activity) ? (T) activity : null;
    }

    /** Lets the app run until it rests: no due task on the main looper and no open request. */
    public Device settle() {
        long start = System.currentTimeMillis();
        long quietSince = start;
        long begun = BackendServer.begun();
        while (true) {
            boolean worked = step();
            long now = System.currentTimeMillis();
            if (worked || BackendServer.begun() != begun || BackendServer.begun() != BackendServer.answered()) {
                begun = BackendServer.begun();
                quietSince = now;
            }
            if (now - quietSince >= QUIET_MS) {
                return this;
            }
            if (now - start > TIMEOUT_MS) {
                throw new AssertionError("the app did not come to rest; on screen: " + current());
            }
        }
    }

    /** Lets the app run until the condition holds, then until it rests. */
    public Device waitFor(String what, BooleanSupplier condition) {
        return runUntil(what, condition).settle();
    }

    /** Lets the app run until the condition holds, without waiting for it to rest (a download may go on). */
    public Device runUntil(String what, BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            step();
            if (System.currentTimeMillis() - start > TIMEOUT_MS) {
                throw new AssertionError("timed out waiting for " + what + "; on screen: " + current()
                        + "; requests: " + BackendServer.requestLog());
            }
        }
        return this;
    }

    /** The system back key. */
    public Device back() {
        current().onBackPressed();
        return settle();
    }

    /** Runs what is due on the main looper, lets real time pass on it, follows started activities. */
    private boolean step() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean worked = !main.isIdle();
        long now = System.currentTimeMillis();
        main.idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
            worked = true;
        }
        worked |= reapFinished();
        worked |= runServices();
        if (current() != null) {
            worked |= playVideos(current().getWindow().getDecorView());
        }
        if (!worked) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return worked;
    }

    private void start(Intent intent) {
        Class<? extends Activity> type = ownActivity(intent);
        if (type == null) {
            externalIntents.add(intent);
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        }
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode(type) == ActivityInfo.LAUNCH_SINGLE_TOP;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int existing = indexOf(type);
            if (existing >= 0) {
                while (stack.size() > existing + 1) {
                    destroy(stack.remove(stack.size() - 1));
                }
                if (!singleTop) {
                    destroy(stack.remove(existing));
                }
            }
        }
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && singleTop && type.isInstance(top.get())) {
            top.pause().newIntent(intent).resume();
            return;
        }
        if (top != null) {
            top.pause();
        }
        screens.add(type.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        if (top != null && !top.get().isFinishing()) {
            top.stop();
        }
    }

    /** The app's own services: a stopped one is destroyed, a started one gets its command (created first if it doesn't run). */
    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean worked = false;
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            worked |= stopService(stopped.getComponent() == null ? null : services.get(ownClass(stopped.getComponent().getClassName())));
        }
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                worked |= stopService(service);
            }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = next.getComponent() != null ? null : app.getPackageManager().resolveService(next, 0);
            String name = next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())
                    ? next.getComponent().getClassName()
                    : info != null && info.serviceInfo != null && app.getPackageName().equals(info.serviceInfo.packageName) ? info.serviceInfo.name : null;
            Class<?> type = name == null ? null : ownClass(name);
            if (type == null || !Service.class.isAssignableFrom(type)) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) type, next).create();
                services.put(type, service);
            }
            service.withIntent(next).startCommand(0, ++startId);
            worked = true;
        }
        return worked;
    }

    private boolean stopService(ServiceController<? extends Service> service) {
        if (service == null || !services.values().remove(service)) {
            return false;
        }
        service.destroy();
        return true;
    }

    private static Class<?> ownClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Finished activities leave the stack; the one below a finished top comes back. */
    private boolean reapFinished() {
        boolean reaped = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                destroy(controller);
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().start().resume();
                }
                reaped = true;
            }
        }
        return reaped;
    }

    private static void destroy(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        if (activity.isDestroyed()) {
            return;
        }
        if (!activity.isFinishing()) {
            activity.finish();
        }
        controller.pause().stop().destroy();
    }

    private int indexOf(Class<?> type) {
        for (int i = 0; i < stack.size(); i++) {
            if (type.isInstance(stack.get(i).get())) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> ownActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!app.getPackageName().equals(component.getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private int launchMode(Class<?> type) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    /** The media player's part: a shown VideoView with a video plays it through (a short clip). */
    private boolean playVideos(View view) {
        if (!view.isShown()) {
            return false;
        }
        boolean played = false;
        if (view instanceof VideoView) {
            ShadowVideoView video = Shadow.extract(view);
            if (video.getVideoURIString() != null && videos.add(view)) {
                MediaPlayer player = new MediaPlayer();
                if (video.getOnPreparedListener() != null) {
                    video.getOnPreparedListener().onPrepared(player);
                }
                if (video.getOnCompletionListener() != null) {
                    video.getOnCompletionListener().onCompletion(player);
                }
                played = true;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                played |= playVideos(group.getChildAt(i));
            }
        }
        return played;
    }

    /** The first view of the type under the root, depth first, shown or not; null if there is none. */
    public static <T> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The display's part while the screen animates (a drawer sliding, a pager settling): it draws frames, a
     * second of them and on a busy machine at least 60 (each 16 ms of the screen's time).
     */
    public Device frames() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        long end = System.currentTimeMillis() + 1000;
        for (int frame = 0; frame < 60 || System.currentTimeMillis() < end; frame++) {
            current().getWindow().getDecorView().draw(new android.graphics.Canvas(bitmap));
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return settle();
    }

    /** A shown view on the current screen, or in the dialog on top of it, whose text is the given one. */
    public View find(String text) {
        View found = null;
        android.app.Dialog dialog = dialog();
        if (dialog != null) {
            found = findText(dialog.getWindow().getDecorView(), text);
        }
        if (found == null && current() != null) {
            found = findText(current().getWindow().getDecorView(), text);
        }
        if (found == null) {
            throw new AssertionError("no view shows \"" + text + "\"; the screen shows " + visibleTexts()
                    + (dialog != null ? " under a dialog showing " + dialogTexts() : ""));
        }
        return found;
    }

    /** Taps the view (or the first clickable view that holds it), then lets the app rest. */
    public Device click(View view) {
        View target = view;
        while (target != null && !target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target != null && target.isClickable() ? target : view).performClick();
        return settle();
    }

    public Device click(String text) {
        return click(find(text));
    }

    /** The dialog showing on top, if any: the last shown of those still showing. */
    public android.app.Dialog dialog() {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    public List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        if (dialog() != null) {
            collectTexts(dialog().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The shown text view under the view with the text (trimmed), or null. */
    public static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the current screen shows, in view order. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(current().getWindow().getDecorView(), texts);
        return texts;
    }

    /** Adds the texts shown under the view, in view order. */
    public static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
