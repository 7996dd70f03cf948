/*
 * Shows the list of reciter albums read from a bundled XML asset, each with a count of entries
 * already in its folder on external storage, and opens DomFr for a tapped album, sometimes after
 * an interstitial ad. onCreate starts getdataAsync, which fills mArrayListAlbum on a worker
 * thread; its onPostExecute builds the adapter, sets dataloaded and only then installs the click
 * listener, so taps are not handled before the list exists. onResume rebuilds the adapter once
 * dataloaded is true, so the counts pick up files added while the screen was away. A tap stores
 * positionClicked, which startNewActivity reads either at once or later from the ad's close
 * callback.
 */
package fr.sydemex.holyquranpro;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import fr.sydemex.holyquranpro.adapter.AlbumAdapterEn;
import fr.sydemex.holyquranpro.util.Utilities;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReciterFr extends Activity {

    private GoogleApiClient client;
    private ImageView ivDownload;
    ArrayList<String> mArrayListAlbum;
    ListView mListView;
    AlbumAdapterEn mAdapter;
    InterstitialAd mInterstitialAd;
    /**
     * Index of the last tapped row, -1 until the first tap. It is kept in a field because
     * startNewActivity may run after the click handler has returned, from onAdClosed.
     */
    private int positionClicked = -1;
    /**
     * True once the first background load has built the adapter; onResume checks it so it never
     * builds from a list that is still being filled.
     */
    private boolean dataloaded = false;
    /**
     * Set in onDestroy, so a background load that ends later leaves this screen's dialog and list
     * alone.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.album_fr);


        mInterstitialAd = new InterstitialAd(this);

        // set the ad unit ID
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/NNNNNNNNNN");
        requestNewInterstitial();
        // Closing the ad queues the next one and then goes on to the tapped album, so the ad
        // delays the navigation but does not replace it.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                startNewActivity();
            }
        });

        // AdMob Bottom
        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        mListView = (ListView) findViewById(R.id.lv_album);
        mListView.setSelector(R.drawable.listselector);
        // Album parsing runs off the main thread; the list stays empty until onPostExecute.
        new getdataAsync().execute();
        // Connected in onStart and disconnected in onStop, so it must exist before the first
        // onStart.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Asks for a fresh interstitial. It is called at start and after each close so that isLoaded
     * can be true again for a later tap. Requests from the two listed test devices get test ads.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("E33E0605BE37245342CCDBD460628CFE")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onStart() {
        super.onStart();


        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "ListAlbum Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://fr.sydemex.holyquranpro/http/host/path")
        );
        // Starts the app indexing view; onStop ends the same action before it disconnects the
        // client.
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "ListAlbum Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://fr.sydemex.holyquranpro/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped on the first resume, which comes before the background load has finished.
        if (dataloaded) {
            loadAdapter();
        }

    }

    /**
     * Builds one count per album by listing <external storage>/<app_name>/<album>/ and counting
     * every entry in it, files and folders alike. A folder that is missing or cannot be listed
     * gives null and counts as 0. Counts are added in album order so index i lines up with album
     * i. Example: albums [A, B], where A's folder holds 3 entries and B has no folder, give counts
     * ["3", "0"].
     */
    private void loadAdapter() {
        // get download count
        ArrayList<String> mArrayListAlbumCount = new ArrayList<>();
        // For an empty list no folder is read and the counts list stays empty.
        if (mArrayListAlbum != null && mArrayListAlbum.size() > 0) {

            int count;
            for (int i = 0; i < mArrayListAlbum.size(); i++) {
                count = 0;
                // get count of download
                File folder = new File(Environment
                        .getExternalStorageDirectory().getPath()
                        + File.separator
                        + getResources().getString(R.string.app_name)
                        + File.separator + mArrayListAlbum.get(i) + File.separator);
                File mFiles[] = folder.listFiles();

                if (mFiles != null) {
                    for (File mFile : mFiles) {
                        count++;
                    }
                }
                mArrayListAlbumCount.add(String.valueOf(count));
            }

        }

        mAdapter = new AlbumAdapterEn(getApplicationContext(),
                mArrayListAlbum, mArrayListAlbumCount);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Sends the tapped index and its album name to DomFr. positionClicked must be a valid index,
     * and the click listener sets it before any call.
     */
    private void startNewActivity() {
        Intent mIntent = new Intent(ReciterFr.this,
                DomFr.class);
        mIntent.putExtra("ALBUM_ID", positionClicked);
        mIntent.putExtra("ALBUM_NAME",
                mArrayListAlbum.get(positionClicked));
        startActivity(mIntent);
    }

    /**
     * Reads the album authors from the bundled XML asset.
     */
    public void getListAlbum() {
        // A new list is built on each call, so a call replaces earlier results instead of
        // appending to them.
        mArrayListAlbum = new ArrayList<>();

        // try-with-resources closes the asset stream even when parsing fails.
        try (InputStream is = getApplicationContext().getAssets().open(
                "mp3_en.xml")) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("album");
            // Each album element adds its author attribute in document order. Any read or parse
            // error is printed and keeps whatever was added before it, which may be nothing.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element albumElement = (Element) node;
                    mArrayListAlbum.add(albumElement.getAttribute("author"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void rate() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + this.getPackageName())));
    }

    public void otherapp() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://search?q=pub:Sample+Studio")));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read by getdataAsync.onPostExecute, which runs on the main thread after this, so it does
        // not touch the list.
        destroyed = true;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only those from this screen.
        mNotificationManager.cancelAll();
    }

    /**
     * Opens a chooser that sends a store link, built from this package name, as plain text.
     */
    private void share() {
        String url = getPackageName();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String shareBody = "Partager app Coran mp3";
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id="
                        + url);
        startActivity(Intent.createChooser(sendIntent, "Partager app"));
    }

    /**
     * Loads albums in doInBackground and changes the UI only in onPreExecute and onPostExecute,
     * which run on the main thread.
     */
    class getdataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog myprogress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myprogress = new ProgressDialog(ReciterFr.this,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
            myprogress.setTitle("Coran mp3");
            myprogress.setMessage("Patientez SVP");
            myprogress.show();
            // Cannot be cancelled, so it stays up until onPostExecute dismisses it or the screen is
            // destroyed.
            myprogress.setCancelable(false);

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread and writes only mArrayListAlbum. The main thread reads it
            // only after onPostExecute, because onResume waits for dataloaded.
            getListAlbum();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!destroyed) {
                if (myprogress != null && myprogress.isShowing()) {
                    myprogress.dismiss();
                }

                loadAdapter();
                // Set after the adapter exists, so every later onResume can rebuild it.
                dataloaded = true;
                mListView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    final View view, int position, long id) {
                                positionClicked = position;
                                // show the interstitial at most once every two minutes
                                if (mInterstitialAd.isLoaded() && ((System.currentTimeMillis() - Utilities.getTime(ReciterFr.this, "time") > 120000))) {
                                    // The time is stored before the ad is shown. A tap 90000 ms
                                    // after the last show skips the ad, since 90000 is not above
                                    // 120000, and the album opens at once.
                                    Utilities.storeTime(ReciterFr.this, "time", System.currentTimeMillis());
                                    mInterstitialAd.show();
                                } else {
                                    // No ad is ready, or the last one was too recent, so the album
                                    // opens without an ad.
                                    startNewActivity();
                                }

                            }
                        });
            }
        }
    }

}
