package fr.sydemex.holyquranpro;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Gives the host the public folders of a device before Android 10: a folder under external
 * storage, as the app's target SDK expects. Robolectric's own refuses it at sdk 35, and first
 * makes the folder at the root of the machine's disk.
 */
@Implements(DownloadManager.Request.class)
public class PublicDirRequest extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File base = new File(Environment.getExternalStorageDirectory(), dirType);
        base.mkdirs();
        setDestinationFromBase(base, subPath);
        return request;
    }
}
