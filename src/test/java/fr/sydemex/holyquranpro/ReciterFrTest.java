/*
 * Tests the reciter list screen ReciterFr under Robolectric. Its rows show each reciter with the
 * count stored for it out of 114, and the count is read again on return. A list load that ends
 * after the screen is destroyed must not fail. A tap opens DomFr with the row's position and name,
 * and shows the interstitial at most once in two minutes. AlbumAdapter's row text and backgrounds
 * are checked too.
 */
package fr.sydemex.holyquranpro;

import static fr.sydemex.holyquranpro.AppFlow.FIRST_RECITER;
import static fr.sydemex.holyquranpro.AppFlow.SECOND_RECITER;
import static fr.sydemex.holyquranpro.AppFlow.store;
import static fr.sydemex.holyquranpro.AppFlow.tap;
import static fr.sydemex.holyquranpro.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;

import fr.sydemex.holyquranpro.adapter.AlbumAdapter;
import fr.sydemex.holyquranpro.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ReciterFrTest {

    /**
     * Builds a fresh row (no view to reuse) from the list's adapter and joins its name and count
     * as "name | count", so each check compares one string.
     */
    private static String row(ReciterFr activity, int position) {
        ListView listView = activity.findViewById(R.id.lv_album);
        View row = listView.getAdapter().getView(position, null, listView);
        return text(row, R.id.tv_item_1) + " | " + text(row, R.id.tv_download_count);
    }

    @Test
    public void listsTheAssetsRecitersWithTheirStoredCounts() throws Exception {
        // Two surahs stored for the first reciter give it "2 /114", while the second, with none
        // stored, shows "0 /114".
        store(FIRST_RECITER, "Al-Fatiha");
        store(FIRST_RECITER, "Al-Baqara");

        ReciterFr activity = AppFlow.launch().get();

        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lv_album)).getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(FIRST_RECITER + " | 2 /114", row(activity, 0));
        assertEquals(SECOND_RECITER + " | 0 /114", row(activity, 1));
    }

    @Test
    public void returningToTheScreenRecounts() throws Exception {
        ActivityController<ReciterFr> controller = AppFlow.launch();
        assertEquals(SECOND_RECITER + " | 0 /114", row(controller.get(), 1));

        // The screen is stopped before the store and brought back after it, so the second row
        // going from 0 to 1 proves the count is read again on return.
        controller.pause().stop();
        store(SECOND_RECITER, "Yasin");
        controller.restart().start().resume();

        assertEquals(SECOND_RECITER + " | 1 /114", row(controller.get(), 1));
    }

    @Test
    public void listLoadedAfterTheScreenIsGoneLeavesItsDialogAlone() {
        List<Runnable> loads = new ArrayList<>();
        // Background loads are queued here instead of run, so the list load can be made to finish
        // after the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<ReciterFr> controller = Robolectric.buildActivity(ReciterFr.class).setup();
        IBinder token = controller.get().getActivityToken();

        controller.pause().stop().destroy();
        // A device removes a destroyed screen's windows, the loading dialog's among them.
        WindowManagerGlobal.getInstance().closeAll(token, "ReciterFr", "Activity");
        // Runs the queued list load once the screen and its windows are gone; the test passes only
        // if this and the main-thread work that follows throw nothing.
        loads.get(0).run();
        AppFlow.idle();
    }

    @Test
    public void tapOpensTheSurahsThroughTheInterstitialAtMostEveryTwoMinutes() {
        ReciterFr activity = AppFlow.launch().get();

        // The first tap has no earlier show time, so the interstitial runs and stores its time;
        // the intent still carries position 1 and that row's name.
        Intent first = tap(activity, R.id.lv_album, 1);
        long shownAt = Utilities.getTime(activity, "time");
        assertTrue("the interstitial stores when it was shown", shownAt > 0);
        assertEquals(DomFr.class.getName(), first.getComponent().getClassName());
        assertEquals(1, first.getIntExtra("ALBUM_ID", -1));
        assertEquals(SECOND_RECITER, first.getStringExtra("ALBUM_NAME"));

        // A second tap right away leaves the stored time unchanged, so no interstitial is shown,
        // yet position 0 still opens.
        Intent second = tap(activity, R.id.lv_album, 0);
        assertEquals("no interstitial within two minutes", shownAt, Utilities.getTime(activity, "time"));
        assertEquals(0, second.getIntExtra("ALBUM_ID", -1));
        assertEquals(FIRST_RECITER, second.getStringExtra("ALBUM_NAME"));
    }

    @Test
    public void albumAdapterShowsEachReciterWithItsCountInArabic() {
        AlbumAdapter adapter = new AlbumAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList("A", "B")), new ArrayList<>(Arrays.asList("3", "0")));

        View row = adapter.getView(0, null, null);

        assertEquals("A", text(row, R.id.tv_item_1));
        // The stored count "3" is shown inside an Arabic label and not as "3 /114".
        assertEquals("3 سور محملة", text(row, R.id.tv_download_count));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_download_count).getVisibility());
    }

    @Test
    public void rowBackgroundsResolve() {
        AlbumAdapter adapter = new AlbumAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList("A")), new ArrayList<>(Arrays.asList("0")));
        View row = new View(RuntimeEnvironment.getApplication());

        // A hundred draws make it likely that every background the adapter can pick gets tried,
        // and each must resolve to a drawable.
        for (int i = 0; i < 100; i++) {
            row.setBackgroundResource(adapter.getRandomBackground());
            assertNotNull(row.getBackground());
        }
    }
}
