/*
 * Robolectric tests of the player's download options dialog. Each test opens the player on one of
 * FIRST_RECITER's surahs, presses the download button, then drives the dialog it shows and checks
 * the queued DownloadManager requests, the toasts and the deleted files. The setup gives every
 * test mounted storage, 50000 free blocks, the write permission and a media player that prepares
 * at once; single tests take one of these away to reach a refusal path. The shadow download
 * manager only records requests and writes no file, so a surah counts as stored only when a test
 * creates it with store.
 */
package fr.sydemex.holyquranpro;

import static fr.sydemex.holyquranpro.AppFlow.FIRST_RECITER;
import static fr.sydemex.holyquranpro.AppFlow.idle;
import static fr.sydemex.holyquranpro.AppFlow.store;
import static fr.sydemex.holyquranpro.AppFlow.stored;
import static fr.sydemex.holyquranpro.AppFlow.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PublicDirRequest.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowDownloadManager downloads;
    private NewPlayerActivity activity;

    @Before
    public void deviceWithStorageAndNetwork() {
        // Every data source gets a 60-second track with no preparation delay, so the idle in
        // openPlayer leaves the surah playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 50000 blocks of the shadow's 4096-byte block size is 204,800,000 bytes, well above the
        // amount refused further down.
        freeBlocks(50000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static void freeBlocks(int blocks) {
        // The total is fixed at 100000 blocks, and the same count is given as both free and
        // available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
    }

    private void openPlayer(int surah) {
        activity = AppFlow.openSurah(0, surah).get();
        idle();
    }

    /**
     * Returns the newest dialog rather than the clicked one, because a click such as the first
     * option opens a confirmation dialog in its place.
     */
    private static Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private Dialog options() {
        activity.findViewById(R.id.btn_download).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Ticks the checkbox of a freshly built row. The requests queued after OK in the tests below
     * show that the dialog then treats that row as selected.
     */
    private static void check(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.dialog_download_list_listview_category);
        ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.row_item_checkbox))
                .setChecked(true);
    }

    private DownloadManager.Request lastRequest() {
        return downloads.getRequest(downloads.getRequestCount() - 1);
    }

    private static String destination(String title) {
        return stored(FIRST_RECITER, title).getPath();
    }

    @Test
    public void downloadsTheCurrentSurahAfterConfirming() {
        openPlayer(2);

        Dialog sure = click(options(), R.id.dialog_download_option1);
        // Choosing the single download creates the reciter's folder before the confirmation is
        // answered.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Coran mp3/" + FIRST_RECITER).isDirectory());
        assertEquals("Voulez-vous télécharger Al-Imran ?", text(sure.findViewById(android.R.id.content),
                R.id.are_you_sure_header_text));
        click(sure, R.id.are_you_sure_btn_ok);

        assertEquals(1, downloads.getRequestCount());
        // The request title carries a leading space before the surah name.
        assertEquals(" Al-Imran", shadowOf(lastRequest()).getTitle().toString());
        assertEquals(destination("Al-Imran"), shadowOf(lastRequest()).getDestination().getPath());
        assertEquals("https://recitation.example.org/alafasy/003.mp3", shadowOf(lastRequest()).getUri().toString());
    }

    @Test
    public void downloadsTheCheckedSurahsAndSelectAllLeavesStoredOnes() throws Exception {
        store(FIRST_RECITER, "Al-Baqara");
        openPlayer(0);

        Dialog dialog = click(options(), R.id.dialog_download_option2);
        // The free-space label is read only after a second of looper time has passed. 50000 blocks
        // of 4096 bytes come to 195 whole MiB.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Espace libre : 195.0 Mo", text(dialog.findViewById(android.R.id.content),
                R.id.activity_download_txt_free_space));
        ListView list = dialog.findViewById(R.id.dialog_download_list_listview_category);
        // Row 1 is Al-Baqara, stored above, so it shows the mark; row 0 does not.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list)
                .findViewById(R.id.tv_item_download).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tv_item_download).getVisibility());
        check(dialog, 3);
        click(dialog, R.id.dialog_download_btn_ok);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(destination("An-Nisa"), shadowOf(lastRequest()).getDestination().getPath());

        dialog = click(options(), R.id.dialog_download_option2);
        ((CheckBox) dialog.findViewById(R.id.dialog_download_select_all)).setChecked(true);
        click(dialog, R.id.dialog_download_btn_ok);
        // No file was written for An-Nisa, so select all picks every surah except the stored
        // Al-Baqara: 113 new requests on top of the first one.
        assertEquals(1 + 113, downloads.getRequestCount());
        for (int i = 0; i < downloads.getRequestCount(); i++) {
            assertFalse(destination("Al-Baqara").equals(
                    shadowOf(downloads.getRequest(i)).getDestination().getPath()));
        }
    }

    @Test
    public void refusesOfflineWithoutStorageAndWithTenMegabytesOrLess() {
        openPlayer(0);

        // Storage is checked when the download is confirmed, so changing its state after the
        // player has opened is enough.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(click(options(), R.id.dialog_download_option1), R.id.are_you_sure_btn_ok);
        assertEquals("External Stroage not available.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 2560 blocks of 4096 bytes is exactly 10,485,760 bytes, 10 MiB, and that amount is
        // refused.
        freeBlocks(2560);
        click(click(options(), R.id.dialog_download_option1), R.id.are_you_sure_btn_ok);
        assertEquals("Not enough free space.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile and Wi-Fi are both marked disconnected, so no network remains.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        Dialog dialog = options();
        click(dialog, R.id.dialog_download_option2);
        assertEquals(app.getString(R.string.connecter_internet), ShadowToast.getTextOfLatestToast());
        // When offline, the multiple-download choice only shows a toast and leaves the options
        // dialog open.
        assertTrue(dialog.isShowing());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void asksForStoragePermissionAndDownloadsOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openPlayer(0);

        click(click(options(), R.id.dialog_download_option1), R.id.are_you_sure_btn_ok);
        // Without the permission, confirming queues nothing and asks for WRITE_EXTERNAL_STORAGE
        // instead.
        assertEquals(0, downloads.getRequestCount());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling the callback directly. It carries out the single
        // download that was held back, for surah 0, Al-Fatiha.
        activity.onRequestPermissionsResult(NewPlayerActivity.MY_PERMISSIONS_REQUEST_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads.getRequestCount());
        assertEquals(destination("Al-Fatiha"), shadowOf(lastRequest()).getDestination().getPath());
    }

    @Test
    public void toastsWhenTheLastDownloadCompletes() {
        openPlayer(0);
        Dialog dialog = click(options(), R.id.dialog_download_option2);
        check(dialog, 0);
        check(dialog, 1);
        click(dialog, R.id.dialog_download_btn_ok);

        // Only the first of the two requests is marked successful, and the broadcast brings no
        // toast while the other one is still pending.
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // Once both requests report success, the same broadcast produces the completion toast.
        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals(app.getString(R.string.telechargement_termine), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesTheCheckedStoredSurahs() throws Exception {
        File fatiha = store(FIRST_RECITER, "Al-Fatiha");
        File baqara = store(FIRST_RECITER, "Al-Baqara");
        openPlayer(2);

        Dialog dialog = click(options(), R.id.dialog_download_delete);
        ListView list = dialog.findViewById(R.id.dialog_download_list_listview_category);
        // The delete list holds only the stored surahs, so its row 1 is Al-Baqara, even though the
        // player is on the unstored Al-Imran.
        assertEquals(2, list.getAdapter().getCount());
        // With nothing checked, OK only shows a toast and keeps the dialog open.
        click(dialog, R.id.dialog_download_btn_ok);
        assertEquals(app.getString(R.string.please_select_surah_to_delete), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        check(dialog, 1);
        click(dialog, R.id.dialog_download_btn_ok);
        assertFalse(baqara.exists());
        assertTrue(fatiha.exists());
        assertEquals(app.getString(R.string.surah_deleted_sucessfully), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void optionsOfferOnlyWhatApplies() throws Exception {
        openPlayer(0);
        Dialog dialog = options();
        // Surah 0 is not stored, so only downloading it is offered.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_download_option1).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_download_delete).getVisibility());
        click(dialog, R.id.dialog_download_option_btn_cancel);
        assertFalse(dialog.isShowing());

        // Storing the playing surah swaps the options: single download hides and delete shows.
        store(FIRST_RECITER, "Al-Fatiha");
        dialog = options();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_download_option1).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_download_delete).getVisibility());
    }
}
