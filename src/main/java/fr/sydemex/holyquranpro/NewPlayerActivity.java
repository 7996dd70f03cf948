/*
 * Plays an album's tracks passed in the launching intent, streaming each from its address unless a
 * copy exists at external storage/app_name/album/title.mp3, and lets the user download or delete
 * such copies. playSong requests audio focus, replaces the MediaPlayer, picks the source and
 * prepares it asynchronously; onPrepared decides whether to start and launches the mUpdateTimeTask
 * timer loop. Navigation buttons and onCompletion pick an index for playSong, while the play
 * button and the call and focus listeners pause or resume through shared flags. Downloads pass
 * from showMultipleListDialog through downloadLink's checks to downloadSong, which enqueues with
 * DownloadManager and retries after a permission grant.
 */
package fr.sydemex.holyquranpro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import fr.sydemex.holyquranpro.adapter.DeleteListAdapter;
import fr.sydemex.holyquranpro.adapter.DownloadListAdapter;
import fr.sydemex.holyquranpro.adapter.PlayerListAdapter;
import fr.sydemex.holyquranpro.models.DownloadModel;
import fr.sydemex.holyquranpro.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class NewPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Casting System.currentTimeMillis to int keeps only its low 32 bits, so the value is fixed
     * once when the class is initialised and may be negative.
     */
    static int NOTI_ID = (int) System.currentTimeMillis();
    /**
     * Request code passed by checkWritePermissions; onRequestPermissionsResult reacts only to this
     * code and then repeats the saved download.
     */
    public static final int MY_PERMISSIONS_REQUEST_STORAGE = 101;
    public static final int progress_bar_type = 0;
    private TextView songTitleLabel;
    // Media Player
    private MediaPlayer mp;
    // Handler to update UI timer, progress bar etc,.
    private Handler mHandler = new Handler();
    private SeekBar songProgressBar;
    /**
     * Created in onCreate before the first track is prepared; mUpdateTimeTask uses it to format
     * the time labels and compute the bar value, and onStopTrackingTouch uses it to turn a bar
     * position back into milliseconds.
     */
    private Utilities utils;
    private TextView songCurrentDurationLabel;
    private TextView songTotalDurationLabel;
    private ImageButton btnPlay;
    private ImageButton btnForward;
    private ImageButton btnBackward;
    private ImageButton btnNext;
    private ImageButton btnPrevious;
    private ImageButton btnRepeat;
    private ImageButton btnShuffle;
    private NotificationManager notificationManager;
    // Song index
    private int currentSongIndex;
    // Seek seekForwardTime and seekBackwardTime
    private int seekForwardTime = 5000, seekBackwardTime = 5000;
    // Status for shuffle and more
    private boolean isShuffle = false, isRepeat = false;
    /**
     * Set only by the ringing branch of the call listener when it pauses a playing track, so the
     * idle branch resumes just that case; an off-hook pause leaves it false.
     */
    private boolean flagPause = false;
    /**
     * Loading dialog created in onCreate and dismissed by onPrepared or by the offline or failure
     * branch of playSong; later loads find it already dismissed, so the isShowing checks skip it.
     */
    private ProgressDialog myprogress;
    /**
     * Rebuilt from list and list_song each time showMultipleListDialog opens; openDownloadDialog
     * shows these entries directly and openDeleteDialog copies the ones marked as downloaded.
     */
    private ArrayList<DownloadModel> downloadModel;
    /**
     * Points at the download dialog's label only while that dialog is open; the dismiss listener
     * sets it back to null, which stops the loadFreeSpaceData refresh loop.
     */
    private TextView tvFreeSpace;

    /**
     * App indexing client built in onCreate, connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient client;
    private String Download_ID = "SONG";
    /**
     * Album folder under external storage that downloadLink creates, when missing, before
     * enqueuing.
     */
    private File path;

    /**
     * Enqueues downloads in downloadSong and answers the status query in onComplete.
     */
    private DownloadManager downloadManager;
    private SharedPreferences preferences;

    /**
     * True from a granted playSong call until onPrepared, the offline abort or a failed start.
     */
    private boolean loadingStarted = false;
    /**
     * Toggled by the play button only while a track is loading; onPrepared leaves the prepared
     * track unstarted while it is true. Nothing else in this class resets it, so its value carries
     * over to the next load.
     */
    private boolean isPaused = false;
    /**
     * True after a granted request in playSong or a gain callback, false after any loss;
     * onPrepared starts a track on its own only when it is true.
     */
    private boolean mAudioFocusGranted = false;
    /**
     * Cleared when the user or a focus loss pauses and set when the play button or a focus gain
     * starts playback; the gain branch resumes only while it is false.
     */
    private boolean mAudioIsPlaying = false;
    /**
     * Set when a focus loss pauses playback or keeps onPrepared from starting it, and cleared by
     * the user's pause or the resume on regain, so regaining focus resumes only what the loss held.
     */
    private boolean mAudioPausedByFocusLoss = false;
    private String id_album;
    /**
     * Album name from the intent, shown as the title and used as the folder name in every local
     * track path, so it has to match the folder downloadSong writes into.
     */
    private String name_album;
    /**
     * fileNameDownload, message and uri keep the last downloadSong arguments for the retry after a
     * permission grant.
     */
    private String fileNameDownload = "";
    private String message = "";
    private Uri uri;
    /**
     * Used for every focus request and abandonment; it is set here before the first playSong call,
     * which needs it.
     */
    private AudioManager am;
    /**
     * Kept in a field so onDestroy can pass the same listener with LISTEN_NONE to stop call-state
     * updates.
     */
    private PhoneStateListener phoneStateListener;

    /**
     * Builds the screen, reads the track lists from the intent, wires the buttons and loads the
     * track at pos; the download receiver and the call listener registered here are removed in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView, otherwise Android throws, so
        // this call must stay ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.player);
        // Receives every download-complete broadcast; onComplete then narrows the check to the
        // download whose ID is in refId.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Indeterminate loading dialog that stays up until the first track is prepared or its
        // loading is abandoned.
        myprogress = ProgressDialog.show(this,
                getResources().getString(R.string.app_name),
                getResources().getString(R.string.patientez_svp), true);

        myprogress.show();
        // Cancelling the loading dialog leaves the screen through onBackPressed. Otherwise the
        // dialog is dismissed in onPrepared, or in the offline or failure branch of playSong.
        myprogress.setCancelable(true);
        myprogress.setCanceledOnTouchOutside(false);
        myprogress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                onBackPressed();
            }
        });


        am = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Kept in the request field as well as loaded into the banner; showMultipleListDialog
        // checks that field before showing its dialog.
        request = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("E33E0605BE37245342CCDBD460628CFE").build();

        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(request);

        // Without extras, list_song and list stay null and pos stays 0; with them, list_song holds
        // titles and list holds addresses, indexed in parallel so entry i of each describes the
        // same track.
        if (this.getIntent().getExtras() != null) {
            pos = this.getIntent().getIntExtra("pos", 0);
            list_song = this.getIntent().getStringArrayListExtra("list_song");
            list = this.getIntent().getStringArrayListExtra("list");
        }

        // Read even when there are no extras; a null album name would be concatenated as the text
        // "null" inside every local path.
        name_album = this.getIntent().getStringExtra("ALBUM_NAME");
        id_album = this.getIntent().getStringExtra("ALBUM_ID");

        ((TextView) findViewById(R.id.title)).setText(name_album);

        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnForward = (ImageButton) findViewById(R.id.btnForward);
        btnBackward = (ImageButton) findViewById(R.id.btnBackward);
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
        btnRepeat = (ImageButton) findViewById(R.id.btnRepeat);
        btnShuffle = (ImageButton) findViewById(R.id.btnShuffle);
        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        songTitleLabel = (TextView) findViewById(R.id.songTitle);
        songCurrentDurationLabel = (TextView) findViewById(
                R.id.songCurrentDurationLabel);
        songTotalDurationLabel = (TextView) findViewById(
                R.id.songTotalDurationLabel);

        preferences = getPreferences(MODE_PRIVATE);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        ImageButton btnHome = (ImageButton) findViewById(R.id.btn_home);
        ImageButton btnList = (ImageButton) findViewById(R.id.btn_playlist);
        ImageButton btnDownload = (ImageButton) findViewById(R.id.btn_download);


        btnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewPlayerActivity.this,
                        ReciterFr.class);
                // Returns to an existing ReciterFr by clearing the activities above it,
                // then stops playback and closes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                if (mp != null) {
                    mp.stop();
                }
                finish();
            }
        });

        btnList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPlaylistDialog();
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMultipleListDialog();
            }
        });

        // playSong and currentSongIndex both start from the intent's pos; for pos 2 the title and
        // address at index 2 are loaded first.
        ListIndex = pos;

        Log.e("arg1", String.valueOf(ListIndex));
        utils = new Utilities();
        // Set again inside each playSong call, so the bar keeps reporting to this activity after
        // every track change.
        songProgressBar.setOnSeekBarChangeListener(this);
        playSong(ListIndex);
        currentSongIndex = ListIndex;

        // While loadingStarted is true the player is not prepared yet, so the button only flips
        // isPaused and its icon for onPrepared to read; afterwards it pauses or starts mp
        // directly.
        btnPlay.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // while loading, only remember whether to start when ready
                                           if (loadingStarted) {
                                               if (isPaused) {
                                                   isPaused = false;
                                                   btnPlay.setImageResource(R.drawable.btn_pause);
                                               } else {
                                                   isPaused = true;
                                                   btnPlay.setImageResource(R.drawable.btn_play);
                                               }
                                           } else {
                                               if (mp != null && mp.isPlaying()) {
                                                   mp.pause();
                                                   mAudioIsPlaying = false;
                                                   // A pause by the user clears the focus-loss mark, so
                                                   // a later focus gain does not restart a track the
                                                   // user stopped.
                                                   mAudioPausedByFocusLoss = false;
                                                   btnPlay.setImageResource(R.drawable.btn_play);
                                               } else {
                                                   // Resume song
                                                   if (mp != null) {
                                                       mp.start();
                                                       // Marks playback as running for the focus listener;
                                                       // the progress loop is restarted next because it
                                                       // stops rescheduling itself while the player is
                                                       // paused.
                                                       mAudioIsPlaying = true;
                                                       // Changing button image to pause button
                                                       updateProgressBar();
                                                       btnPlay.setImageResource(R.drawable.btn_pause);
                                                   }
                                               }
                                           }
                                       }
                                   }

        );

        // Ignored during loading because the player is not prepared; otherwise seeks 5,000 ms
        // ahead, clamped to the end: at 58,000 of 60,000 ms the target 63,000 lies beyond it, so
        // it seeks to 60,000.
        btnForward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // get current song position
                if (loadingStarted) {
                    return;
                }
                if (mp != null) {
                    int currentPosition = mp.getCurrentPosition();
                    if (currentPosition + seekForwardTime <= mp.getDuration()) {
                        mp.seekTo(currentPosition + seekForwardTime);
                    } else {
                        mp.seekTo(mp.getDuration());
                    }
                }
            }
        });

        // Same loading guard; going back 5,000 ms from 3,000 would give -2,000, so it seeks to 0
        // instead.
        btnBackward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (loadingStarted) {
                    return;
                }
                // get current song position
                if (mp != null) {
                    int currentPosition = mp.getCurrentPosition();
                    if (currentPosition - seekBackwardTime >= 0) {
                        mp.seekTo(currentPosition - seekBackwardTime);
                    } else {
                        mp.seekTo(0);
                    }
                }
            }
        });

        // With shuffle on, Random picks any index from 0 to list.size() - 1, possibly the current
        // one. Otherwise it steps forward and wraps: with 5 tracks, index 4 goes to 0.
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                    mAudioIsPlaying = true;
                }
                if (isShuffle) {
                    // shuffle is on - play a random song
                    Random rand = new Random();
                    currentSongIndex = rand.nextInt(list.size());
                    playSong(currentSongIndex);
                } else {
                    if (list != null
                            && currentSongIndex < (list.size() - 1)) {
                        Log.e("next", String.valueOf(currentSongIndex));
                        playSong(currentSongIndex + 1);
                        // playSong does not read currentSongIndex, so updating it after the call
                        // still leaves it pointing at the track just loaded.
                        currentSongIndex = currentSongIndex + 1;
                    } else {
                        Log.e("next", String.valueOf(currentSongIndex));
                        // play first song
                        playSong(0);
                        currentSongIndex = 0;
                    }
                }

            }
        });

        // Steps back one track; at index 0, or with no list, it loads index 0 again rather than
        // wrapping to the last track.
        btnPrevious.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                    mAudioIsPlaying = true;
                }
                if (list != null
                        && currentSongIndex > 0) {
                    Log.e("next", String.valueOf(currentSongIndex));
                    playSong(currentSongIndex - 1);
                    currentSongIndex = currentSongIndex - 1;
                } else {
                    Log.e("next", String.valueOf(currentSongIndex));
                    // play first song
                    playSong(0);
                    currentSongIndex = 0;
                }

            }
        });

        // Turning repeat on switches shuffle off, and the shuffle handler does the reverse, so
        // onCompletion never sees both set; turning either off leaves the other unchanged.
        btnRepeat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isRepeat) {
                    isRepeat = false;
                    Toast.makeText(getApplicationContext(),
                            R.string.repetition_desactivee, Toast.LENGTH_SHORT).show();
                    btnRepeat.setImageResource(R.drawable.btn_repeat);
                } else {
                    // make repeat to true
                    isRepeat = true;
                    Toast.makeText(getApplicationContext(),
                            R.string.repetition_activee, Toast.LENGTH_SHORT).show();
                    // make shuffle to false
                    isShuffle = false;
                    btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
                    btnShuffle.setImageResource(R.drawable.btn_shuffle);
                }
            }
        });

        // Mirror of the repeat handler: enabling shuffle clears repeat and resets its icon.
        btnShuffle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isShuffle) {
                    isShuffle = false;
                    Toast.makeText(getApplicationContext(),
                            R.string.aleatoire_desactivee, Toast.LENGTH_SHORT).show();
                    btnShuffle.setImageResource(R.drawable.btn_shuffle);
                } else {
                    // make shuffle to true
                    isShuffle = true;
                    Toast.makeText(getApplicationContext(),
                            R.string.aleatoire_activee, Toast.LENGTH_SHORT).show();
                    // make repeat to false
                    isRepeat = false;
                    btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
                    btnRepeat.setImageResource(R.drawable.btn_repeat);
                }
            }
        });

        // handle call
        phoneStateListener = new PhoneStateListener() {
            // A ringing call pauses a playing track and sets flagPause, and the return to idle
            // resumes only that flagged pause. Ring, answer and hang up gives a pause at ringing,
            // nothing at off-hook and a resume at idle. An outgoing call goes off-hook without
            // ringing, so its pause is not undone automatically.
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                try {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        if (mp != null) {
                            try {
                                if (mp.isPlaying()) {
                                    flagPause = true;
                                    btnPlay.setImageResource(R.drawable.btn_play);
                                    mp.pause();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        if (flagPause) {
                            btnPlay.setImageResource(R.drawable.btn_pause);
                            mp.start();
                            flagPause = false;
                        }
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (mp != null) {
                            try {
                                if (mp.isPlaying()) {
                                    btnPlay.setImageResource(R.drawable.btn_play);
                                    mp.pause();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Passes the event on to the base listener after handling it.
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // The listener stays registered until onDestroy switches it to LISTEN_NONE.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }


        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    /**
     * Only defers to the default behaviour, which finishes the activity; the loading dialog's
     * cancel listener relies on this to leave the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Track titles from the intent; playSong shows them and builds local file names from them.
     */
    private ArrayList<String> list_song;
    /**
     * Track addresses from the intent, parsed as URIs for streaming and downloads; every lookup
     * uses one index for both lists, so they need the same order and length.
     */
    private ArrayList<String> list;
    private int ListIndex;
    /**
     * Start index from the "pos" extra, copied into ListIndex and then into currentSongIndex.
     */
    private int pos;

    /**
     * Function to play a song
     *
     * @param index - index of song
     */
    public void playSong(int index) {
        // Does nothing at all when focus is refused, keeping the current player and title.
        // Otherwise it replaces the player and loads the track at index, preferring a stored copy,
        // and playback starts later in onPrepared. Each call requests focus again with the same
        // listener, which then receives later losses and gains.
        int result = am.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // From here until onPrepared, or until the offline abort or failure below, the forward
            // and backward buttons are ignored. The play button only toggles isPaused during this
            // time.
            loadingStarted = true;
            mAudioFocusGranted = true;
            if (list_song != null && list_song.size() > 0) {
                // Displaying Song title
                String songTitle = list_song.get(index);
                songTitleLabel.setText(songTitle);

                // The old player is stopped, reset and released before a new one is made, so only
                // the latest MediaPlayer holds resources.
                if (mp != null) {
                    mp.stop();
                    mp.reset();
                    mp.release();
                }
                try {
                    // Blocks the calling thread for one second before the new player is created;
                    // an interruption only gives up audio focus and loading continues.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    am.abandonAudioFocus(afChangeListener);
                }
                // Cancels the pending progress tick tied to the old player; onPrepared schedules
                // it again for the new one.
                mHandler.removeCallbacks(mUpdateTimeTask);
                // create player
                mp = new MediaPlayer();

                // Changing progress bar
                songProgressBar.setOnSeekBarChangeListener(this);
                mp.setOnCompletionListener(this);

                try {
                    Log.e("arg2", String.valueOf(index));
                    Uri myUri = Uri.parse(list.get(
                            index));

                    // Same path that downloadSong writes to; for album "A" and title "T" it is the
                    // external storage root, then the app_name string resource, then A/T.mp3.
                    String path = Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.app_name)
                            + File.separator + name_album + File.separator + list_song.get(index) + ".mp3";
                    File file = new File(path);
                    // A stored copy wins; the address is streamed only when no copy exists and a
                    // network is connected or connecting.
                    if (!file.exists()) {
                        if (hasConnection()) {
                            mp.setDataSource(getApplicationContext(), myUri);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.connecter_internet, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                            // Offline with no stored copy: loading ends, the bar and play icon
                            // show the stopped state and focus is given up so other apps can play.
                            loadingStarted = false;
                            if (myprogress != null && myprogress.isShowing()) {
                                myprogress.dismiss();
                            }
                            songProgressBar.setProgress(0);
                            songProgressBar.setMax(100);
                            btnPlay.setImageResource(R.drawable.btn_play);
                            am.abandonAudioFocus(afChangeListener);
                            return;
                        }

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.surah_playing_internal_memory, Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                        // Plays the stored copy by its absolute path instead of the address.
                        mp.setDataSource(file.getAbsolutePath());
                    }
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Returns at once; preparation continues in the background and ends in
                    // onPrepared.
                    mp.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure from setDataSource or prepareAsync ends loading and gives up
                    // focus; the icon and the other flags stay as they were.
                    loadingStarted = false;
                    if (myprogress != null && myprogress.isShowing()) {
                        myprogress.dismiss();
                    }
                    am.abandonAudioFocus(afChangeListener);
                }
                // The listener is attached after prepareAsync; the prepared event is delivered
                // through the looper of the thread that created the player, so when playSong runs
                // on the main thread it cannot arrive before this line.
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        loadingStarted = false;
                        if (myprogress != null && myprogress.isShowing()) {
                            myprogress.dismiss();
                        }
                        // Resets the bar to a 0 to 100 range, which mUpdateTimeTask fills from
                        // utils.getProgressPercentage.
                        songProgressBar.setProgress(0);
                        songProgressBar.setMax(100);

                        // Starts only if the user did not press pause while loading and focus has
                        // not been lost in the meantime. Otherwise the track stays prepared and
                        // paused; when only the focus loss held it back, regaining focus starts it.
                        if (!isPaused && mAudioFocusGranted) {
                            mp.start();
                            btnPlay.setImageResource(R.drawable.btn_pause);
                        } else if (!isPaused) {
                            // Marks a track held back only by lost focus, so the gain branch of
                            // afChangeListener can start it later.
                            mAudioPausedByFocusLoss = true;
                        }
                        // Runs even when the track was held back; the task then finds a player
                        // that is not playing and does not reschedule.
                        updateProgressBar();

                    }
                });
            }
        }
    }

    /**
     * Update timer on seekbar
     */
    public void updateProgressBar() {
        // Posts one run of mUpdateTimeTask after 100 ms; the task keeps itself going by reposting
        // while the player plays.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Runnable that refreshes the timer labels and progress bar
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        // Every 100 ms while playing, reads duration and position in milliseconds, shows both
        // through utils.milliSecondsToTimer and moves the bar. Once isPlaying is false it stops
        // reposting, so pause, completion and stop end the loop until updateProgressBar is called
        // again. An IllegalStateException from a player in the wrong state is caught and also ends
        // it.
        @Override
        public void run() {
            try {
                if (mp != null && mp.isPlaying()) {
                    long totalDuration = mp.getDuration();
                    long currentDuration = mp.getCurrentPosition();

                    // Displaying Total Duration time
                    songTotalDurationLabel.setText(utils.milliSecondsToTimer(
                            totalDuration));
                    // Displaying time completed playing
                    songCurrentDurationLabel.setText(utils.milliSecondsToTimer(
                            currentDuration));

                    // Updating progress bar
                    int progress = utils
                            .getProgressPercentage(
                                    currentDuration, totalDuration);
                    songProgressBar.setProgress(progress);

                    // Running this thread after 100 milliseconds
                    mHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Dragging the thumb does nothing here; the seek happens once, when the touch ends, in
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromTouch) {

    }

    /**
     * When user starts moving the progress handler
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * When user stops moving the progress hanlder
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The loop was cancelled when the touch began so it could not move the thumb away; here
        // the bar value is turned into milliseconds from the duration, the player seeks there and
        // the loop resumes.
        if (mHandler != null && mUpdateTimeTask != null && mp != null && utils != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            int totalDuration = mp.getDuration();
            int currentPosition = utils.progressToTimer(
                    seekBar.getProgress(), totalDuration);

            // forward or backward to certain seconds
            mp.seekTo(currentPosition);

            // update timer progress again
            updateProgressBar();
        }
    }

    /**
     * On Song Playing completed if repeat is ON play same song again if shuffle
     * is ON play random song
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        // Runs when a track ends: repeat replays currentSongIndex, shuffle picks any index, and
        // otherwise the next track loads, wrapping from the last to 0; with 3 tracks, the end of
        // index 2 starts index 0.
        if (isRepeat) {
            mp.pause();
            mp.reset();
            playSong(currentSongIndex);
        } else if (isShuffle) {
            // shuffle is on - play a random song
            Random rand = new Random();
            currentSongIndex = rand.nextInt(list.size());
            playSong(currentSongIndex);
        } else {
            Log.e("complete", "complete");
            if (list != null
                    && currentSongIndex < (list.size() - 1)) {
                playSong(currentSongIndex + 1);
                currentSongIndex = currentSongIndex + 1;
            } else {
                // play first song
                playSong(0);
                currentSongIndex = 0;
            }
        }
    }

    /**
     * The back key releases the player, stops the progress loop, cancels notifications when
     * notificationManager is set and finishes, returning true so the default back handling does
     * not also run; if any step throws, the key falls through to that default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                    mp.stop();
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    mp.release();
                }
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
                finish();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Releases the player again, so this also runs after the back key has released it. It also
        // gives up audio focus and unregisters the receiver and the call listener from onCreate.
        super.onDestroy();
        if (mp != null) {
            mp.release();
        }
        if (mHandler != null && mUpdateTimeTask != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
        am.abandonAudioFocus(afChangeListener);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(onComplete);
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Lists the track titles; tapping one stops a playing track, loads the tapped index, records
     * it as current and closes the dialog.
     */
    private void openPlaylistDialog() {
        final Dialog alertDialog = new Dialog(this, R.style.category_dialog);

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_playlist);

        ListView listView = (ListView) alertDialog
                .findViewById(R.id.dialog_playlist_list_listview_category);
        listView.setSelector(R.drawable.listselector);
        // Without titles the list stays empty and nothing can be tapped.
        if (list_song != null) {
            PlayerListAdapter listAdapter = new PlayerListAdapter(
                    NewPlayerActivity.this, list_song, name_album);
            listView.setAdapter(listAdapter);
        }

        ImageView imageViewDialogClose = (ImageView) alertDialog
                .findViewById(R.id.dialog_playlist_imageview_close);

        imageViewDialogClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view,
                                            int position, long id) {

                        if (mp != null && mp.isPlaying()) {
                            mp.stop();
                        }
                        if (list != null
                                && position <= list.size()) {
                            playSong(position);
                            currentSongIndex = position;
                            alertDialog.dismiss();
                        }
                    }
                });

        alertDialog.show();
    }


    /**
     * Shows the entries of downloadModel, so it depends on showMultipleListDialog having built
     * them just before. OK sends each checked entry to downloadLink with " " + name as the
     * notification title and the bare name as the file name.
     */
    private void openDownloadDialog() {
        final Dialog alertDialog = new Dialog(this, R.style.category_dialog);

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_download);

        ListView listView = (ListView) alertDialog
                .findViewById(R.id.dialog_download_list_listview_category);
        final DownloadListAdapter listAdapter = new DownloadListAdapter(
                NewPlayerActivity.this, downloadModel);
        Button btnCancel = (Button) alertDialog
                .findViewById(R.id.dialog_download_btn_cancel);
        CheckBox cb = (CheckBox) alertDialog.findViewById(R.id.dialog_download_select_all);
        // Assigned before loadFreeSpaceData so the first refresh, one second later, finds the
        // label.
        tvFreeSpace = (TextView) alertDialog.findViewById(R.id.activity_download_txt_free_space);

        loadFreeSpaceData();

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Select-all changes only entries not yet downloaded, so stored tracks keep their
                // current mark.
                for (int i = 0; i < downloadModel.size(); i++) {
                    if (!downloadModel.get(i).isDownloaded)
                        downloadModel.get(i).isChecked = isChecked;
                }
                listAdapter.notifyDataSetChanged();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        Button btnOK = (Button) alertDialog
                .findViewById(R.id.dialog_download_btn_ok);

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if (downloadModel != null) {
                    for (int i = 0; i < downloadModel.size(); i++) {
                        if (downloadModel.get(i).isChecked) {
                            // Unchecked before enqueuing, so the entry is not queued twice from
                            // the same list.
                            downloadModel.get(i).isChecked = false;
                            Uri myUri = Uri.parse(downloadModel.get(i).songAddress);
                            downloadLink(myUri, " " + downloadModel.get(i).songName, downloadModel.get(i).songName);
                        }
                    }
                }

            }
        });

        // Clearing the label ends the free-space refresh loop at its next tick.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                tvFreeSpace = null;
            }
        });

        listView.setAdapter(listAdapter);

        alertDialog.show();
    }

    /**
     * Each run posts the next one second later, but only while storage is mounted and tvFreeSpace
     * is set; with 2048.0 MB free the label reads the free_space text, " 2048.0 ", then the
     * unit_mb text.
     */
    private void loadFreeSpaceData() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // refresh the free space label every second while the dialog is open
                if (isSdPresent()) {
                    if (tvFreeSpace != null) {
                        tvFreeSpace.setText(getResources().getString(R.string.free_space) + " " + getAvailableSpaceInMB() + " " + getResources().getString(R.string.unit_mb));
                        loadFreeSpaceData();
                    }
                }
            }
        }, 1000);
    }


    /**
     * Offers only entries of downloadModel whose file exists, deletes the checked files at the
     * same path playSong checks, and closes with a success toast once at least one file was
     * removed; with nothing removed the dialog stays open and asks for a selection.
     */
    private void openDeleteDialog() {
        final ArrayList<DownloadModel> deleteModel = new ArrayList<>();
        for (int i = 0; i < downloadModel.size(); i++) {
            if (downloadModel.get(i).isDownloaded) {
                deleteModel.add(downloadModel.get(i));
            }
        }

        final Dialog alertDialog = new Dialog(NewPlayerActivity.this, R.style.category_dialog);

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_delete);

        ListView listView = (ListView) alertDialog
                .findViewById(R.id.dialog_download_list_listview_category);
        final DeleteListAdapter listAdapter = new DeleteListAdapter(
                NewPlayerActivity.this, deleteModel);
        Button btnCancel = (Button) alertDialog
                .findViewById(R.id.dialog_download_btn_cancel);
        CheckBox cb = (CheckBox) alertDialog.findViewById(R.id.dialog_download_select_all);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int i = 0; i < deleteModel.size(); i++) {
                    if (deleteModel.get(i).isDownloaded)
                        deleteModel.get(i).isChecked = isChecked;
                }
                listAdapter.notifyDataSetChanged();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        Button btnOK = (Button) alertDialog
                .findViewById(R.id.dialog_download_btn_ok);

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean isDelete = false;
                if (deleteModel != null) {
                    for (int i = 0; i < deleteModel.size(); i++) {
                        if (deleteModel.get(i).isDownloaded && deleteModel.get(i).isChecked) {
                            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.app_name)
                                    + File.separator + name_album + File.separator + deleteModel.get(i).songName + ".mp3";
                            File file = new File(path);
                            if (file.exists()) {
                                isDelete = true;
                                file.delete();
                                // Deleted entries stay in the list with their marks; the adapter
                                // is only redrawn.
                                listAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                    if (isDelete) {
                        alertDialog.dismiss();
                        Toast.makeText(NewPlayerActivity.this, R.string.surah_deleted_sucessfully, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewPlayerActivity.this, R.string.please_select_surah_to_delete, Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });

        listView.setAdapter(listAdapter);

        alertDialog.show();
    }


    /**
     * Asks whether to download the current track; the header joins the voulez_vous_telecharger
     * string, the title and the interogation string with spaces. OK passes the title and address
     * at currentSongIndex to downloadLink.
     */
    private void openAreyouSureDialog() {
        final Dialog alertDialog = new Dialog(this, R.style.category_dialog);

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_are_you_sure);

        TextView tvHeader = (TextView) alertDialog
                .findViewById(R.id.are_you_sure_header_text);
        tvHeader.setText(getString(R.string.voulez_vous_telecharger) + " " + list_song.get(currentSongIndex) + " " + getResources().getString(R.string.interogation));

        Button btnCancel = (Button) alertDialog
                .findViewById(R.id.are_you_sure_btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        Button btnOK = (Button) alertDialog
                .findViewById(R.id.are_you_sure_btn_ok);

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // The model object only carries the name and address passed on below.
                DownloadModel download = new DownloadModel();
                download.songName = list_song.get(currentSongIndex);
                download.songAddress = list.get(currentSongIndex);
                Uri myUri = Uri.parse(download.songAddress);
                downloadLink(myUri, " " + download.songName, download.songName);
            }
        });

        alertDialog.show();
    }


    /**
     * Rebuilds downloadModel with one entry per address, marking an entry downloaded when its
     * local file exists; isDelete becomes true if any one exists, which shows the delete option.
     * For 3 tracks with one stored copy, the delete option is visible and select-all in the
     * download dialog checks the other two.
     */
    private void showMultipleListDialog() {
        downloadModel = new ArrayList<>();
        boolean isDelete = false;
        // The loop runs over list and reads list_song at the same index, so list_song must be at
        // least as long.
        for (int i = 0; i < list.size(); i++) {
            DownloadModel download = new DownloadModel();
            download.songName = list_song.get(i);
            download.songAddress = list.get(i);
            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.app_name)
                    + File.separator + name_album + File.separator + list_song.get(i) + ".mp3";
            File file = new File(path);
            if (file.exists()) {
                download.isDownloaded = true;
                isDelete = true;
            } else {
                download.isDownloaded = false;
            }
            downloadModel.add(download);
        }
        final Dialog alertDialog = new Dialog(this, R.style.category_dialog);

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.dialog_download_option);

        // This second call replaces the layout set just above with a freshly inflated copy; the
        // lookups below find views in that copy.
        alertDialog
                .setContentView(((LayoutInflater) this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.dialog_download_option, null));

        TextView txtDownLoadOne = (TextView) alertDialog
                .findViewById(R.id.dialog_download_option1);
        TextView txtDownLoadMulti = (TextView) alertDialog
                .findViewById(R.id.dialog_download_option2);
        TextView txtDeleteMulti = (TextView) alertDialog
                .findViewById(R.id.dialog_download_delete);
        Button btnCancel = (Button) alertDialog
                .findViewById(R.id.dialog_download_option_btn_cancel);
        // hide the single download option when the current surah is already stored
        String path = Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.app_name)
                + File.separator + name_album + File.separator + list_song.get(currentSongIndex) + ".mp3";
        File file = new File(path);
        // The single-download option is hidden when the current track already has a local copy.
        if (file.exists()) {
            txtDownLoadOne.setVisibility(View.GONE);
        }
        if (isDelete) {
            txtDeleteMulti.setVisibility(View.VISIBLE);
        } else {
            txtDeleteMulti.setVisibility(View.GONE);
        }


        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        txtDownLoadOne.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Offline, the dialog stays open and only a toast is shown.
                if (!hasConnection()) {
                    Toast.makeText(getApplicationContext(), R.string.connecter_internet, Toast.LENGTH_SHORT).show();
                } else {
                    alertDialog.dismiss();
                    // create the app folder

                    File appFolder = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.app_name));
                    if (!appFolder.isDirectory() || !appFolder.exists()) {
                        appFolder.mkdirs();
                    }
                    // The same ALBUM_NAME extra that name_album holds, so this folder is the one
                    // the download paths use.
                    String name = NewPlayerActivity.this.getIntent().getStringExtra(
                            "ALBUM_NAME");
                    // create the album folder
                    File albumFolder = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.app_name) + File.separator + name);
                    if (!albumFolder.isDirectory() || !albumFolder.exists()) {
                        albumFolder.mkdirs();
                    }
                    // The folders exist before the confirmation; downloadLink creates the album
                    // folder again if it is missing.
                    openAreyouSureDialog();
                }

            }
        });

        txtDownLoadMulti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!hasConnection()) {
                    Toast.makeText(getApplicationContext(), R.string.connecter_internet, Toast.LENGTH_SHORT).show();
                } else {
                    alertDialog.dismiss();
                    openDownloadDialog();
                }

            }
        });

        txtDeleteMulti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                openDeleteDialog();
            }
        });
        // onCreate assigns request before wiring the button that opens this dialog.
        if (request != null) {
            alertDialog.show();
        }

    }

    /**
     * Enqueues one download only when a network is connected, external storage is mounted and more
     * than 10 MB is free. The second argument is the notification title and the third is the file
     * name. Callers pass " " + name as the title and the bare name as the file name, and
     * downloadSong takes them in the opposite order.
     */
    private void downloadLink(Uri myUri, String message, String fileName) {
        try {
            if (hasConnection()) {

                // Same folder as downloadSong's destination; java.io.File treats the leading "/"
                // of the child as relative on Unix, so the folder still sits under the external
                // storage root.
                path = new File(Environment.getExternalStorageDirectory(),
                        "/"
                                + getString(R.string.app_name)
                                + File.separator
                                + name_album);
                if (!path.exists()) {
                    path.mkdirs();
                }
                if (isSdPresent()) {
                    // getAvailableSpaceInMB returns whole megabytes, so 10.9 MB free counts as 10
                    // and is refused; 11 MB or more passes.
                    if (getAvailableSpaceInMB() > 10) {
                        downloadSong(myUri, fileName, message);
                    } else {
                        Toast.makeText(getApplicationContext(), "Not enough free space.", Toast.LENGTH_SHORT).show();
                    }


                } else {
                    Toast.makeText(getApplicationContext(),
                            "External Stroage not available.", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.connecter_internet, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Download ID of the latest enqueue only, 0 before any; each completion broadcast is checked
     * against this ID alone, so the success toast concerns only the most recently enqueued
     * download.
     */
    private long refId;


    /**
     * Saves its arguments before the permission check so onRequestPermissionsResult can repeat the
     * same call; without permission it asks for it and returns without enqueuing.
     */
    public void downloadSong(Uri myUri, String fileName, String message) {
        uri = myUri;
        fileNameDownload = fileName;
        this.message = message;
        if (!checkWritePermissions()) {
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(myUri);

        // Allows Wi-Fi and mobile data but not roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(message);
        request.setDescription(getString(R.string.telechargement_encours));
        // The destination is external storage / app_name / name_album / fileName.mp3. This is
        // the same path that playSong, showMultipleListDialog and openDeleteDialog check, which is
        // how a finished download gets played locally and listed as downloaded.
        request.setDestinationInExternalPublicDir("/" + getResources().getString(R.string.app_name),
                name_album + File.separator + fileName + ".mp3");

        // The returned ID is what onComplete later queries.
        refId = downloadManager.enqueue(request);
    }

    /**
     * Returns true at once when write access is granted; otherwise starts the asynchronous
     * permission prompt and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkWritePermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_STORAGE);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request code is handled; an empty result array, which comes with a
        // cancelled prompt, skips the retry.
        if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE) {
            // Checks the permission again before retrying with the uri and names saved by
            // downloadSong.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    downloadSong(uri, fileNameDownload, message);
                }
            }
        }
    }

    /**
     * Runs for each finished download, looks up refId and shows a toast when that download's
     * status is successful; a failed status or an ID with no row shows nothing, and the cursor is
     * closed after the check.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager.Query reqQuery = new DownloadManager.Query();
            reqQuery.setFilterById(refId);
            Cursor downloadCursor = downloadManager.query(reqQuery);
            if (downloadCursor.moveToFirst()) {
                int columnStatusIdx = downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int downloadStatus = downloadCursor.getInt(columnStatusIdx);
                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    Toast.makeText(NewPlayerActivity.this, R.string.telechargement_termine, Toast.LENGTH_SHORT).show();
                }
            }
            downloadCursor.close();
        }
    };

    /**
     * True when the mobile or Wi-Fi network is connected or connecting; when neither is available
     * both count as not connected, other network types are not checked, and a missing
     * ConnectivityManager gives false.
     */
    private boolean hasConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            boolean isMobileAvailable = mobile != null ? mobile.isAvailable() : false;
            boolean isWifiAvailable = wifi != null ? wifi.isAvailable() : false;

            boolean isWifiConnected;
            boolean isMobileConnected;

            if (!isMobileAvailable && !isWifiAvailable) {
                isMobileConnected = false;
                isWifiConnected = false;
            } else {
                isMobileConnected = mobile != null ? mobile.isConnectedOrConnecting() : false;
                isWifiConnected = wifi != null ? wifi.isConnectedOrConnecting() : false;
            }

            if (isMobileConnected || isWifiConnected) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }


    /**
     * Function to check if external storage is mounted
     *
     * @return boolean
     */
    private boolean isSdPresent() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, which does not equal MEDIA_MOUNTED,
        // so it counts as absent.
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Free bytes on external storage divided by 1,048,576 with long division, so the fraction is
     * dropped before the float conversion: 2,600 free blocks of 4,096 bytes are 10,649,600 bytes,
     * which gives 10.0.
     */
    private float getAvailableSpaceInMB() {
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        // The int block count is widened to long before multiplying, so large volumes do not
        // overflow: 1,000,000 blocks of 4,096 bytes are 4,096,000,000, above the int maximum.
        long availableSpace = (long) stat.getAvailableBlocks()
                * stat.getBlockSize();
        return availableSpace / SIZE_MB;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Built in onCreate; besides loading the banner it gates showMultipleListDialog.
     */
    AdRequest request;

    /**
     * Connects the indexing client first and then starts the view action; onStop ends an action
     * with the same title and URIs, so the two must stay in step.
     */
    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "NewPlayer Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://fr.sydemex.holyquranpro/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "NewPlayer Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://fr.sydemex.holyquranpro/http/host/path")
        );
        // The action is ended while the client is still connected, and only then is the client
        // disconnected.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Audio focus listener that playSong registers with its focus request.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every kind of loss, including the duckable one, pauses playback and clears
            // mAudioFocusGranted, which keeps onPrepared from auto-starting. Regaining focus
            // resumes only playback that a loss paused and that has not resumed since.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                mAudioFocusGranted = false;
                if (mp != null && mp.isPlaying()) {
                    // Pause playback
                    mp.pause();
                    mAudioIsPlaying = false;
                    mAudioPausedByFocusLoss = true;
                    btnPlay.setImageResource(R.drawable.btn_play);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                mAudioFocusGranted = true;
                if (mp != null && !mAudioIsPlaying && mAudioPausedByFocusLoss) {
                    // Resume playback
                    mAudioPausedByFocusLoss = false;
                    mp.start();
                    mAudioIsPlaying = true;
                    // Restarts the progress loop, which stopped rescheduling itself while the
                    // player was paused.
                    updateProgressBar();
                    btnPlay.setImageResource(R.drawable.btn_pause);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mAudioFocusGranted = false;
                if (mp != null && mp.isPlaying()) {
                    // Pause playback
                    mp.pause();
                    mAudioIsPlaying = false;
                    mAudioPausedByFocusLoss = true;
                    btnPlay.setImageResource(R.drawable.btn_play);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                mAudioFocusGranted = false;
                if (mp != null && mp.isPlaying()) {
                    // Pause playback
                    mp.pause();
                    mAudioIsPlaying = false;
                    mAudioPausedByFocusLoss = true;
                    btnPlay.setImageResource(R.drawable.btn_play);
                }
            }
        }
    };
}
