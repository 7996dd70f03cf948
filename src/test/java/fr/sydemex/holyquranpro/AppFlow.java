package fr.sydemex.holyquranpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Walks the app from its launcher as a person would: the reciter list, a reciter's surahs, the
 * player.
 */
final class AppFlow {

    static final String FIRST_RECITER = "Mishary Rashid Alafasy";
    static final String SECOND_RECITER = "Abdul Basit Abdus Samad";

    static ActivityController<ReciterFr> launch() {
        // The list is read in the background; here it is read at once, then posted as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<ReciterFr> controller = Robolectric.buildActivity(ReciterFr.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of a list and returns the screen that the tap asked for. */
    static Intent tap(Activity activity, int listId, int position) {
        ListView listView = activity.findViewById(listId);
        shadowOf(listView).performItemClick(position);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    static ActivityController<DomFr> openReciter(int row) {
        return Robolectric.buildActivity(DomFr.class, tap(launch().get(), R.id.lv_album, row)).setup();
    }

    /** Opens the player on a surah; it is still loading until the main looper idles. */
    static ActivityController<NewPlayerActivity> openSurah(int row, int surah) {
        return Robolectric.buildActivity(NewPlayerActivity.class,
                tap(openReciter(row).get(), R.id.lv_item, surah)).setup();
    }

    static MediaPlayer player(NewPlayerActivity activity) throws Exception {
        Field field = NewPlayerActivity.class.getDeclaredField("mp");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }

    /** Where the app keeps a reciter's stored surah. */
    static File stored(String reciter, String title) {
        return new File(Environment.getExternalStorageDirectory(),
                "Coran mp3/" + reciter + "/" + title + ".mp3");
    }

    static File store(String reciter, String title) throws IOException {
        File file = stored(reciter, title);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private AppFlow() {
    }
}
