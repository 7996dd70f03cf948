/*
 * Builds the surah list for one album. onCreate reads the album index and name from the launching
 * intent. It fills three parallel lists (titles, verse counts, URLs) from the bundled XML asset,
 * and wires row taps to start the player with those lists and the tapped position. onResume then
 * attaches a fresh AlbumListAdapterEn, so it relies on onCreate having already filled the lists
 * and found the ListView. The lists are filled once per instance and nothing clears them.
 */
package fr.sydemex.holyquranpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.sydemex.holyquranpro.adapter.AlbumListAdapterEn;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Screen listing the surahs of the reciter that ReciterFr hands over. Each row shows a mark when
 * the surah is stored. A tap opens NewPlayerActivity on that surah.
 */
public class DomFr extends Activity {

    ArrayList<String> mArrayListSong = new ArrayList<>();
    ArrayList<String> mArrayListAyat = new ArrayList<>();
    ArrayList<String> mArrayListUrl = new ArrayList<>();
    ListView mListView;
    private int id_album;
    private String name_album;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dom_fr);

        // A missing extra gives index 0, the first album in the asset.
        id_album = getIntent().getIntExtra("ALBUM_ID", 0);
        name_album = getIntent().getStringExtra("ALBUM_NAME");
        ((TextView) findViewById(R.id.title)).setText(name_album);

        // Must run before onResume builds the adapter, which reads these lists.
        getListSong();

        mListView = (ListView) findViewById(R.id.lv_item);
        mListView.setSelector(R.drawable.listselector);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mIntent = new Intent(DomFr.this, NewPlayerActivity.class);
                // The one position indexes both list_song and list, because getListSong fills them
                // in step.
                mIntent.putExtra("pos", position);
                mIntent.putStringArrayListExtra("list_song", mArrayListSong);
                mIntent.putStringArrayListExtra("list", mArrayListUrl);
                mIntent.putExtra("ALBUM_NAME", name_album);
                // The player reads the row with getStringExtra.
                mIntent.putExtra("ALBUM_ID", String.valueOf(id_album));
                startActivity(mIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every return so the marks follow downloads and deletes made in the player.
        mListView.setAdapter(new AlbumListAdapterEn(getApplicationContext(),
                mArrayListSong, mArrayListAyat, name_album));
    }

    /**
     * Reads the surahs of the album at index id_album of the bundled XML asset.
     */
    public void getListSong() {
        try (InputStream is = getApplicationContext().getAssets().open(
                "mp3_en.xml")) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            // item() counts album elements in document order, so ALBUM_ID 1 picks the second
            // album. An index past the last album gives null, the next line throws, and the catch
            // below leaves all three lists empty.
            Element album = (Element) doc.getElementsByTagName("album").item(id_album);
            NodeList nodeList = album.getElementsByTagName("song");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element songElement = (Element) node;
                    // The three adds happen together, so index i in every list refers to the same
                    // song element. A missing attribute adds an empty string and the row is still
                    // added.
                    mArrayListSong.add(songElement.getAttribute("title"));
                    mArrayListAyat.add(songElement.getAttribute("ayat"));
                    mArrayListUrl.add(songElement.getAttribute("url"));
                }
            }
        } catch (Exception e) {
            // Any asset or parse failure is only logged, and the screen shows whatever rows were
            // added before it.
            e.printStackTrace();
        }
    }
}
