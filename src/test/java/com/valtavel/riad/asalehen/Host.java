/*
 * Sets up a Robolectric world for the screen tests and drives it until it settles. The constructor
 * makes AsyncTasks run in line, gives every MediaPlayer source a 2000 ms duration and registers
 * two services for binding. service() keeps one instance per class in a map that binding and run()
 * share, so a bound service and a started one are the same object. open() and contextItem() both
 * end with run(), which alternates idling the main looper with delivering queued start intents.
 */
package com.valtavel.riad.asalehen;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the device, shared by the start and the tests: it creates the services the
 * screen binds, runs the services it starts (one instance per class, as Android does), delivers
 * main-looper work, runs AsyncTasks in line, and gives every MediaPlayer data source its media info.
 */
public final class Host {
    /**
     * Tests idle by this many milliseconds to reach a track's end; it shows as a total time of
     * "0:02".
     */
    public static final int TRACK_MILLIS = 2000;
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Pre-incremented before each onStartCommand, so start ids begin at 1 and keep growing across
     * all services.
     */
    private int startId;

    public Host() {
        // The command runs inside execute, so an AsyncTask's background work finishes before
        // execute returns; PlaylistTest.queueTasks swaps this executor to hold tasks instead.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The 0 is the preparation delay, so prepare completes without waiting.
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        // Each service is created here, so onBind runs once per Host and a bind intent with this
        // action and class gets that binder.
        bindable(AudioService.class, "com.valtavel.riad.asalehen.audio.action.START");
        bindable(AudioCacheService.class, "com.example.asalehen.AudioCache.action.START");
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    public ActivityController<Audio221421> open() {
        ActivityController<Audio221421> controller = Robolectric.buildActivity(Audio221421.class).setup();
        run();
        return controller;
    }

    /** Runs main-looper work and every started service until nothing is left to do. */
    public void run() {
        while (true) {
            // Idling first lets posted work start services before the queue is read; the loop ends
            // only when an idle leaves no start intent behind.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Service service;
            try {
                // The class comes from the intent's component, so every start intent must name
                // one; an unknown class becomes IllegalStateException.
                service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.onStartCommand(intent, 0, ++startId);
            // An IntentService hands the intent to its own worker looper, which nothing else runs
            // here; idling it finishes that work before the next pass.
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
    }

    /** Long-presses the row at position and picks its context-menu item of that group; null when absent. */
    public MenuItem contextItem(Audio221421 activity, int position, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills a fresh menu from the row's view; the row must already have a view holder, so the
        // position has to be laid out.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item of the group is selected, and run() delivers whatever it starts
            // before the item is returned.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                run();
                return menu.getItem(i);
            }
        }
        return null;
    }
}
