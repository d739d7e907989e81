/*
 * Connects a single-page app shell's WebView to the hosting activity, which is read through the ma
 * field for its URLs, config, views and modules. Each link tap goes through
 * shouldOverrideUrlLoading, which either lets the WebView load it in place, hands it to a module
 * or the Facebook login, or sends it out as a download, a media or PDF viewer, or a new
 * MainActivity. Load errors for the main page become an inline error page or a cached copy. After
 * each page load, JavaScript is injected to sync title, share, calendar, push token and menu state
 * with the native side. PDFs are fetched on a background thread that reports back only through
 * runOnUiThread helpers, which also own the lazily created progress dialog.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.login.LoginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;
import projekte.hellwachmedien.de.hellwachappwrapper.modul.IModul;
import projekte.hellwachmedien.de.hellwachappwrapper.util.PushUtil;
import projekte.hellwachmedien.de.hellwachappwrapper.util.SyncUtil;

public class WebviewMainClient extends WebViewClient {
    /**
     * Shared by all instances and rewritten by every call to checkStorage, so each value reflects
     * only the last check.
     */
    private static boolean externalStorageReadable;
    private static boolean externalStorageWritable;
    /**
     * URL of the page that opened this screen; a tap back to it loads in place instead of starting
     * yet another MainActivity.
     */
    private String oldUrl;

    /**
     * Created on the first progress update and then reused; it is only hidden, never dismissed.
     */
    private ProgressDialog dialog;
    /**
     * The URL this screen was opened for; doError reacts only to failures of a URL ending with it,
     * and new screens receive it as their OLDURL extra.
     */
    private String urlToLoad;
    private MainActivity ma;

    public WebviewMainClient(MainActivity ma, String oldUrl, String urlToLoad) {
        this.oldUrl = oldUrl;
        this.ma = ma;
        this.urlToLoad=urlToLoad;
    }

    @Override
    public void onLoadResource (WebView view, String url) {
        // The two log lines bracket the default handling, so each resource shows up once at start
        // and once at end.
        Log.d("MYURL"," RESOURCE START: "+url);
        super.onLoadResource(view,url);
        Log.d("MYURL"," RESOURCE END: "+url);
    }


    @Override
    public void onReceivedHttpError(
            WebView view,
            WebResourceRequest request,
            WebResourceResponse errorResponse) {

        // HTTP status codes such as 404 are passed on as the error code, with the server's reason
        // phrase as the description.
        Log.d("MYURL"," RESOURCE  ERROR: "+request.getUrl().toString()+" CODE:"+errorResponse.getStatusCode());
        doError(view,request.getUrl().toString(),errorResponse.getStatusCode(),errorResponse.getReasonPhrase());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older callback reports WebView's own negative ERROR_ codes, which doError handles
        // the same way as HTTP codes.
        doError(view,failingUrl,errorCode,description);
    }


    private void doError(WebView view,String url, int errorCode, String description) {

        // Failures of images, scripts and other sub-resources are ignored; only the page this
        // screen was opened for is replaced by the error page.
        if (!url.endsWith(urlToLoad)) return;
        // When offline and SyncUtil can show a stored copy, that copy replaces the error page
        // entirely.
        if (!isNetworkAvailable() && SyncUtil.showCache(url,ma)) {
            return;
        }

        String offlineLink = "";
        // The link to offline content is offered only once an infos.html has been saved by the
        // sync code.
        File f=SyncUtil.getFile("HTML","infos.html",ma);
        if (f.exists()) {
            offlineLink="<br/><br/><a style=\"color:#449d44;font-size:2em;text-decoration:none;font-weight:bold;\" href=\""+Constants.WEBSITE_URL+ma.getSchulID()+"/infos/"+"\">Offline Inhalte</a>";
        }
        String failedUrl="";
        if (errorCode==404) {
            // Only a 404 shows the failing URL, in small grey text below the message.
            failedUrl="<span style=\"font-size:8pt;color:#aaaaaa;\">"+url+"</span>";
        }
        Log.d("MYTAG","ERRORCode: "+errorCode);
        // The base URL points at the app's assets, so the relative android.css link in the
        // generated page resolves to a bundled stylesheet.
        view.loadDataWithBaseURL("file:///android_asset/","<html><head><meta name=\"viewport\" content=\"width=device-width\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"android.css\" /></head><body><h2>"+ma.getString(R.string.error)+"</h2><h3>"+description+" ("+errorCode+")</h3>"+offlineLink+failedUrl+"</body></html>", "text/html", "UTF-8","");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("MYTAG","LOAD URL:"+url);
        Log.d("MYTAG","MYURL URL:"+ma.getMyUrl());
        Log.d("MYTAG","OLDURL:"+this.oldUrl);
        // Returning false lets the WebView load the URL itself; these early checks keep the
        // current page, its "#_=_" variant on community pages, the previous page and "?code="
        // returns in this WebView.
        if (url.equals(ma.getMyUrl()+"#_=_") && ma.getMyUrl().endsWith("/community/")) {
            return false;
        }
        if (url.equals(ma.getMyUrl())) {
            return false;
        }
        if (url.equals(this.oldUrl)) {
            return false;
        }
        if (url.startsWith(ma.getMyUrl()+"?code=")) {
            return false;
        }

        // The popup-close URL is swallowed and the current page is reloaded instead.
        if (url.startsWith("https://www.facebook.com/plugins/close_popup")) {
            ma.getWebview().loadUrl(ma.getMyUrl());
            return true;
        }

        // Modules are asked in list order and the first that claims the URL handles it, so they
        // take precedence over every rule below.
        for (IModul mod:MainActivity.module) {
            if (mod.overrideUrl(view,url)) {
                mod.doOverride(ma);
                return true;
            }
        }

        // The web OAuth start is replaced by the native Facebook SDK login asking for email and
        // public profile.
        if (url.startsWith("https://graph.facebook.com/oauth/authorize")){
            Log.d("MYFB","Start facebook");
            LoginManager.getInstance().logInWithReadPermissions(ma, Arrays.asList("email", "public_profile"));
            return true;
        }

        // The Facebook login, dialog, plugin and logout pages that follow must stay inside the
        // WebView so the web login flow can complete.
        if (url.contains("://m.facebook.com/") && (url.contains("/dialog/oauth")||url.contains("facebook.com/login"))) {
            return false;
        }

        if (url.startsWith("https://m.facebook.com/dialog/plugin")) {
            return false;
        }
        if (url.startsWith("https://www.facebook.com/plugins")) {
            return false;
        }

        if (url.startsWith("http://m.facebook.com/dialog/plugin")) {
            return false;
        }
        if (url.startsWith("https://m.facebook.com/login.php")) {
            return false;
        }
        if (url.startsWith("http://m.facebook.com/login.php")) {
            return false;
        }
        if (url.startsWith("https://www.facebook.com/logout.php")) {
            return false;
        }
        if (url.startsWith("https://graph.facebook.com/oauth/authorize")) {
            return false;
        }


        if (url.startsWith("https://www.facebook.com/dialog/oauth")) {
            return false;
        }


        // Community redirects stay in the WebView rather than falling through to the WEBSITE_URL
        // rule below.
        if (url.startsWith(Constants.MAIN_WEBSITE_URL+"communityredirect/")){
            Log.d("MYTAG", "communityredirect");
            return false;
        }


        // Downloads go to the system DownloadManager into the app's external Downloads folder, not
        // roaming, and the system downloads list opens afterwards even if no manager was returned.
        if (url.startsWith(Constants.MAIN_WEBSITE_URL+"download/")) {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request =new DownloadManager.Request(uri);
            request.setDescription(ma.getString(R.string.community_download));
            request.setAllowedOverRoaming(false);
            Log.d("MYTAG", "URL: "+url);
            String name="failure.bin";
            try {
                String qname = uri.getQueryParameter("downloadname");
                if (qname != null) {
                    // Only the last path segment of downloadname is kept, e.g. "a/b/report.pdf"
                    // becomes "report.pdf"; empty, "." and ".." keep the default failure.bin, as
                    // does any parse exception.
                    String baseName = new File(qname).getName();
                    if (!baseName.isEmpty() && !".".equals(baseName) && !"..".equals(baseName)) {
                        name = baseName;
                    }
                }
            } catch (Exception e) {

            }
            request.setTitle(name);
            request.setDestinationInExternalFilesDir(ma, Environment.DIRECTORY_DOWNLOADS, name);

            DownloadManager downloadManager = (DownloadManager) ma.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                downloadManager.enqueue(request);
            }
            Intent intDM = new Intent();
            intDM.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            ma.startActivity(intDM);
            return true;
        }



        // Community login must stay in this WebView; the check comes before the WEBSITE_URL rule,
        // which would otherwise open it as a new screen.
        if (url.startsWith(Constants.WEBSITE_URL+ma.getSchulID()+"/communitylogin/")){
            return false;
        }


        if (url.startsWith(Constants.MAIN_WEBSITE_URL+"general/?typ=music")) {
            Log.d("MYTAG","URL TO PLAY:"+this.urlToLoad);
            // The query is parsed by hand: pairs are split on "&" and "=", keys are lowercased,
            // and a pair whose value itself contains "=" is dropped.
            String[] url2=url.split("\\?");
            Map<String, String> map = new HashMap<String, String>();
            if (url2.length==2) {
                String[] data = url2[1].split("\\&");
                for (String d : data) {
                    String[] intern = d.split("=");
                    if (intern.length==2) {
                        map.put(intern[0].toLowerCase(Locale.GERMAN), intern[1]);
                    }
                }
            }
            try {
                String encodedUrl = map.get("url");
                // A missing url parameter or a decoding failure falls through to the later rules
                // instead of returning.
                String murl = encodedUrl != null ? URLDecoder.decode(encodedUrl, "UTF-8") : null;
                if (murl != null) {
                    // A trailing "listen.pls" is cut off so the player gets the stream base, e.g.
                    // ".../stream/listen.pls" becomes ".../stream/".
                    if (murl.endsWith("listen.pls")) {
                        murl=murl.substring(0,murl.length()-"listen.pls".length());
                    }
                    Uri uri = Uri.parse(murl);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "audio/*");
                    ma.startActivity(intent);
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                Log.d("MYTAG","URL TO PLAY:"+this.urlToLoad,e);
            }
        }


        // Every other site URL opens a fresh MainActivity; this screen's URL becomes the new one's
        // OLDURL, and the theme colour is passed on when set.
        if (url.startsWith(Constants.WEBSITE_URL)){
            Intent intent = new Intent(ma, MainActivity.class);
            intent.putExtra("URLTOLOAD", url);
            intent.putExtra("OLDURL", urlToLoad);
            if (ma.getRgbCode() !=null) {
                intent.putExtra("COLOR",ma.getRgbCode());
            }
            ma.startActivity(intent);
            return true;
        }


        if (url.startsWith(Constants.MAIN_WEBSITE_URL+"profiles/"+ma.getSchulID()+"/dokumente/")){
            // Videos are handed to an external player only when online; if no app can play them
            // the code falls through to the offline and generic handling below.
            if (url.toLowerCase(Locale.GERMAN).endsWith(".mov") || url.toLowerCase(Locale.GERMAN).endsWith(".mp4")) {
                if (isNetworkAvailable()) {
                    Uri uri = Uri.parse(url);

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    if (url.toLowerCase(Locale.GERMAN).endsWith(".mov")) {
                        intent.setDataAndType(uri, "video/quicktime");
                    } else if (url.toLowerCase(Locale.GERMAN).endsWith(".mp4")) {
                        intent.setDataAndType(uri, "video/mp4");
                    }
                    // NO_HISTORY keeps the player out of the back stack once the user leaves it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    try {
                        ma.startActivity(intent);
                        return true;
                    } catch (android.content.ActivityNotFoundException anfe) {

                    }
                }
            }
            // Offline, PDFs and videos are served from the sync cache when possible, and other
            // document pages still open as a new screen, which can show its own cached copy or
            // error.
            if (!isNetworkAvailable()){
                    if (url.endsWith(".pdf") || url.toLowerCase(Locale.GERMAN).endsWith(".mov") || url.toLowerCase(Locale.GERMAN).endsWith(".mp4")) {
                        if (SyncUtil.showCache(url,ma)) {
                            return true;
                        }
                    } else {
                        Intent intent = new Intent(ma, MainActivity.class);
                        intent.putExtra("URLTOLOAD", url);
                        intent.putExtra("OLDURL", urlToLoad);
                        if (ma.getRgbCode() !=null) {
                            intent.putExtra("COLOR",ma.getRgbCode());
                        }
                        ma.startActivity(intent);
                        return true;
                    }
            }
        }



        // PDFs are fetched and opened asynchronously; any other URL goes to whatever app handles
        // ACTION_VIEW, and a failure only shows a toast. Both branches return true, so nothing
        // that reaches here loads in the WebView.
        if (url.endsWith(".pdf") || url.contains(".pdf?")) {
            //open PDF
            downloadAndOpenPDF(url);
            return true;
        } else {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                ma.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(ma, "Fehler URL :" + url, Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d("MYTAG", "PAGE FINSIH URL:"+url);
        // Scrolling one pixel right and back moves the page to the top-left once it has finished
        // loading.
        ma.getWebview().scrollTo(1,0);
        ma.getWebview().scrollTo(0,0);


        Log.d("MYURL", "startSeitenUrl: "+ma.getStartSeitenUrl() + " url"+url);
        // Only the configured start page, and only with an image URL in the config, shows the logo
        // instead of a title; every other page takes its title from the document through the
        // HTMLOUT bridge.
        if (ma.getStartSeitenUrl() != null && url.equalsIgnoreCase(ma.getStartSeitenUrl()) && ma.getConfig().getImageUrl()!=null) {

            ma.setUseTitle(false);
            ma.setTitle("");
            Drawable d = new BitmapDrawable(ma.getResources(), ma.getConfig().getLogo());
            if (ma.getActionBar()!=null) {
                ma.getActionBar().setIcon(d);
            }
        } else {
            ma.setUseTitle(true);
            if (ma.getActionBar()!=null) {
                ColorDrawable cd = new ColorDrawable(ma.getResources().getColor(android.R.color.transparent));
                ma.getActionBar().setIcon(cd);
            }
            ma.getWebview().loadUrl("javascript:try{window.HTMLOUT.setTitel(document.title);}catch(err){}");
        }
        // Each injected script is wrapped in try/catch, so pages lacking the element IDs or the
        // HTMLOUT bridge simply skip that step.
        ma.getWebview().loadUrl("javascript:try{window.HTMLOUT.addShareURL(document.getElementById('componentShareUrl').textContent,document.getElementById('componentShareTitel').textContent);}catch(err){}");

        String regid = PushUtil.getRegistrationId(ma.getApplicationContext());
        // The push registration id and platform are written into form fields only when an id
        // exists.
        if (regid != null && ! "".equals(regid)) {
            ma.getWebview().loadUrl("javascript:try{$('#myDeviceToken').val('"+regid+"');}catch(err){}");
            ma.getWebview().loadUrl("javascript:try{$('#myDevice').val('ANDROID');}catch(err){}");
        }
        ma.getWebview().loadUrl("javascript:try{window.HTMLOUT.addKalendar(document.getElementById('componentAddCalendarFrom').textContent,document.getElementById('componentAddCalendarTo').textContent,document.getElementById('componentAddCalendarOrt').textContent,document.getElementById('componentAddCalendarTitel').textContent);}catch(err){}");

        ma.getWebview().loadUrl("javascript:try{window.HTMLOUT.checkRefresh(document.getElementById('componentNoRefresh').textContent);}catch(err){}");
        ma.getWebview().loadUrl("javascript:try{window.HTMLOUT.checkGeolocation(document.getElementById('myLocationActive').value);}catch(err){}");
        // The current URL is escaped because it is placed inside a single-quoted JavaScript
        // literal.
        ma.getWebview().loadUrl("javascript:try{window.HTMLOUT.checkSync(document.getElementById('showSync').textContent,'"+escapeJs(url)+"');}catch(err){}");
        ma.getWebview().loadUrl("javascript:try{window.HTMLOUT.checkSyncStart(document.getElementById('syncStartseite').textContent,'"+escapeJs(url)+"');}catch(err){}");

        // Whether the saved infos.html exists decides which page function, showInfos or
        // showNothing, runs.
        if (SyncUtil.getFile("HTML","infos.html",ma).exists()) {
            ma.getWebview().loadUrl("javascript:try{showInfos();}catch(err){}");
        } else {
            ma.getWebview().loadUrl("javascript:try{showNothing();}catch(err){}");
        }

        // appLoaded runs after the other injections, which are queued before it.
        ma.getWebview().loadUrl("javascript:try{appLoaded();}catch(err){}");

        // The side-menu WebView, when present, is told the current URL so it can mark the matching
        // entry.
        if (ma.getsWebview() != null) {
            ma.getsWebview().loadUrl("javascript:try{setMenu('" + escapeJs(url) + "');}catch(err){}");
        }
        // Loading ends by stopping the pull-to-refresh spinner, moving focus to the page and
        // closing the sliding menu.
        ma.getPullToRefreshView().setRefreshing(false);
        ma.getPullToRefreshView().requestFocus();
        ma.getWebview().requestFocus();
        if (ma.getSlidingMenu() != null) {

            ma.getSlidingMenu().showContent();
        }

    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslashes
        // added for quotes would be doubled again. Example: a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }


    /**
     * Checks if the device is connected or not.
     *
     * @return true if an active network is available and connected
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ma.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // False when there is no active network or it is not both available and connected.
            return connectivityManager.getActiveNetworkInfo() != null &&
                    connectivityManager.getActiveNetworkInfo().isAvailable() &&
                    connectivityManager.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }
    }

    private void downloadAndOpenPDF(final String url) {
        // Network and file work run on a new thread; the PDF viewer is started from this thread,
        // while toasts and the dialog go through runOnUiThread.
        Thread t = new Thread(new Runnable() {
            public void run() {

                // A null file means the download failed or permission had to be requested; the
                // user has already been told or prompted, so nothing more happens.
                final File file = loadPdf(url);
                if (file != null) {
                    try {
                        String provider = ma.getPackageName() + ".fileprovider";
                        Log.d("MYTAG", "Authority: " + provider);
                        // getUriForFile throws when no provider with this authority covers the
                        // file; the generic catch then shows the PDF error toast.
                        Uri uri = FileProvider.getUriForFile(ma,
                                provider, file);
                        ma.grantUriPermission(ma.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The read grant on the intent lets the viewing app open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ma.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        setTextError(ma.getText(R.string.pdf_no_app).toString());
                        Log.e("FILE_DOWNLOAD", "", e);
                    } catch (Exception e) {
                        setTextError(ma.getText(R.string.pdf_error).toString());
                        Log.e("FILE_DOWNLOAD", "", e);
                    }
                }

            }
        });
        t.start();

    }

    public static boolean isExternalStorageReadable() {
        checkStorage();
        return externalStorageReadable;
    }

    /* Checks if external storage is available for write */
    public static boolean isExternalStorageWritable() {
        checkStorage();
        return externalStorageWritable;
    }

    public static boolean isExternalStorageReadableAndWritable() {
        checkStorage();
        return externalStorageReadable && externalStorageWritable;
    }

    private static void checkStorage() {
        String state = Environment.getExternalStorageState();
        // Mounted means read and write; read-only mounted means read only; any other state means
        // neither.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageWritable = true;
            externalStorageReadable = true;
        } else if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageReadable = true;
            externalStorageWritable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageWritable = false;
            externalStorageReadable = false;
        }
    }

    private File loadPdf(String download) {
        // The current time serves as the default file name and as the fallback Last-Modified
        // value.
        long actualtime = new Date().getTime();
        long fileLastModifiedTime = actualtime;
        String name = actualtime + ".pdf";
        String pdfURL = download;
        File pdfFile = null;
        FileOutputStream fileOutput = null;
        HttpURLConnection urlConnection = null;

        if (!(pdfURL.endsWith(".pdf") || pdfURL.contains(".pdf?"))) {

        } else {

            // The query is stripped and the last path segment becomes the file name, e.g.
            // ".../docs/plan.pdf?v=2" gives "plan.pdf"; the stripped URL is also what is
            // downloaded.
            int idx = pdfURL.indexOf("?");
            if (idx > -1) {
                pdfURL = pdfURL.substring(0, idx);
            }
            String[] urlbase = pdfURL.split("/");
            name = urlbase[urlbase.length - 1];
        }

        try {

            File appDirectory;


            // The first external files directory is preferred; without one, internal storage is
            // used unless external storage is both readable and writable.
            File[] dirs = ContextCompat.getExternalFilesDirs(ma, null);
            if (dirs.length > 0) {
                appDirectory = dirs[0];
            } else {
                appDirectory = null;
            }

            if (appDirectory == null) {
                if (!isExternalStorageReadableAndWritable()) {
                    appDirectory = ma.getFilesDir();

                } else {
                    appDirectory = Environment.getExternalStorageDirectory();
                }
            }
            // Without write permission the system prompt is shown and null returned, so the link
            // must be opened again once granted.
            if (ContextCompat.checkSelfPermission(ma, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(ma, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.TAG_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
                return null;
            }

            Log.d("FILE_DOWNLOAD", "" + appDirectory.getAbsolutePath());
            pdfFile = new File(appDirectory, name);

            // Offline, a saved copy is returned without trying to connect.
            if (!isNetworkAvailable() && pdfFile.exists()){
                return pdfFile;
            }

            URL url = new URL(pdfURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);


            // Without a Last-Modified header the fallback is the current time, so an existing copy
            // is older and is downloaded again.
            fileLastModifiedTime = urlConnection.getHeaderFieldDate("Last-Modified", actualtime);
            // A copy whose file time is at least the server's date is reused; a fresh download
            // gets its own write time, so later server changes trigger a new download.
            if(pdfFile.exists() && (pdfFile.lastModified()>=fileLastModifiedTime)){
                //we don't need to download file
                setText(ma.getText(R.string.pdf_show).toString());
                return pdfFile;
            }
            else
            {
                setText(ma.getText(R.string.pdf_load).toString());

                // Opening the stream truncates any older copy with the same name.
                fileOutput = new FileOutputStream(pdfFile);


                InputStream inputStream = urlConnection.getInputStream();

                int maxProgress = urlConnection.getContentLength();
                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                int progress = 0;

                int divisor = 1024;
                String unit = " KB";
                int maxSize;
                // Sizes above 1000 KB are shown in MB, e.g. 5,242,880 bytes is 5120 KB, so the
                // total reads 5 MB and halfway reads "2/5 MB (50%)" by integer division.
                if (maxProgress / 1024 > 1000) {
                    divisor = 1024 * 1024;
                    unit = " MB";
                    maxSize = maxProgress / (1024 * 1024);
                } else {
                    maxSize = maxProgress / 1024;
                }

                float prozent = 0;
                long time0 = System.currentTimeMillis();
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                    progress += bufferLength;
                    prozent = ((float) progress / (float) maxProgress) * 100;

                    long time = System.currentTimeMillis();
                    // The dialog is updated at most every 300 ms to avoid flooding the UI thread.
                    if (time - time0 >= 300) {

                        setProgressText((progress / divisor) + "/" + maxSize + unit + " (" + (int) prozent + "%)");
                        time0 = time;
                    }

                }


                fileOutput.close();
                // Clearing the stream marks the download as complete, so the finally block keeps
                // the file.
                fileOutput = null;
                inputStream.close();
                return pdfFile;


            }
        } catch (MalformedURLException e) {
            setTextError(ma.getText(R.string.pdf_error).toString());
            Log.e("FILE_DOWNLOAD", "", e);
            return null;
        } catch (IOException e) {
            setTextError(ma.getText(R.string.pdf_error).toString());
            Log.e("FILE_DOWNLOAD", "", e);
            return null;
        } catch (Exception e) {
            setTextError(ma.getText(R.string.pdf_error).toString());
            Log.e("FILE_DOWNLOAD", "", e);
            return null;
        } finally {
            // The dialog is hidden and the connection closed on every exit, including early
            // returns and errors.
            hideProgress();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // A download that broke off is deleted, so it is never taken for a saved copy.
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    Log.e("FILE_DOWNLOAD", "", e);
                }
                pdfFile.delete();
            }
        }
    }

    /**
     * Toasts must be created on the UI thread, since these helpers are called from the download
     * thread.
     */
    private void setTextError(final String s) {
        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ma, s, Toast.LENGTH_LONG).show();
            }
        });

    }


    void setText(final String s) {
        setText(s, Toast.LENGTH_LONG);
    }

    private void hideProgress() {
        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.hide();
                }
            }
        });
    }

    private void setProgressText(final String text) {
        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built on the first update and reused, and shown again if a
                // previous download hid it.
                if (dialog == null) {
                    dialog = new ProgressDialog(ma);
                }
                dialog.setTitle("Info");
                dialog.setMessage(text);
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

    }

    private void setText(final String txt, final int duration) {
        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("MyTOAST", "Toast: " + txt);
                Toast.makeText(ma, txt, duration).show();
            }
        });

    }
}
