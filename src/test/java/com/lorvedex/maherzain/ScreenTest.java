/*
 * Puts each listed audio screen through the same user tasks, working only its real activity: taps,
 * menus, context menus, the seek bar and rotation. Each test gets a new Device. It runs the
 * services the app starts, gives every track 60000 ms, runs background tasks at once and serves
 * the pages the app fetches. Almost every action is followed by device.settle(), so started
 * services and main-thread work finish before the asserts. Asserts read the Device's single
 * AudioService and AudioCacheService, view text, toasts, dialogs and preferences. Resource names
 * are built from the screen's name, so every listed screen needs its own titled arrays.
 */
package com.lorvedex.maherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The eight jobs of an audio screen, driven through the real activity as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The runner builds one test class instance per entry, and "{0}" names each run after its
     * screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name must be an Activity class in this package with its own resources under that
        // name as prefix.
        return Arrays.asList(new Object[][]{
                {"Audio526198"},
                {"Audio526199"},
                {"Audio526200"},
                {"Audio526201"},
                {"Audio526203"},
                {"Audio526204"},
                {"Audio526205"},
                {"Audio526207"},
                {"Audio526208"},
                {"Audio526209"},
                {"Audio526210"}});
    }

    /**
     * The feed's single episode; the caching test downloads it and then expects playback to open
     * the cached file.
     */
    private static final String EPISODE = "http://podcast.example.com/episode1.mp3";

    private final String screen;
    private Device device;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // A new Device clears the cache maps and sets up media timing, the executor and the web
        // for this test alone.
        device = new Device();
        // External storage reads as mounted, as a device with a card would report it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Drops the LocalBroadcastManager singleton and its receivers, so the next test starts
        // without them.
        device.close();
    }

    @SuppressWarnings("unchecked")
    private void launch() throws Exception {
        // device.launch also settles, so the screen's started services have run before the test
        // goes on.
        controller = device.launch((Class<? extends Activity>) Class.forName("com.lorvedex.maherzain." + screen));
        activity = controller.get();
    }

    /**
     * Looks up "<screen>_track_<suffix>"; for Audio526198 and "titles" that is
     * Audio526198_track_titles, the array AudioServiceTest uses.
     */
    private String[] array(String suffix) {
        return device.app.getResources().getStringArray(device.app.getResources()
                .getIdentifier(screen + "_track_" + suffix, "array", device.app.getPackageName()));
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView recycler = recycler();
        // A RecyclerView binds rows only in layout, so it is measured and laid out at 480 by 4000
        // pixels before a holder is asked for.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Linear search of the adapter by each item's uri; a uri not listed fails the test rather than
     * returning -1.
     */
    private int indexOf(String uri) {
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            if (uri.equals(((AudioItem) ((TrackListAdapter) recycler().getAdapter()).getItem(i)).uri))
                return i;
        }
        throw new AssertionError(uri + " is not in the list");
    }

    /**
     * Clicks the view, then settles, so the service intents the click started have run.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        device.settle();
    }

    private void menu(int id) {
        // Picks the options menu item by id and settles as a click does.
        shadowOf(activity).clickMenuItem(id);
        device.settle();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void contextMenu(int position, int titleId) {
        // performLongClick must return true, which means a handler took the press; the context
        // menu then shows as the latest dialog, an AlertDialog.
        assertTrue(row(position).performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        android.widget.ListView list = ((android.app.AlertDialog) menu).getListView();
        String title = activity.getString(titleId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            // Titles are CharSequences, so contentEquals compares them with the resource string.
            if (title.contentEquals(item.getTitle())) {
                // The item is handed to the activity directly, then the menu is closed and the app
                // settled.
                activity.onContextItemSelected(item);
                menu.dismiss();
                device.settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService player() {
        return device.service(AudioService.class);
    }

    private void play(int position) {
        row(position).performClick();
        device.settle();
    }

    private Intent sharedText() {
        // Sharing starts an activity; only the next one started is checked, and it must be a SEND.
        Intent shared = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared;
    }

    @Test
    public void opensWithItsTitleTracksAndControls() throws Exception {
        launch();
        // The expected title is the "<screen>_activity_title" string.
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title",
                "string", activity.getPackageName())), activity.getTitle().toString());
        String[] titles = array("titles");
        // The radio list's entry becomes its two stations, the feed's its one episode.
        assertEquals(titles.length + 1, recycler().getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Station Two", ((TextView) row(indexOf("http://radio.example.com/two")).findViewById(R.id.title)).getText().toString());
        assertTrue(shown(R.id.play));
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        // With no track loaded the total reads zero.
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        launch();
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        assertEquals(array("titles")[0], player().getCurrentItem().title);
        assertTrue(text(R.id.track_title).contains(array("titles")[0]));
        assertTrue(shown(R.id.pause));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // Device gives every track 60000 ms, shown as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // After 2500 ms on the clock the display shows whole seconds, so 2.5 s reads 0:02.
        assertEquals("0:02", text(R.id.time_current));
        // The playing row is marked activated.
        assertTrue(row(0).isActivated());
    }

    @Test
    public void controlsPauseResumeSeekSkipAndStop() throws Exception {
        launch();
        play(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 30000 ms would; the
        // position must then fall in [30000, 31000) and read 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.settle();
        assertTrue(player().getPosition() >= 30000 && player().getPosition() < 31000);
        assertEquals("0:30", text(R.id.time_current));
        click(R.id.next);
        assertEquals(array("titles")[1], player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(array("titles")[0], player().getCurrentItem().title);
        // Stop brings back the play button and resets the current time to 0:00.
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        launch();
        // Each tap moves repeat on one step: the first to the current song, the second to all
        // songs, each with its own toast.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        // The modes are kept in this preferences file under REPEAT_MODE and PLAYLIST_MODE as the
        // enum names.
        android.content.SharedPreferences prefs = activity.getSharedPreferences("com.lorvedex.maherzain.AudioActivity", 0);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // The options menu shows the kept modes checked, also after the screen starts again.
        menu(R.id.repeat_mode_single);
        // The screen is destroyed and launched again, so the checked items come from the kept
        // modes.
        controller.pause().stop().destroy();
        launch();
        Menu options = shadowOf(activity).getOptionsMenu();
        // Called by hand so the menu sets its check marks before they are read.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenuRefreshesGoesToTheTrackStopsAndShares() throws Exception {
        launch();
        // Serves the station list with one more station; after refresh the list has two rows more
        // than the title array instead of one.
        device.web.page("/stations.m3u", Web.RADIO_LIST + "#EXTINF:-1,Station Three\nhttp://radio.example.com/three?id=3\n");
        menu(R.id.refresh);
        assertEquals(array("titles").length + 2, recycler().getAdapter().getItemCount());
        menu(R.id.goto_current_track);
        // With no track playing, going to the current track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Nothing plays yet, so the shared text names the app; after row 1 plays it names that
        // track.
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                sharedText().getStringExtra(Intent.EXTRA_TEXT));
        play(1);
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, array("titles")[1]), sharedText().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        // Stop from the options menu stops the service as the stop button does.
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
    }

    @Test
    public void trackContextMenuShowsInfoSetsSoundsAndShares() throws Exception {
        // Tags the first asset's file before launch, so its info shows them; no album tag is set,
        // so the album field stays hidden.
        device.tagAsset(array("files")[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist One");
        device.tagAsset(array("files")[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        launch();
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Artist One", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        info.dismiss();

        // A live station's status comes from its server over HTTP. (Robolectric prepares a managed
        // dialog only when it creates it, so the second dialog is shown by a new screen.)
        controller.pause().stop().destroy();
        launch();
        // The info for a live station shows the song title and listener counts its server reports.
        contextMenu(indexOf("http://radio.example.com/one"), R.string.audio_context_menu_track_info);
        info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Live Song"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(activity.getString(R.string.metadata_current_listeners, 3, 5)));
        info.dismiss();

        // Granted so the screen can set the device's sounds from a track.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 becomes the ringtone and row 1 the alarm sound, each a non-null default URI
        // afterwards.
        contextMenu(0, R.string.audio_context_menu_ringtone);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        // A live stream can't become a sound.
        contextMenu(indexOf("http://radio.example.com/one"), R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Sharing row 2 from its context menu puts its title in the text.
        contextMenu(2, R.string.audio_context_menu_share);
        assertTrue(sharedText().getStringExtra(Intent.EXTRA_TEXT).contains(array("titles")[2]));
    }

    @Test
    public void aStationWithoutAStatusPageIsAskedOnlyOnce() throws Exception {
        // With this page gone the station's status request gets no answer; the dialog still opens
        // with the station's own title.
        device.web.pages.remove("/7.html");
        launch();
        for (int i = 0; i < 2; i++) {
            contextMenu(indexOf("http://radio.example.com/one"), R.string.audio_context_menu_track_info);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals("Station One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            info.dismiss();
        }
        // Two info requests must lead to only one request for the missing page, so the failed
        // lookup is kept between them.
        assertEquals(1, Collections.frequency(device.web.requests, "/7.html"));
    }

    @Test
    public void remoteTracksAreCachedWhenThePlayerTypeAsksForIt() throws Exception {
        // Set before launch, so the screen reads DOWNLOAD_FIRST as its player type.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                .putString("player_type", PlayerType.DOWNLOAD_FIRST.name()).commit();
        launch();
        int episode = indexOf(EPISODE);
        contextMenu(episode, R.string.audio_context_menu_download);
        // The Device's single cache instance is the one the download ran on.
        AudioCacheService cache = device.service(AudioCacheService.class);
        assertTrue(cache.isDownloaded(EPISODE));
        assertTrue(new File(cache.getPath(EPISODE)).exists());
        // The list shows what the cache holds when the screen comes back.
        controller.pause().stop().destroy();
        launch();
        // The relaunched list shows the episode's cache state from the cache service.
        assertEquals("Downloaded", ((TextView) row(episode).findViewById(R.id.cache_state)).getText().toString());
        play(episode);
        // The service's MediaPlayer is read through reflection; its source must be the cached
        // file, not the episode's URL.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player(), "player");
        assertEquals(DataSource.toDataSource(cache.getPath(EPISODE)), shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void rotationKeepsThePlayerStateAndTheTrackInfoDialog() throws Exception {
        // The title tag gives row 0's info a title to show.
        device.tagAsset(array("files")[0], MediaMetadataRetriever.METADATA_KEY_TITLE, array("titles")[0]);
        launch();
        play(1);
        contextMenu(0, R.string.audio_context_menu_track_info);
        // A recreate makes a new activity instance, so it is fetched again before any view lookup.
        controller.recreate();
        device.settle();
        activity = controller.get();
        assertTrue(text(R.id.track_title).contains(array("titles")[1]));
        assertTrue(shown(R.id.pause));
        // The rebuilt list keeps the same row count as at launch.
        assertEquals(array("titles").length + 1, recycler().getAdapter().getItemCount());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(array("titles")[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        // Turned while the tags are still being read: the new screen prepares the restored
        // progress dialog, as Android does, before its playlist is back, and reads them again.
        info.dismiss();
        // An executor that drops tasks leaves the tag read unstarted, so its progress dialog stays
        // up; running tasks at once is restored straight after.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The id and the dialog are kept so they can be handed to the new screen after the turn.
        int gettingInfo = shadowOf(activity).getLastShownDialogId();
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.recreate();
        activity = controller.get();
        // Robolectric does not prepare a restored managed dialog, so onPrepareDialog is called by
        // reflection with the saved id and dialog.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                ReflectionHelpers.ClassParameter.from(int.class, gettingInfo),
                ReflectionHelpers.ClassParameter.from(Dialog.class, progress));
        // Settling runs the new read of the tags, whose info dialog must show row 0's title.
        device.settle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(array("titles")[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
