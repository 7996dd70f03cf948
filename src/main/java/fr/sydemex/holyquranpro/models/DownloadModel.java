package fr.sydemex.holyquranpro.models;

/**
 * One surah in the download and delete dialogs.
 */
public class DownloadModel {
	public String songName;
	public String songAddress;
	public boolean isChecked;
	public boolean isDownloaded;
}
