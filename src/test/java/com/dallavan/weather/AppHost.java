package com.dallavan.weather;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.weather.services.WeatherService;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

// The host's part under Robolectric: a real clock, the main looper idled while background work
// finishes, and the system's answer to Dexter's permission prompt. Used by the start and the tests.
public class AppHost
{
    // A fresh host: the wall clock at the real time, and no Dexter state from an earlier run
    public static void start() throws Exception
    {
        // Robolectric's clock starts at a fixed point; the app compares saved times against now,
        // so it must be real.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Dexter keeps a static instance; a request left from an earlier run would stay pending.
        // This breaks if the field is renamed.
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // Idles the main looper until the background work has finished and a second has passed quietly
    public static void settle() throws InterruptedException
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Caps the wait at 20 real seconds so stuck work can't hang a test.
        long deadline = Instant.now().plusSeconds(20).toEpochMilli();
        // Needs 10 quiet rounds in a row, 10 × 100 ms = 1 s of looper time; any busy round resets
        // the count.
        for (int quiet = 0; quiet < 10 && Instant.now().toEpochMilli() < deadline; )
        {
            // Each round advances Robolectric's clock by 100 ms and runs what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            // Gives pool threads real time to pick up work the looper posted.
            Thread.sleep(20);
        }
    }

    // Answers the permission prompt that Dexter started
    public static void answerPermission(boolean granted) throws InterruptedException
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        // The next started activity is consumed even when it isn't Dexter's, and then nothing is
        // answered.
        if (prompt == null || !DexterActivity.class.getName().equals(prompt.getComponent().getClassName()))
        {
            return;
        }
        DexterActivity activity = Robolectric.buildActivity(DexterActivity.class, prompt).setup().get();
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        if (granted)
        {
            // Granted in the shadow first, so a later permission check agrees with the result
            // delivered.
            shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(42, new String[] {permission},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        settle();
    }

    // The texts a view shows, one a line
    public static String screen(View view)
    {
        // Hidden views and everything under them are left out.
        if (view == null || view.getVisibility() != View.VISIBLE)
        {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            // Every text gets the same two-space indent, whatever its depth.
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                text.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    // Runs the services the app started; then the notifications shown, "title: text" each
    public static List<String> runServices() throws InterruptedException
    {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
        {
            // Every started service is built as WeatherService and sent its intent once.
            Robolectric.buildService(WeatherService.class, service).create().startCommand(0, 1);
        }
        // Waits for the pool work that posts the notification.
        settle();
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
        {
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return shown;
    }

    public static String dialog(Dialog dialog)
    {
        // A null or closed dialog counts as empty.
        return dialog == null || !dialog.isShowing() ? "" : screen(dialog.getWindow().getDecorView());
    }
}
