/*
 * Loads the app's configuration before MainActivity opens. When HellwachApplication holds none, a
 * local loading page is shown, and once that page finishes a background task fetches the
 * configuration for the school id and caches the banner image. On HTTP 200 the configuration is
 * stored in the application and in a private file before MainActivity starts. On any other outcome
 * the previously saved file and banner are restored if present, and the page is told through
 * JavaScript which error to show. MainActivity is reached only through loadMainActivity, which
 * also forwards push extras.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import projekte.hellwachmedien.de.hellwachappwrapper.webservice.RestClient;
import projekte.hellwachmedien.de.hellwachappwrapper.webservice.WebserviceTaskResponse;

public class LoadingActivity extends Activity {
    WebView webview;


    /**
     * Holds the serialized ConfigurationDto from the last successful fetch; it is read back when
     * the server answers with anything but 200.
     */
    private static final String CONFIG_FILE = "appconfig.bin";
    /**
     * PNG copy of the banner, reused while its image timestamp is unchanged.
     */
    private static final String BANNER_FILE = "banner.png";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.please_wait)+"...");

        ConfigurationDto config = ((HellwachApplication)getApplication()).getMainConfiguration();
        // A configuration already held by the application skips loading and goes straight to
        // MainActivity.
        if(config==null){

            setContentView(R.layout.loading_main);
            webview = findViewById(R.id.loading_webview);
            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webview.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("hwom://")) {
                        loadMainActivity();
                        return true;
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                }

                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Each time the page finishes, its error view is hidden and a fresh
                    // LoadViewTask fetch starts; the try/catch keeps missing page functions from
                    // raising script errors.
                    webview.loadUrl("javascript:try{hideError();}catch(err){}");

                    // The school id comes from the manifest meta-data and must parse as an
                    // integer, or NumberFormatException is thrown here.
                    RestClient<ConfigurationDto> config = RestClient.getConfiguration(Integer.parseInt(((HellwachApplication) getApplication()).getSchulID()));

                    (new LoadViewTask(config, new WebserviceTaskResponse<ConfigurationDto>() {
                        // Runs from onPostExecute only after HTTP 200; the saved file lacks the
                        // logo because that field is transient.
                        @Override
                        public void response(RestClient<ConfigurationDto> result) {

                            ((HellwachApplication)getApplication()).setMainConfiguration(result.getEntity());
                            //Save Configuration to storage
                            try {

                                FileOutputStream output=  openFileOutput(CONFIG_FILE,Context.MODE_PRIVATE);

                                ObjectOutputStream os = new ObjectOutputStream(output);

                                os.writeObject(((HellwachApplication)getApplication()).getMainConfiguration());

                                os.close();
                                output.close();
                            }catch(Exception e){
                                Log.e("MYTAG","ERROR",e);
                            }
                        }
                    })).execute(null, null, null);
                }

            });

            // Loading this asset triggers onPageFinished, which starts the fetch.
            webview.loadUrl("file:///android_asset/loading.html");

        }else{
            loadMainActivity();
        }
    }

    /**
     * Starts MainActivity with FIRST_VIEW set and copies each non-null ID, TYPE and URL extra from
     * the intent that opened this activity, then finishes so the loading screen is not left on the
     * back stack.
     */
    public void loadMainActivity() {
        Intent i = new Intent(LoadingActivity.this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("FIRST_VIEW", true);

        if(getIntent()!=null) {
            if(getIntent().getExtras()!=null){
                if(getIntent().getExtras().getString("ID")!=null)
                    i.putExtra("ID",getIntent().getExtras().getString("ID"));
                if(getIntent().getExtras().getString("TYPE")!=null)
                    i.putExtra("TYPE",getIntent().getExtras().getString("TYPE"));
                if(getIntent().getExtras().getString("URL")!=null)
                    i.putExtra("URL",getIntent().getExtras().getString("URL"));
            }
        }

        startActivity(i);
        LoadingActivity.this.finish();
    }

    private class LoadViewTask extends AsyncTask<Void, Integer, RestClient<ConfigurationDto>> {
        RestClient<ConfigurationDto> config;
        WebserviceTaskResponse<ConfigurationDto> resp;

        /**
         * config is a RestClient not yet executed; resp receives it only when the request returned
         * 200.
         */
        private LoadViewTask(RestClient<ConfigurationDto> config,
                             WebserviceTaskResponse<ConfigurationDto> resp) {
            this.config = config;
            this.resp = resp;
        }
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected RestClient<ConfigurationDto> doInBackground(Void... arg0) {
            try {
                synchronized (this) {
                    config.execute();
                    // A non-200 answer returns without touching preferences or the banner, and
                    // onPostExecute then falls back to the saved file.
                    if(config.getResponseCode()!=200) {

                        return config;
                    }

                    ConfigurationDto dto  = config.getEntity();

                    if(dto==null) {
                        Log.d("MYTAG","Config is null");
                        return config;
                    }

                    // The timestamp is written before the banner is loaded; a failed download
                    // deletes the banner file, so the next load fetches the image again.
                    SharedPreferences settings = getPreferences(MODE_PRIVATE);
                    // Defaults to 0 on first run, so a configuration whose timestamp is also 0 can
                    // reuse a banner file if one exists.
                    long lastImageTs = settings.getLong("lastImageTs", 0);

                    SharedPreferences.Editor editor = settings.edit();

                    editor.putLong("lastImageTs",dto.getImageTimestamp());
                    editor.commit();


                    FileOutputStream fo = null;

                    FileInputStream fis = null;
                    try {
                        fis = openFileInput(BANNER_FILE);

                    }catch(Exception e){
                        Log.e("ERROR","ERROR",e);
                    }


                    if (dto.getImageUrl() != null) {
                        Bitmap  bitmap =null;
                        // Worked case: a stored 1000 and a new 1000 with the file present decodes
                        // the cache; a new 2000, or no file, downloads again and overwrites
                        // banner.png.
                        if(lastImageTs==dto.getImageTimestamp() && fis!=null) {
                            Log.d("MYTAG","Bitmap from Cache.");
                            bitmap = BitmapFactory.decodeStream(fis);
                        }else {
                            bitmap = RestClient.getBitmapImage(dto.getImageUrl());

                            Log.d("MYTAG","Bitmap from Server");
                            try {
                                fo = openFileOutput(BANNER_FILE, Context.MODE_PRIVATE);
                                // Quality 100 is ignored for PNG, which is lossless; any exception
                                // here, including one from a null bitmap, deletes the partly
                                // written banner file.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
                            }catch(Exception e){
                                Log.e("MYTAG","ERROR",e);
                                deleteFile(BANNER_FILE);
                            }finally {
                                if(fo != null){
                                    try {
                                        fo.close();
                                    } catch (IOException e) {
                                        Log.e("MYTAG","ERROR",e);
                                    }
                                }

                            }
                        }

                        // The logo may be null here if the cache decode or the download yielded
                        // nothing.
                        dto.setLogo(bitmap);
                    }
                    if(fis!=null) {
                        fis.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returned even after an exception, so onPostExecute always gets the client and
            // decides by its response code.
            return config;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
        }
        @Override
        protected void onPostExecute(RestClient<ConfigurationDto> result) {
            // onPostExecute already runs on the UI thread, so this script call executes
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview.loadUrl("javascript:try{setProgress(50);}catch(err){}");
                }
            });

            Log.d("MYTAG","result.getResponseCode()"+result.getResponseCode());
            // On success the configuration is saved through resp before MainActivity starts, which
            // keeps the fallback file current.
            if(result.getResponseCode()==200) {
                resp.response(result);
                loadMainActivity();
            }else {

                ConfigurationDto dto = null;
                FileInputStream inputStreamBinaryFile = null;
                try {
                    // Fallback path: a missing or unreadable file throws, leaves dto null and
                    // leads to showError(0).
                    inputStreamBinaryFile = openFileInput(CONFIG_FILE);

                    ObjectInputStream is = new ObjectInputStream(inputStreamBinaryFile);

                    ConfigurationDto config = (ConfigurationDto) is.readObject();
                    is.close();
                    inputStreamBinaryFile.close();
                    dto = config;
                    //Load Logo
                    FileInputStream fis = null;
                    try {
                         fis = openFileInput(BANNER_FILE);

                    }catch(Exception e){
                        Log.e("MYTAG","ERROR",e);
                    }
                    // The logo is transient, so it is restored from banner.png when that file
                    // opens.
                    if(fis!=null) {
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        dto.setLogo(bitmap);
                    }
                    ((HellwachApplication) getApplication()).setMainConfiguration(config);

                } catch (Exception e) {
                    Log.e("MYTAG","ERROR",e);
                }
                // showError(1) means a saved configuration was restored; showError(0) means none
                // was available.
                if(dto!=null) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl("javascript:try{showError(1);}catch(err){}");
                        }
                    });
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl("javascript:try{showError(0);}catch(err){}");
                        }
                    });
                }

            }

        }
    }

}
