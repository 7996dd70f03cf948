/*
 * Robolectric tests that reach DomFr through AppFlow by tapping a reciter on the launcher list.
 * They check the rows it builds and how its download marks follow stored files across a stop and
 * resume. They also check the intent a row tap sends to the player, which is then started for
 * real. The last test binds AlbumListAdapter directly on made-up titles to check its row fields on
 * their own.
 */
package fr.sydemex.holyquranpro;

import static fr.sydemex.holyquranpro.AppFlow.FIRST_RECITER;
import static fr.sydemex.holyquranpro.AppFlow.SECOND_RECITER;
import static fr.sydemex.holyquranpro.AppFlow.store;
import static fr.sydemex.holyquranpro.AppFlow.tap;
import static fr.sydemex.holyquranpro.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import fr.sydemex.holyquranpro.adapter.AlbumListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DomFrTest {

    /**
     * Builds a fresh row straight from the adapter with no view to recycle, so the assertions do
     * not depend on which rows the ListView has laid out.
     */
    private static View row(DomFr activity, int position) {
        ListView listView = activity.findViewById(R.id.lv_item);
        return listView.getAdapter().getView(position, null, listView);
    }

    @Test
    public void listsTheTappedRecitersSurahsWithTheirVerses() {
        // Row 1 of the reciter list is SECOND_RECITER, whose name becomes the screen title.
        DomFr activity = AppFlow.openReciter(1).get();

        assertEquals(SECOND_RECITER, text(activity, R.id.title));
        // The asset lists 114 surahs. Rows 0 and 113 check both ends of the list and their verse
        // counts.
        assertEquals(114, ((ListView) activity.findViewById(R.id.lv_item)).getAdapter().getCount());
        assertEquals("Al-Fatiha", text(row(activity, 0), R.id.tv_item_1));
        assertEquals("7", text(row(activity, 0), R.id.imv_item_ayat));
        assertEquals("An-Nas", text(row(activity, 113), R.id.tv_item_1));
        assertEquals("6", text(row(activity, 113), R.id.imv_item_ayat));
    }

    @Test
    public void storedMarkFollowsTheFileWhenTheScreenShowsAgain() throws Exception {
        ActivityController<DomFr> controller = AppFlow.openReciter(0);
        assertEquals(View.GONE, row(controller.get(), 1).findViewById(R.id.tv_item_download).getVisibility());

        // Stopping and restarting makes onResume run again, which is what rebuilds the adapter.
        // The file is stored while the screen is hidden, so only that rebuild can pick it up.
        controller.pause().stop();
        store(FIRST_RECITER, "Al-Baqara");
        controller.restart().start().resume();

        // Al-Baqara is surah index 1, so only that row gains the mark.
        assertEquals(View.VISIBLE, row(controller.get(), 1).findViewById(R.id.tv_item_download).getVisibility());
        assertEquals(View.GONE, row(controller.get(), 0).findViewById(R.id.tv_item_download).getVisibility());
    }

    @Test
    public void tapHandsThePlayerTheSurahAndThePlayerOpensOnIt() throws Exception {
        Intent intent = tap(AppFlow.openReciter(1).get(), R.id.lv_item, 2);

        assertEquals(NewPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("pos", -1));
        assertEquals("Al-Imran", intent.getStringArrayListExtra("list_song").get(2));
        assertEquals(114, intent.getStringArrayListExtra("list").size());
        String url = intent.getStringArrayListExtra("list").get(2);
        assertTrue(url, url.endsWith("/abdulbasit/003.mp3"));
        assertEquals(SECOND_RECITER, intent.getStringExtra("ALBUM_NAME"));
        // DomFr received the index as an int but hands it on as a string.
        assertEquals("1", intent.getStringExtra("ALBUM_ID"));

        // Gives the shadow player a 60-second track with no preparation delay for exactly this
        // URL, so that setup can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        NewPlayerActivity player = Robolectric.buildActivity(NewPlayerActivity.class, intent).setup().get();
        // Lets the posted preparation callbacks run before playback is checked.
        AppFlow.idle();

        assertEquals("Al-Imran", text(player, R.id.songTitle));
        MediaPlayer mp = AppFlow.player(player);
        assertTrue(mp.isPlaying());
    }

    @Test
    public void albumListAdapterShowsTheSurahsInArabicWithTheStoredMark() throws Exception {
        // Stores R/B.mp3 so that only the second row, titled B, has a file behind it.
        store("R", "B");
        AlbumListAdapter adapter = new AlbumListAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList("A", "B")), new ArrayList<>(Arrays.asList("7", "286")), "R");

        View first = adapter.getView(0, null, null);
        View second = adapter.getView(1, null, null);

        assertEquals("A", text(first, R.id.tv_item_1));
        assertEquals("7", text(first, R.id.imv_item_ayat));
        assertEquals(View.GONE, first.findViewById(R.id.tv_item_download).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.tv_item_download).getVisibility());
    }
}
