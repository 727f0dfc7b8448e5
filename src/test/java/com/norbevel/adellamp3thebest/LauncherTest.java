/*
 * Shared Robolectric helpers that start the app's screens as Android would, plus two launcher
 * tests. bindAudioService makes bindService hand out the binders of real AudioService and
 * AudioCacheService instances. runStartedServices drains the started-service queue: AudioService
 * intents go to the bound instance, and each IntentService's onHandleIntent runs at once on the
 * test thread. openWithTracks saves a playlist through the screen's PlaylistManager before open
 * builds the screen, and other tests rely on that order: bind, save, create the screen, drain the
 * queue.
 */
package com.norbevel.adellamp3thebest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * The instance bindAudioService last built; runStartedServices sends AudioService intents to
     * it, and tests read its playback state.
     */
    static AudioService audioService;

    /** Runs the service intents the app started, as Android would, until none is left; returns their actions. */
    static List<String> runStartedServices() {
        final List<String> actions = new ArrayList<>();
        Intent intent;
        // Loops until the queue is empty, so intents started while earlier ones are handled are
        // run as well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            // An intent with no component gets an empty name, so its action is recorded and
            // nothing is run.
            final String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(AudioService.class.getName()) && (audioService != null)) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (!name.isEmpty()) {
                try {
                    final Class<?> type = Class.forName(name);
                    // Started services that are neither AudioService nor an IntentService are only
                    // recorded.
                    if (IntentService.class.isAssignableFrom(type)) {
                        final IntentService service = Robolectric.buildService(
                                type.asSubclass(IntentService.class), intent).create().get();
                        // onHandleIntent is protected, so it is called through reflection; it runs
                        // on the test thread and not on a worker.
                        final java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(service, intent);
                    }
                } catch (ReflectiveOperationException e) {
                    // An exception thrown inside the service arrives wrapped by invoke and fails
                    // the test as an AssertionError.
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent lets the main-thread work it posted run before the next
            // intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    /** Opens a screen as the app starts it, with the services it starts run. */
    static <T extends android.app.Activity> T open(Class<T> screen) {
        // The binders are set up before the screen is created, so any bindService call during
        // setup receives them.
        bindAudioService();
        final T activity = Robolectric.buildActivity(screen).setup().get();
        runStartedServices();
        return activity;
    }

    /** Opens a screen on a saved playlist of these tracks (types may be null). */
    static <T extends android.app.Activity> T openWithTracks(Class<T> screen, String[] types, String... paths) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Application app = RuntimeEnvironment.getApplication();
        final Playlist playlist = new Playlist.PlaylistBuilder("saved", "Saved").addTracks(paths, null, null, types).build();
        // Only the two screens are known; any class other than Audio500720 uses Audio501414's
        // manager.
        if (screen == Audio500720.class) {
            Audio500720_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio501414_PlaylistManager.setCurrentPlaylist(playlist);
        }
        try {
            // The action, manager class and file name all come from the screen's name; Audio500720
            // gives Audio500720_PlaylistManager and Audio500720_playlist.json.
            app.startService(new Intent("com.norbevel.adellamp3thebest." + screen.getSimpleName() + ".PlaylistManager.action.SAVE",
                    null, app, Class.forName(screen.getName() + "_PlaylistManager"))
                    .putExtra("com.norbevel.adellamp3thebest.PlaylistManager.extra.FILENAME", screen.getSimpleName() + "_playlist.json"));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Runs the save before the screen opens, so the screen finds the playlist already stored.
        runStartedServices();
        return open(screen);
    }

    /** Lets bindService hand out the real AudioService's binder, as Android would. */
    static AudioService bindAudioService() {
        try {
            // Each test has a new application; the support library's broadcast manager is static.
            final java.lang.reflect.Field instance =
                    android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // With the field cleared, the next getInstance builds a new manager on the current
            // test's application.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        final AudioService service = Robolectric.buildService(AudioService.class).create().get();
        audioService = service;
        // bindService for AudioService's component now returns this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache service's binder is returned only for an intent with this START action and
        // component.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.norbevel.adellamp3thebest.AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class),
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.onBind(null));
        return service;
    }

    /** The titles the list shows. */
    static List<String> shownTitles(RecyclerView list) {
        // Measuring and laying out makes RecyclerView create its rows; only the rows that fit in
        // 1080x1920 are listed.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void bothScreensStartFromTheirLauncherEntries() {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final List<String> screens = new ArrayList<>();
        for (android.content.pm.ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            screens.add(entry.activityInfo.name);
        }
        assertEquals(java.util.Arrays.asList(Audio500720.class.getName(), Audio501414.class.getName()), screens);
        bindAudioService();
        final Audio501414 second = Robolectric.buildActivity(Audio501414.class,
                new Intent(launcher).setClassName(launcher.getPackage(), screens.get(1))).setup().get();
        // No playlist is saved in this test, yet the second screen starts with three rows.
        assertEquals(3, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void launcherStartsAndListsItsExpandedTracks() {
        final RecyclerView list = open(Audio500720.class).findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // Nothing is saved here either, and the first screen still shows three tracks, starting
        // with "Tone A".
        assertEquals("Tone A", shownTitles(list).get(0));
    }
}
