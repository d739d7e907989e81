/*
 * Mirrors a school's offline content into a folder named after the app package on external
 * storage, and serves that content when pages are requested. sync fetches the document list,
 * downloads missing or outdated files, and deletes HTML_ or DOCUMENT_ files that are no longer
 * listed. syncStart refreshes one HTML page once its copy is at least 15 minutes old. showCache
 * maps known school URLs to the saved files and loads them in the WebView, or hands PDFs and
 * videos to other apps. File names are built as TYPE_name inside that folder, and getFile rejects
 * names that resolve outside it.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import projekte.hellwachmedien.de.hellwachappwrapper.MainActivity;
import projekte.hellwachmedien.de.hellwachappwrapper.OfflineDokument;
import projekte.hellwachmedien.de.hellwachappwrapper.R;
import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;
import projekte.hellwachmedien.de.hellwachappwrapper.webservice.RestClient;
import projekte.hellwachmedien.de.hellwachappwrapper.webservice.WebserviceTask;
import projekte.hellwachmedien.de.hellwachappwrapper.webservice.WebserviceTaskResponse;

public class SyncUtil {


    /**
     * getSchulID must hold a decimal number, e.g. "42"; it is parsed after the progress indicator
     * is already shown.
     */
    public static void sync ( final MainActivity ma ) {

        ma.showProgressInThread();

        RestClient<List<OfflineDokument>> listRestClient = RestClient.getSyncData(Integer.parseInt(ma.getSchulID()));
        WebserviceTask<List<OfflineDokument>> offlineTask = new WebserviceTask<>(listRestClient, new WebserviceTaskResponse<List<OfflineDokument>>() {


            @Override
            public void response(final RestClient<List<OfflineDokument>> rc) {

                new AsyncTask<String, String, String>() {


                    @Override
                    protected String doInBackground(String... params) {

                        // Services durchgehen und Dokumente downloaden:

                        try {

                            // Any exception, including a null list from a failed request, stops
                            // the whole sync and is logged; finally still hides the progress.
                            for (OfflineDokument offlineDokument : rc.getEntity()) {

                                File file;
                                try {
                                    // A document whose name would land outside the folder is
                                    // skipped, not downloaded.
                                    file = getFile(offlineDokument, ma);
                                } catch (IllegalArgumentException e) {
                                    continue;
                                }

                                if (file.exists()) {

                                    // The local copy is kept only when strictly newer than the
                                    // server's value: with server 5000, local 5001 is kept and
                                    // local 5000 downloads again.
                                    if (file.lastModified() > offlineDokument.getLastModified()) {

                                        continue;

                                    } else {

                                        // Neuere Version vorhanden: erneut downloaden
                                        downloadFile(offlineDokument.getUrl(), file);

                                    }

                                } else {

                                    // Download
                                    downloadFile(offlineDokument.getUrl(), file);

                                }
                            }

                            // Dateien Redundanz checken
                            File[] files = getFiles(ma);
                            // listFiles returns null when the folder is missing or unreadable, and
                            // cleanup is then skipped.
                            if(files!=null) {

                                for (File file : files) {

                                    // Only files using the two prefixes are candidates for
                                    // deletion, so other files in the folder stay. Pages saved by
                                    // syncStart as HTML_ are removed too unless the list names
                                    // them.
                                    if (file.getName().startsWith("HTML_") || file.getName().startsWith("DOCUMENT_")) {

                                        boolean found = false;

                                        // Matching ignores case and compares the whole name:
                                        // HTML_Index.html matches typ HTML with name index.html.
                                        for(OfflineDokument offlineDokument : rc.getEntity()) {

                                            // Checken ob die Datei zu einem Dokument gehört
                                            if (file.getName().equalsIgnoreCase(offlineDokument.getTyp() + "_" + offlineDokument.getName())) {

                                                // Wenn das Dokument existiert
                                                found = true;
                                                break;
                                            }
                                        }

                                        if(!found) {

                                            // Dann löschen
                                            file.delete();
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            Log.e("MYTAG", "", e);
                        } finally {
                            ma.hideProgressInThread();
                        }

                        return null;
                    }


                }.execute(null, null, null);


            }
        });

        offlineTask.execute(null, null, null);
    }

    /**
     * fileName is saved as HTML_<fileName>.html and fetched from fUrl with ?offline=true appended,
     * e.g. fileName infos gives HTML_infos.html.
     */
    public static void syncStart ( final String fUrl, final String fileName, final MainActivity ma ) {

        Log.d("MYTAG", "sync: "+fUrl);

        ma.showProgressInThread();

        new AsyncTask<String, String, String>() {


            @Override
            protected String doInBackground(String... params) {

                File file;
                try {
                    file = getFile( "HTML", fileName+".html", ma);
                } catch (IllegalArgumentException e) {
                    // Progress is also hidden on this early exit, because the hide at the end is
                    // not reached.
                    ma.hideProgressInThread();
                    return null;
                }
                Date date = new Date();
                // diff stays 0 for a missing file; the !exists test then forces the download.
                long diff = 0;
                if(file.exists()) {
                    diff = date.getTime() - file.lastModified();
                }

                // 15 * 60 * 1000 = 900000 ms, so a copy saved 10 minutes ago is kept and one 16
                // minutes old is fetched again.
                if (!file.exists() || diff>=15 * 60 * 1000) {

                    downloadFile(fUrl+"?offline=true", file);


                }
                ma.hideProgressInThread();
                return null;
            }


        }.execute();
    }

    /**
     * Returns true whenever the URL falls into one of the four cached areas, even when only the
     * offline error page is shown; returns false when none matches.
     */
    public static boolean showCache(String url, MainActivity activity) {

        // The two exact pages are compared ignoring case, but the prefixes use case-sensitive
        // startsWith. The exact infos test must come before the infos prefix test, which would
        // also match it.
        String mainUrl = Constants.WEBSITE_URL +activity.getSchulID()+"/";
        String infosURL = Constants.WEBSITE_URL +activity.getSchulID()+"/infos/";
        String profilesURL = Constants.MAIN_WEBSITE_URL + "profiles/" + activity.getSchulID()+"/dokumente/";

        Log.d("MYTAG", "Cache: URLTOLOAD:"+url);
        Log.d("MYTAG", "Cache: mainUrl:"+infosURL);
        Log.d("MYTAG", "Cache: profilesURL:"+profilesURL);

        if (mainUrl.equalsIgnoreCase(url)) {
            // RELOAD WEBVIEW MIT GESPEICHERTEN
            File file = getFile( "HTML", "index.html", activity);
            if (file.exists()) {
                activity.getWebview().loadUrl("file:///" + file.getAbsolutePath());
            } else {
                showOfflineNotExist(activity);

            }

            return true;

        } else if (infosURL.equalsIgnoreCase(url)) {
            // RELOAD WEBVIEW MIT GESPEICHERTEN
            File file = getFile( "HTML", "infos.html", activity);
            if (file.exists()) {
                activity.getWebview().loadUrl("file:///" + file.getAbsolutePath());
            } else {
                showOfflineNotExist(activity);

            }

            return true;

        } else if (url.startsWith(infosURL)) {

            // RELOAD WEBVIEW MIT GESPEICHERTEN
            File file = getFile( "HTML", "info_" + url.replace(infosURL, "").replace("/", "") + ".html", activity);

            if (file.exists()) {
                activity.getWebview().loadUrl("file:///" + file.getAbsolutePath());
            } else {
                showOfflineNotExist(activity);
            }

            return true;

        } else if (url.startsWith(profilesURL)) {

            // RELOAD WEBVIEW MIT GESPEICHERTEN
            File file;
            try {
                // The rest of the path becomes the name, e.g. .../dokumente/plan.pdf gives
                // DOCUMENT_plan.pdf. A remainder that resolves outside the folder shows the error
                // page.
                file = getFile( "DOCUMENT", url.replace(profilesURL, ""), activity);
            } catch (IllegalArgumentException e) {
                showOfflineNotExist(activity);
                return true;
            }

            if (file.exists()) {

                // The .pdf test is case-sensitive, unlike the video tests, so plan.PDF falls
                // through and loads in the WebView.
                if (file.getName().endsWith(".pdf")) {

                    Uri path = Uri.fromFile(file);
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(path, "application/pdf");
                    // NO_HISTORY keeps the viewer off the back stack once the user leaves it.
                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    try {
                        activity.startActivity(pdfIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "Sie ben\u00f6tigen einen PDF Viewer", Toast.LENGTH_LONG).show();
                    }
                } else if (file.getName().toLowerCase(Locale.GERMAN).endsWith(".mov") || file.getName().toLowerCase(Locale.GERMAN).endsWith(".mp4")) {

                    Uri path = Uri.fromFile(file);
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                    // The MIME type follows the extension, so .mov and .mp4 reach players
                    // registered for those types.
                    if (file.getName().toLowerCase(Locale.GERMAN).endsWith(".mov")) {
                        videoIntent.setDataAndType(path, "video/quicktime");
                    } else if (file.getName().toLowerCase(Locale.GERMAN).endsWith(".mp4")) {
                        videoIntent.setDataAndType(path, "video/mp4");
                    }

                    videoIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    try {
                        activity.startActivity(videoIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "Sie ben\u00f6tigen einen Video Player", Toast.LENGTH_LONG).show();
                    }

                } else {
                    activity.getWebview().loadUrl("file:///" + file.getAbsolutePath());

                }

            } else {
                showOfflineNotExist(activity);
            }

            return true;
        }
        return false;
    }


    /**
     * Deletes the old file first, so a failed download leaves no file rather than the old one.
     * Errors are only printed; a download that breaks off is deleted, so no partial file remains.
     */
    public static void downloadFile ( String address, File dest ) {

        InputStream input = null;
        FileOutputStream output = null;
        try {

            if (dest.exists()) {

                dest.delete();

            }

            URL url = new URL(address);

            // This connection is used only to connect and read the length; the bytes come from
            // url.openStream(), which opens another connection.
            URLConnection ucon = url.openConnection();
            ucon.connect();

            // this will be useful so that you can show a tipical 0-100%
            // progress bar
            int fileLength = ucon.getContentLength();

            // download the file
            input = url.openStream();

            output = new FileOutputStream(dest);


            // Copies in 1 KB chunks. read returns -1 at end of stream, and a short read of e.g.
            // 300 bytes writes only those 300.
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = input.read(buffer)) != -1)
            {
                // writing to file
                output.write(buffer, 0, byteCount);
            }

            // The streams are closed again in finally; closing an already closed Closeable has no
            // effect.
            input.close();
            output.close();


        } catch (Exception e) {

            e.printStackTrace();
            dest.delete();

        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private static File getFile ( OfflineDokument doc, MainActivity activity) {
        return getFile(doc.getTyp(), doc.getName(), activity);
    }

    /**
     * Same folder as getFile, but this does not create it, so a missing folder yields null.
     */
    private static File[] getFiles ( MainActivity activity) {

        File folder = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());

        return folder.listFiles();
    }

    /**
     * Creates the folder on first use. mkdir makes only the last level, so the external storage
     * root must already exist.
     */
    public static File getFile ( String typ, String fileName, MainActivity activity) {

        // Auf externem Speicher als app name verzeichnis anlegen
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());

        if (!folder.exists()) {

            folder.mkdir();

        }

        // For typ DOCUMENT and name plan.pdf, the result is <folder>/DOCUMENT_plan.pdf.
        String path = folder.getAbsolutePath() + File.separator + typ + "_" + fileName;
        Log.d("MYTAG", "FILEPATH: "+path);
        File file = new File(path);

        // Names that climb out through .. segments fail here and raise IllegalArgumentException,
        // which callers catch to skip or show the error page.
        if (!isInside(folder, file)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }

        return file;
    }

    /**
     * The separator added to the base stops a sibling folder whose name extends the folder's name
     * from passing; an IOException counts as outside.
     */
    private static boolean isInside ( File folder, File file ) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Renders an inline error page using the app's assets as base URL, so the relative android.css
     * link resolves there; the heading comes from R.string.error.
     */
    public static void showOfflineNotExist(MainActivity activity) {

        activity.getWebview().loadDataWithBaseURL("file:///android_asset/", "<html><head><meta name=\"viewport\" content=\"width=device-width\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"android.css\" /></head><body>" + "<h2>" + activity.getString(R.string.error) + "</h2>" + "<h3>Inhalt Offline nicht verf\u00fcgbar</h3>" + "</body></html>", "text/html", "UTF-8", "");
    }
}
