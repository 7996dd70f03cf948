/*
 * Robolectric tests of NewPlayerActivity, reached through AppFlow from a tap on a reciter's surah
 * list. They cover where playback comes from (the stream, a stored file, or nothing when offline),
 * the transport buttons, the timer labels and seek bar, and next and previous at the ends of the
 * list. They also cover shuffle and repeat, what follows a completed surah, the playlist dialog,
 * leaving the screen, and pausing for calls and lost audio focus. Every source is served as a
 * 1:02:03 track that prepares without delay unless a test says otherwise. The MediaPlayer is read
 * through AppFlow.player, so the tests check its real state and not the screen alone.
 */
package fr.sydemex.holyquranpro;

import static fr.sydemex.holyquranpro.AppFlow.FIRST_RECITER;
import static fr.sydemex.holyquranpro.AppFlow.idle;
import static fr.sydemex.holyquranpro.AppFlow.player;
import static fr.sydemex.holyquranpro.AppFlow.store;
import static fr.sydemex.holyquranpro.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NewPlayerActivityTest {

    /** 1:02:03, so that both timer label forms show. */
    private static final int DURATION = 3723000;

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void serveEveryRecitation() {
        // Zero preparation delay means one idle of the main looper takes the surah from loading to
        // playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /**
     * Idles after setup so the surah has finished loading and started. Tests that need the loading
     * state call AppFlow.openSurah directly instead.
     */
    private static NewPlayerActivity playing(int row, int surah) {
        NewPlayerActivity activity = AppFlow.openSurah(row, surah).get();
        idle();
        return activity;
    }

    private static void click(NewPlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the drawable resource the button currently shows, which is how the play, repeat and
     * shuffle states are read.
     */
    private static int image(NewPlayerActivity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void streamsTheGivenSurahFromItsUrlWhenOnline() throws Exception {
        NewPlayerActivity activity = playing(0, 1);

        assertEquals("Al-Baqara", text(activity, R.id.songTitle));
        assertEquals(FIRST_RECITER, text(activity, R.id.title));
        MediaPlayer mp = player(activity);
        assertTrue(mp.isPlaying());
        // Online with no stored file, the data source is the surah's URL from the asset, 002 for
        // Al-Baqara.
        assertEquals(DataSource.toDataSource("https://recitation.example.org/alafasy/002.mp3"),
                shadowOf(mp).getDataSource());
        assertFalse("loading ends", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));
    }

    @Test
    public void playsTheStoredCopyWithAToast() throws Exception {
        // With the file present, the player uses its path instead of the URL and shows a toast.
        File file = store(FIRST_RECITER, "Al-Fatiha");

        NewPlayerActivity activity = playing(0, 0);

        assertEquals(app.getString(R.string.surah_playing_internal_memory), ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player(activity)).getDataSource());
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void offlineWithoutAStoredCopyToastsAndEndsLoading() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile and Wi-Fi are both marked disconnected, so no network remains.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }

        NewPlayerActivity activity = playing(0, 0);

        assertEquals(app.getString(R.string.connecter_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(player(activity).isPlaying());
        assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));
    }

    @Test
    public void playPauseAlsoPressedWhileLoading() throws Exception {
        // Without an idle, the surah is still preparing when the button is pressed.
        NewPlayerActivity activity = AppFlow.openSurah(0, 0).get();

        click(activity, R.id.btnPlay);
        // The press already shows the play image. The pause is kept, so the end of preparation
        // does not start playback.
        assertEquals("pressed while loading", R.drawable.btn_play, image(activity, R.id.btnPlay));
        assertFalse("stays paused once loaded", player(activity).isPlaying());

        click(activity, R.id.btnPlay);
        assertTrue(player(activity).isPlaying());
        assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));

        click(activity, R.id.btnPlay);
        assertFalse(player(activity).isPlaying());
        assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));
    }

    @Test
    public void forwardAndBackFiveSecondsClampedAtBothEnds() throws Exception {
        NewPlayerActivity activity = playing(0, 0);
        // Pausing first keeps the position still between the seeks, so the offsets can be compared
        // exactly.
        click(activity, R.id.btnPlay);
        MediaPlayer mp = player(activity);
        int start = mp.getCurrentPosition();

        click(activity, R.id.btnForward);
        assertEquals(start + 5000, mp.getCurrentPosition());
        click(activity, R.id.btnBackward);
        // Two backward steps from start + 5000 would go below zero, and the position stops at 0.
        click(activity, R.id.btnBackward);
        assertEquals(0, mp.getCurrentPosition());

        mp.seekTo(DURATION - 2000);
        idle();
        click(activity, R.id.btnForward);
        // From 2000 ms before the end, forward stops at the duration and does not pass it.
        assertEquals(DURATION, mp.getCurrentPosition());
    }

    @Test
    public void timerLabelsFollowPlaybackAndTheSeekBarSeeks() throws Exception {
        NewPlayerActivity activity = playing(0, 0);

        // After 65500 ms of playback, the current label shows 65 whole seconds as 1:05, and the
        // total shows the hours form, 1:02:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65500));
        assertEquals("1:05", text(activity, R.id.songCurrentDurationLabel));
        assertEquals("1:02:03", text(activity, R.id.songTotalDurationLabel));
        SeekBar seekBar = activity.findViewById(R.id.songProgressBar);
        // 65500 / 3723000 × 100 is about 1.76, which is truncated to 1.
        assertEquals(1, seekBar.getProgress());

        activity.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        activity.onStopTrackingTouch(seekBar);
        idle();
        // Progress 50 of a 3723000 ms track gives 3723000 × 50 / 100 = 1861500, half the duration.
        assertEquals(DURATION / 2, player(activity).getCurrentPosition());
    }

    @Test
    public void nextWrapsToTheFirstAndPreviousStaysAtTheFirst() throws Exception {
        NewPlayerActivity activity = playing(0, 113);
        assertEquals("An-Nas", text(activity, R.id.songTitle));

        // Next from the last surah, index 113, wraps to index 0.
        click(activity, R.id.btnNext);
        assertEquals("Al-Fatiha", text(activity, R.id.songTitle));
        // Previous at index 0 stays there and does not wrap to the end.
        click(activity, R.id.btnPrevious);
        assertEquals("Al-Fatiha", text(activity, R.id.songTitle));
        click(activity, R.id.btnNext);
        assertEquals("Al-Baqara", text(activity, R.id.songTitle));
        assertTrue(player(activity).isPlaying());
        click(activity, R.id.btnPrevious);
        assertEquals("Al-Fatiha", text(activity, R.id.songTitle));
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndImages() {
        NewPlayerActivity activity = playing(0, 0);

        click(activity, R.id.btnRepeat);
        assertEquals(app.getString(R.string.repetition_activee), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_repeat_focused, image(activity, R.id.btnRepeat));

        // Turning shuffle on also turns repeat off, as the repeat image shows.
        click(activity, R.id.btnShuffle);
        assertEquals(app.getString(R.string.aleatoire_activee), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_shuffle_focused, image(activity, R.id.btnShuffle));
        assertEquals("shuffle turns repeat off", R.drawable.btn_repeat, image(activity, R.id.btnRepeat));

        click(activity, R.id.btnShuffle);
        assertEquals(app.getString(R.string.aleatoire_desactivee), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_shuffle, image(activity, R.id.btnShuffle));

        // Shuffle cleared repeat, so the first click turns it on and the second turns it off with
        // the off toast.
        click(activity, R.id.btnRepeat);
        click(activity, R.id.btnRepeat);
        assertEquals(app.getString(R.string.repetition_desactivee), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_repeat, image(activity, R.id.btnRepeat));
    }

    @Test
    public void completionPlaysTheNextSurahOrRepeatsOrShuffles() throws Exception {
        NewPlayerActivity activity = playing(0, 113);

        // Completion after the last surah continues with the first, the same as the next button.
        shadowOf(player(activity)).invokeCompletionListener();
        idle();
        assertEquals("after the last comes the first", "Al-Fatiha", text(activity, R.id.songTitle));

        // Letting Al-Fatiha run past its full length triggers completion from playback itself,
        // which moves on to Al-Baqara.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1000));
        assertEquals("Al-Baqara", text(activity, R.id.songTitle));

        click(activity, R.id.btnRepeat);
        // With repeat on, completion plays the same surah again.
        shadowOf(player(activity)).invokeCompletionListener();
        idle();
        assertEquals("Al-Baqara", text(activity, R.id.songTitle));
        assertTrue(player(activity).isPlaying());

        // Shuffle turns repeat off. Completion then plays some surah, so only playback is checked.
        click(activity, R.id.btnShuffle);
        shadowOf(player(activity)).invokeCompletionListener();
        idle();
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void playlistShowsTheSurahsAndATapPlaysOne() throws Exception {
        store(FIRST_RECITER, "Al-Maida");
        NewPlayerActivity activity = playing(0, 0);

        click(activity, R.id.btn_playlist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dialog_playlist_list_listview_category);
        assertEquals(114, list.getAdapter().getCount());
        // Row 4 is Al-Maida, stored above, so of these two rows only it shows the mark.
        View stored = list.getAdapter().getView(4, null, list);
        assertEquals("Al-Maida", text(stored, R.id.tv_item_1));
        assertEquals(View.VISIBLE, stored.findViewById(R.id.tv_item_download).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list)
                .findViewById(R.id.tv_item_download).getVisibility());

        // Tapping row 3 plays An-Nisa and closes the dialog.
        shadowOf(list).performItemClick(3);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("An-Nisa", text(activity, R.id.songTitle));
        assertTrue(player(activity).isPlaying());

        click(activity, R.id.btn_playlist);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_playlist_imageview_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void homeReturnsToTheReciterListAndStopsPlayback() throws Exception {
        NewPlayerActivity activity = playing(0, 0);

        click(activity, R.id.btn_home);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReciterFr.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to a reciter list already in the back stack instead of stacking a new
        // one on top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(player(activity).isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ringingCallPausesAndIdleResumes() throws Exception {
        NewPlayerActivity activity = playing(0, 0);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // The asserts follow without an idle, so the pause happens inside the call-state callback
        // itself.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        assertFalse(player(activity).isPlaying());
        assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertTrue(player(activity).isPlaying());
        assertEquals(R.drawable.btn_pause, image(activity, R.id.btnPlay));
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() throws Exception {
        NewPlayerActivity activity = playing(0, 0);
        // The listener the player registered with its last focus request; the test calls it by
        // hand below.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(
                (AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player(activity).isPlaying());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player(activity).isPlaying());

        // A pause made by the user during playback is not undone by a later gain. Only a pause
        // caused by the loss is undone.
        click(activity, R.id.btnPlay);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse("a pause of the user's holds", player(activity).isPlaying());
        assertEquals(R.drawable.btn_play, image(activity, R.id.btnPlay));
    }

    @Test
    public void focusLostWhileLoadingStartsTheSurahOnceRegained() throws Exception {
        // A 1000 ms preparation delay keeps the surah loading while focus is lost.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 1000));
        NewPlayerActivity activity = AppFlow.openSurah(0, 0).get();
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(
                (AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the second, preparation has finished but the lost focus has kept the surah from
        // starting.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player(activity)).getState());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void backKeyStopsPlaybackAndClosesTheScreen() throws Exception {
        NewPlayerActivity activity = playing(0, 0);
        MediaPlayer mp = player(activity);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // END is the shadow state after release, so back both releases the player and finishes the
        // screen.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertTrue(activity.isFinishing());
    }
}
