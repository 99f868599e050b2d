package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device that runs the app (Robolectric is the host here): it keeps the task's
 * activities, starts the services and activities the app asks for, lets due alarms fire and runs
 * the main thread. The start command and the tests drive the app through it.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents of activities outside the app (settings, dialer, choosers), in order. */
    public final List<Intent> outside = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    private Dialog lastDialog;
    private int screens;
    /** Where pictures of the screens go, or null for none. */
    public File pictures;

    /** Whether the user allows what the app asks permission for. */
    public boolean allowPermissions = true;
    /** How far the host's simulated time has run ahead of the real clock, in ms. */
    private long offset;
    /** For each alarm, the app's clock less the offset when the app set it by that clock. */
    private final Map<ScheduledAlarm, Long> setAt = new IdentityHashMap<>();

    /** Starts the manifest's launcher activity. */
    public Activity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity launch(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!task.isEmpty()) close(task.get(task.size() - 1));
        } else if (!task.isEmpty()) {
            task.get(task.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Host.<Activity>componentClass(intent), intent).setup();
        task.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        show();
        return controller.get();
    }

    /** The activity on top of the task. */
    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    /** Pauses and stops the app as when the user leaves it, or resumes it again. */
    public void background(boolean away) {
        ActivityController<? extends Activity> controller = task.get(task.size() - 1);
        if (away) controller.pause().stop();
        else controller.restart().resume();
        step();
    }

    /** One turn of the host: the main thread's due work, finished activities, new ones, services. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(task)) {
            if (controller.get().isFinishing()) {
                close(controller);
                // As on a device, the one below comes back only when no new activity takes its place.
                if (!task.isEmpty() && shadowApp.peekNextStartedActivity() == null) task.get(task.size() - 1).restart().resume();
            }
        }
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(intent);
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && allowPermissions) {
                PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
                shadowApp.grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                // As Activity.dispatchRequestPermissionsResult does, so that the app may ask again.
                ReflectionHelpers.setField(top(), "mHasCurrentPermissionsRequest", false);
                System.out.println("host: the user allows " + String.join(", ", request.requestedPermissions));
            } else {
                outside.add(intent);
                System.out.println("host: opens outside the app: " + intent);
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Robolectric.buildService(Host.<Service>componentClass(intent), intent).create().startCommand(0, 1);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            show("dialog", dialog.getWindow().getDecorView());
        }
    }

    /** Runs the host until the condition holds; background work gets up to 20 s. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    /** Lets simulated time pass: the main thread's delayed work runs and due alarms fire. */
    public void advance(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 1000) {
            long stepMs = Math.min(1000, duration.toMillis() - ms);
            for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) setAt.putIfAbsent(alarm, System.currentTimeMillis() - offset);
            offset += stepMs;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
                // Due once the app's clock then, run on by the time simulated since, reaches the trigger.
                if (alarm.triggerAtTime <= setAt.computeIfAbsent(alarm, a -> System.currentTimeMillis() - offset) + offset) fire(alarm);
            }
            for (int i = 0; i < 5; i++) {
                step();
                sleep(10);
            }
        }
    }

    /** The app's alarm for the given service or receiver (the last one set), or null. */
    public ScheduledAlarm alarm(Class<?> target) {
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) found = alarm;
        }
        return found;
    }

    /** Fires the app's alarm for the given service or receiver now, as when it falls due. */
    public void fire(Class<?> target) {
        ScheduledAlarm alarm = alarm(target);
        if (alarm == null) throw new AssertionError("no alarm for " + target.getSimpleName());
        fire(alarm);
        step();
    }

    private void fire(ScheduledAlarm alarm) {
        long set = setAt.getOrDefault(alarm, System.currentTimeMillis() - offset);
        setAt.remove(alarm);
        alarms().fireAlarm(alarm);
        // A repeating alarm comes back one interval on, by the clock that it was set by.
        for (ScheduledAlarm next : alarms().getScheduledAlarms()) {
            if (alarm.interval > 0 && next.operation == alarm.operation) setAt.putIfAbsent(next, set);
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The device's GPS fix. */
    public void locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private void close(ActivityController<? extends Activity> controller) {
        task.remove(controller);
        controller.close();
    }

    /** Prints the top screen and saves its picture. */
    public void show() {
        show(top().getClass().getSimpleName(), top().getWindow().getDecorView());
    }

    private void show(String name, View view) {
        System.out.println("host: screen " + (++screens) + ": " + name + " " + texts(view, new ArrayList<>()));
        if (pictures == null || view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        pictures.mkdirs();
        File file = new File(pictures, String.format("%02d-%s.png", screens, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> texts(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> componentClass(Intent intent) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
