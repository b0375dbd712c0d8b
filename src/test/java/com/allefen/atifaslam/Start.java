package com.allefen.atifaslam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts a screen as the app starts, from its launcher entry in the manifest, runs it to resumed
 * and prints what it shows: {@code mvn -B -q test -Dtest=Start -Dscreen=Audio385574}.
 * Robolectric is the host. It records started services and hands bound ones no binder, so the
 * static methods here play the system's part for the tests too: each started intent goes to one
 * live instance of its service, and AudioService and AudioCacheService bind to theirs.
 * ShadowMediaPlayer stands in for the decoder: every source plays for a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Class<?>[] BOUND = {AudioService.class, AudioCacheService.class};
    private static Application app;
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static final List<Intent> binds = new ArrayList<>();
    private static int startId;

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio385574");
        ActivityController<? extends Activity> controller = launch(
                Class.forName(Start.class.getPackage().getName() + "." + name).asSubclass(Activity.class));
        Activity screen = controller.get();
        ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
        System.out.println(name + ": " + (bar != null ? bar.getTitle() : screen.getTitle()));
        for (String row : rows(screen))
            System.out.println("  " + row);
        System.out.println("now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        end(controller);
    }

    /** Starts {@code screen} from its launcher intent and runs it to resumed. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
            binds.clear();
            for (Class<?> c : BOUND) {
                IBinder binder = service(c.getName()).onBind(new Intent(app, c));
                for (String action : new String[] {null, "com.allefen.atifaslam.audio.action.START",
                        "com.allefen.atifaslam.audio.action.PLAY"}) {
                    Intent bind = new Intent(action, null, app, c);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, c), binder);
                    if (!"com.allefen.atifaslam.audio.action.PLAY".equals(action))
                        binds.add(bind);
                }
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                ActivityController<T> controller = Robolectric.buildActivity(screen,
                        new Intent(main).setClassName(app, entry.activityInfo.name)).setup();
                settle();
                return controller;
            }
        }
        throw new AssertionError("no launcher entry for " + screen.getName());
    }

    /** Ends the screen and its services, so that nothing of them hears a later test's broadcasts. */
    static void end(ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        services.clear();
        // The cache index outlives the services: the next screen starts with an empty one.
        AudioCacheService.register("audio_cache.dat", null);
        app = null;
    }

    /** The live instance of a service class, created as the system creates it. */
    static Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }).get();
    }

    /** Runs the main looper and hands started intents to their services until both are quiet. */
    static void settle() {
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            // Robolectric lists bind intents with the started ones; the system would not start them.
            if (started != null && !binds.stream().anyMatch(started::filterEquals))
                service(started.getComponent().getClassName()).onStartCommand(started, 0, ++startId);
        } while (started != null);
    }

    /** Settles until {@code done} holds, for work on other threads (at most 20 s). */
    static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; ; ) {
            settle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of each row as the screen's list shows it. */
    static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }
}
