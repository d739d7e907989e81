/*
 * Hosts one school's web app in a main WebView, with an optional sliding side-menu WebView, and
 * connects the pages to native features. onCreate picks the URL to load from the school ID, a
 * launch extra or the configured start page, sets up both WebViews, and wires pull-to-refresh,
 * file upload and Facebook login. Flags and event fields drive the share, sync, calendar and
 * settings menu actions. Activity results pass first through the Facebook callback manager, then
 * to the upload callbacks or the registered modules. A granted location permission starts location
 * updates, and the first fix is pushed into the page through JavaScript.
 */
package projekte.hellwachmedien.de.hellwachappwrapper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.FirebaseApp;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import projekte.hellwachmedien.de.hellwachappwrapper.constants.Constants;
import projekte.hellwachmedien.de.hellwachappwrapper.modul.IModul;
import projekte.hellwachmedien.de.hellwachappwrapper.modul.qr.QRScanner;
import projekte.hellwachmedien.de.hellwachappwrapper.util.PushUtil;
import projekte.hellwachmedien.de.hellwachappwrapper.util.ShareUtil;
import projekte.hellwachmedien.de.hellwachappwrapper.util.SyncUtil;

public class MainActivity extends Activity 
implements SharedPreferences.OnSharedPreferenceChangeListener, LocationListener  {
	
	/**
	 * Request codes for runtime permissions; onRequestPermissionsResult matches these two values
	 * to decide whether to start location updates or only report storage access.
	 */
	public static int TAG_CODE_PERMISSION_LOCATION = 1234;
	public static int TAG_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 1235;
	/**
	 * Pending callbacks from the page's file input; onActivityResult answers whichever is set and
	 * then clears both, so a later chooser result cannot reach an old callback.
	 */
	private ValueCallback<Uri[]> mUploadMessageMulti;
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Static, so it is shared by every instance and filled once by the static block. Results whose
	 * request code is not FILECHOOSER_RESULTCODE are offered to these modules in list order.
	 */
	static List<IModul> module = new ArrayList<IModul>();
	WebView webview;
	CallbackManager callbackManager;
	
	static {
		
		module.add(new QRScanner());
	}
	
	/**
	 * Camera target for the current chooser, replaced each time the chooser opens;
	 * onActivityResult takes an existing file here as proof that the camera was used.
	 */
	File mCaptureImageFile;
	Uri mCaptureImageURI;
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // The Facebook manager sees every result first. The rest runs only when a manager exists
        // and reports that it did not handle the result; otherwise nothing else happens.
        if(callbackManager != null && !callbackManager.onActivityResult(requestCode, resultCode, intent)){
        
	        if(requestCode == FILECHOOSER_RESULTCODE) {
	        	// file chooser / camera
		    	if(mUploadMessageMulti == null && mUploadMessage == null ){
		    		// No upload callback is waiting, so the result is dropped.
		    		return;
		    	}
		    	// On cancel or failure the waiting callbacks still get null, so the page's file
		    	// input receives an answer.
		    	if(resultCode != RESULT_OK){
		    		if(mUploadMessageMulti != null){
			    		mUploadMessageMulti.onReceiveValue(null);
		    		}if(mUploadMessage != null){
			    		mUploadMessage.onReceiveValue(null);
		    		}
		    		mUploadMessageMulti = null;
		    		mUploadMessage = null;
		    		return;
		    	}
		
		        
		
		        
		    	Uri fileUri = null;
		        // The camera wins whenever its file exists, because the capture intent writes to
		        // EXTRA_OUTPUT rather than returning data. If neither branch applies, fileUri
		        // stays null.
		        if(mCaptureImageFile != null && mCaptureImageFile.exists()){
		        	// this was camera
		            fileUri = Uri.fromFile(mCaptureImageFile);
		        }else if(intent != null){
		        	// this is file
		            fileUri = intent.getData();
		        }
		        
		        Log.d("MYTAG", "OnReceive");
		        if(mUploadMessage != null){
		        	mUploadMessage.onReceiveValue(fileUri);
		        }
		        if(mUploadMessageMulti != null){
		        	// The multi-file callback always gets a one-element array, even when fileUri
		        	// is null.
		        	mUploadMessageMulti.onReceiveValue(new Uri[]{fileUri});
		        }
		        
		        
		        
		        mUploadMessageMulti = null;
		        mUploadMessage = null;
	        } else {
	        	
	        	// The first module that returns true claims the result and stops the loop. Modules
	        	// must avoid request code 1, which the branch above takes.
	        	for(IModul modul : module){
	        		if(modul.onActivityResult(requestCode, resultCode, intent, this)){
	        			break;
	        		}
	        	}
	        	
	        }
        }
    }
    
    private final static int FILECHOOSER_RESULTCODE=1;
    private SwipeRefreshLayout pullToRefreshView;
    /**
     * Decide which optional items onCreateOptionsMenu adds and which actions onOptionsItemSelected
     * runs; all start false.
     */
    boolean showShare = false;
    boolean showSync = false;
    boolean showAdd = false;
    /**
     * Set once the launching intent's push extras are handled, so later resumes do not reopen the
     * same URL.
     */
    boolean showsIntent = false;
    String schulID;
    String myUrl;
    String startSeitenUrl = null;
    SlidingMenu slidingMenu = null;
    WebView sWebview = null;
    ProgressDialog pd;
    ConfigurationDto config;
    boolean useTitle = true;
    String rgbCode;
    /**
     * True for the entry screen (FIRST_VIEW extra). It enables the configured start page, logo and
     * side menu, plus the double-back exit.
     */
    boolean firstView = false;
    
    /**
     * Data for the current page's share and calendar actions; von and bis must match the pattern
     * parsed in onOptionsItemSelected.
     */
    String url;
    String titel;
    String von;
    String bis;
    String ort;
    
    boolean doubleBackToExitPressedOnce = false;
    LocationManager locationManager;
    /**
     * Provider name, chosen on the first granted location result and then reused.
     */
    String provider;
    
    
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	FirebaseApp.initializeApp(this);
    	
		ActionBar bar = getActionBar();
		if(bar != null) {
			bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}
    	
    	// The Facebook SDK is activated only for a non-blank app id. Without one, callbackManager
    	// stays null, and onActivityResult then skips all result handling.
    	String fbId = getResources().getString(R.string.facebook_app_id);
    	if(fbId != null && !"".equals(fbId.trim())){
			AppEventsLogger.activateApp(getApplication());
			this.callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
	            @Override
	            public void onSuccess(LoginResult loginResult) {
	            	Log.d("MYFB", "SUCCESS");
	            	if(webview != null && loginResult != null && loginResult.getAccessToken() != null && loginResult.getAccessToken().getToken() != null){
	            		// Reloads the initial page with the token appended, e.g. a myUrl ending in
	            		// "/42/" becomes ".../42/?fbtoken=" followed by the token.
	            		webview.loadUrl(myUrl + "?fbtoken=" + loginResult.getAccessToken().getToken()); 
	            	}
	            }
	
	            @Override
	            public void onCancel() {
	            	Log.d("MYFB", "CANCEL");
	            }
	
	            @Override
	            public void onError(FacebookException exception) {
	            	Log.d("MYFB", "ERROR", exception);
	            }
	        });
    	}
    	
    	// All further setup, including setContentView, runs only when checkPlayServices returns
    	// true; otherwise webview stays null.
    	if (PushUtil.checkPlayServices(this)) {
	    	schulID = ((HellwachApplication) getApplication()).getSchulID();
	    	Intent intent = getIntent();
	    	String urlToLoad = intent.getStringExtra("URLTOLOAD");
	    	String oldurl = intent.getStringExtra("OLDURL");
	    	String rgb = intent.getStringExtra("COLOR");
	    	firstView = intent.getBooleanExtra("FIRST_VIEW", false);
	    	
	    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    	
	    	
	    	// An empty color extra counts as absent and leaves rgbCode null.
	    	if(rgb != null && !"".equals(rgb)) {
	    		rgbCode = rgb;
	    	}
	    	
	    	setContentView(R.layout.activity_main);
	    	config = ((HellwachApplication) getApplication()).getMainConfiguration();
	    	
	    	if(config != null && firstView) {
	    		startSeitenUrl = config.getStartUrl();
	    		
	    		if(config.getLogo() != null) {
	    			Log.d("MYTAG", "config nulllogo " + config.getLogo() + " " + this);
	    			
	    			
	    			// A configured logo replaces the title text, and useTitle is cleared to record
	    			// this.
	    			useTitle = false;
	    			BitmapDrawable ob = new BitmapDrawable(getResources(), config.getLogo());
	    			getActionBar().setIcon(ob);
	    			setTitle("");
	    		}
	    		
	    		// Layout "2", compared ignoring case, adds a left sliding menu whose own WebView
	    		// loads WEBSITE_URL + schulID + "/sidemenu/".
	    		if("2".equalsIgnoreCase(config.getAppLayout())) {
	    			
					// configure the SlidingMenu
					slidingMenu = new SlidingMenu(this);
					
					slidingMenu.setMode(SlidingMenu.LEFT);
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
					slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
					slidingMenu.setShadowDrawable(R.drawable.shadow);
					slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
					slidingMenu.setFadeDegree(0.35f);
					slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
					slidingMenu.setMenu(R.layout.sliding_menu);
					
					sWebview = slidingMenu.getMenu().findViewById(R.id.slide_menu_webview);
					
					final SwipeRefreshLayout sSwipeRefreshLayout = findViewById(R.id.swipe_container);
					sSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							sWebview.reload();
						}
					});
					
					sWebview.setWebViewClient(new WebViewSideMenuClient(this, sSwipeRefreshLayout));
					
					String sideMenuUrl = Constants.WEBSITE_URL + schulID + "/sidemenu/";
					
					Log.d("MYTAG", "sWebview" + sWebview + "sideMenuUrl: " + sideMenuUrl);
					sWebview.setBackgroundColor(config.getBackgroundColor());
					sWebview.getSettings().setJavaScriptEnabled(true);
					sWebview.getSettings().setDomStorageEnabled(true);
					sWebview.getSettings().setAllowFileAccess(true);
					sWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
					// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which
					// opens the sliding menu.
					getActionBar().setDisplayHomeAsUpEnabled(true);
					
					sWebview.loadUrl(sideMenuUrl);
	    		}
	    	}
	    	
	    	if(useTitle) {
				setTitle("");
			}
			
	    	overridePendingTransition (R.anim.trans_left_in, R.anim.trans_left_out);
	    	// Lets a change to activate_push in settings reach onSharedPreferenceChanged.
	    	PreferenceManager.getDefaultSharedPreferences(this)
	    	.registerOnSharedPreferenceChangeListener(this);
	    	
	    	// Schul-ID merken
	    	SharedPreferences myPreferences 
	        = this.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor e = myPreferences.edit();
	    	// Stores the school ID as an int; parseInt throws NumberFormatException if schulID is
	    	// not a decimal number string.
	    	e.putInt("meineschule", Integer.parseInt(schulID));
	    	e.commit();
	    	
	    	// URL precedence, from low to high: the school base URL, a URLTOLOAD extra with an
	    	// http or https scheme, then the start page on a first view with layout "2". Example:
	    	// schulID "42" gives WEBSITE_URL + "42/", and a URLTOLOAD with scheme ftp is ignored.
	    	String myFullUrl = Constants.WEBSITE_URL + schulID + "/";
	    	String loadMyUrl = myFullUrl;
	    	if(urlToLoad != null && isWebUrl(urlToLoad)) {
	    		loadMyUrl = urlToLoad;
	    	}
	    	
	    	// startSeitenUrl is set only when config is non-null, so config cannot be null when
	    	// getAppLayout is called here.
	    	if(firstView && startSeitenUrl != null && "2".equalsIgnoreCase(config.getAppLayout())) {
	    		loadMyUrl = startSeitenUrl;
	    	} 
			
	    	webview = findViewById(R.id.pull_to_refresh_listview);
	    	pullToRefreshView = findViewById(R.id.ptr_layout);
			// Without a loaded configuration both views get a dark grey background.
			if(config != null) {
				pullToRefreshView.setBackgroundColor(config.getBackgroundColor());
				webview.setBackgroundColor(config.getBackgroundColor());
			} else {
				pullToRefreshView.setBackgroundColor(Color.parseColor("#333333"));
				webview.setBackgroundColor(Color.parseColor("#333333"));
			}
			
			
			
		    webview.getSettings().setJavaScriptEnabled(true);
		    webview.getSettings().setDomStorageEnabled(true);
		    webview.getSettings().setDatabaseEnabled(true);
		    webview.getSettings().setSaveFormData(false);
		    webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			webview.getSettings().setAllowFileAccessFromFileURLs(false);
			webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		    // JS callback stuff, see MyJavaScriptInterface
		    webview.addJavascriptInterface(new MyJavaScriptInterface(this), "HTMLOUT");
		    // myUrl keeps the initially chosen URL. Pull-to-refresh and Facebook login return to
		    // it, not to the page currently shown.
		    myUrl = loadMyUrl;
		    pd = new ProgressDialog(this);
		    pd.setMessage(getString(R.string.please_wait) + "...");
	
	        // Auch take a photo für file / camera
		    webview.setWebChromeClient(new WebChromeClient() {
				
		        @Override
				public boolean onShowFileChooser(
	                    WebView webView, ValueCallback<Uri[]> filePathCallback,
	                    FileChooserParams fileChooserParams) {
		            // A callback still pending from an earlier chooser is answered with null
		            // before the new one replaces it.
		            if(mUploadMessageMulti != null) {
		                mUploadMessageMulti.onReceiveValue(null);
		            }

		            mUploadMessageMulti = filePathCallback;

		            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		            contentSelectionIntent.setType("*/*");
		            
		            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Datei auswählen");
		            
		            // camera
		            final File imageStorageDir = new File(
		                    Environment.getExternalStoragePublicDirectory(
		                            Environment.DIRECTORY_PICTURES)
		                    , "tmpWrapper");
		            
		            if (!imageStorageDir.exists()) {
		                imageStorageDir.mkdirs();
		            }
		
		            // Create camera captured image file path and name
		            mCaptureImageFile = new File(
		            		imageStorageDir + File.separator + "IMG_"
		                    + String.valueOf(System.currentTimeMillis()) + ".jpg");
		            mCaptureImageURI = Uri.fromFile(mCaptureImageFile);

		            // Camera capture image intent
		            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureImageURI);

		            // Offers the camera inside the same chooser as the document picker.
		            Intent[] intentArray = new Intent[1];
		            intentArray[0] = captureIntent;
		            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
		            
		            

		            Log.d("MYTAG", "addedCameraIntent");
		            startActivityForResult(
		            		chooserIntent,
		                    FILECHOOSER_RESULTCODE);

		            // Returning true tells the WebView that the callback will be answered later,
		            // from onActivityResult.
		            return true;
		        }
		
		    });
		    
		    webview.setWebViewClient(new WebviewMainClient(this, oldurl, loadMyUrl));
		    
	        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					// A missing configuration or app name sends the user back to LoadingActivity
					// with CLEAR_TOP, which removes activities above an existing instance.
					// Otherwise the page reloads myUrl.
					if(((HellwachApplication) getApplication()).getMainConfiguration() == null
							|| ((HellwachApplication) getApplication()).getMainConfiguration().getAppName() == null) {
						Intent intent = new 
								Intent(MainActivity.this, LoadingActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
						startActivity(intent);
					} else {
			            webview.loadUrl(myUrl);
					}
					
				}
			});
			// The refresh indicator starts spinning before the first load.
			pullToRefreshView.setRefreshing(true);
	    
			webview.loadUrl(loadMyUrl);	
    	
		}
    }
    
    
    // teilen, synchronisieren im Menu
    public boolean onCreateOptionsMenu(Menu menu) {
    	 // Item ids: 0 share, 2 calendar, 3 sync, 1 settings. Settings always appears, and its
    	 // order of 1 places it after the optional items, which have order 0.
    	 if(showShare) {
	        menu.add(0, 0, 0, getString(R.string.teilen));
    	 }if(showAdd) {
 	        menu.add(0, 2, 0, getString(R.string.calendar));
     	 }if(showSync) {
    		menu.add(0, 3, 0, getString(R.string.sync));
    	 }
    	 menu.add(0, 1, 1, getString(R.string.action_settings));
         return super.onCreateOptionsMenu(menu);
    }
    
    @TargetApi(Build.VERSION_CODES.FROYO)
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case 0:
	        	// Each action checks its flag again and runs only while that flag is true.
	        	if(showShare) {
		        	ShareUtil.share(url, titel, this);
	        	} 
	        	break;
	        case 3:
	        	if(showSync) {
	        		SyncUtil.sync(this);
	        	} 
	        	break;
	        case 2:
	        	if(showAdd) {
					Intent intent = new Intent(Intent.ACTION_EDIT);
					
					// von and bis must follow this pattern. Null or badly formatted values throw,
					// the exception is caught and printed, and no calendar editor opens.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
					try {
						Date d1 = df.parse(von);
						Date d2 = df.parse(bis);
						
						intent.setType("vnd.android.cursor.item/event");
						intent.putExtra(Events.TITLE, titel);
						intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, d1.getTime());
						intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, d2.getTime());
						intent.putExtra(Events.EVENT_LOCATION, ort);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
	        	}
	            break;
	        case 1:
		    	Intent intent = new Intent(this, PreferenceActivity.class);
		    	startActivity(intent);
		    	break;
		    case android.R.id.home:
            	if(slidingMenu != null) {
			    	slidingMenu.showMenu();
            	}
            	break;
	        default:
	        	break;
         }
         // Always reports the item as handled, unknown ids included.
         return true;
     }
    


	@Override
	protected void onResume() {
		super.onResume();

	    PushUtil.checkPlayServices(this);
		// Resuming closes any open double-back exit window.
		doubleBackToExitPressedOnce = false;
		try {
			webview.onResume();
			if(sWebview != null) {
				sWebview.onResume();
			}
			AppEventsLogger.activateApp(getApplication());
			if(webview != null) {
				// Calls the page's appWillAppear() if it exists; the script's own try/catch keeps
				// a missing function from raising a page error.
				webview.loadUrl("javascript:try{appWillAppear();}catch(err){}");
			}
			PushUtil.checkPush(this);
			// A push launch carries ID, TYPE and URL extras. A non-empty URL opens a new
			// MainActivity with URLTOLOAD but without FIRST_VIEW, so the start-page logic is
			// skipped there.
			if(!showsIntent) {
				if(getIntent() != null && getIntent().getExtras() != null) {
					String id = getIntent().getExtras().getString("ID");
					String type = getIntent().getExtras().getString("TYPE");
					String url = getIntent().getExtras().getString("URL");
					Log.d("MYPUSH", "SHOWINTET TYPE: " + type);
					Log.d("MYPUSH", "SHOWINTET ID: " + id);
					Log.d("MYPUSH", "SHOWINTET url: " + url);
					showsIntent = true;
					if(url != null && !"".equals(url)) {
						final Intent intent = new Intent(this, MainActivity.class);
						intent.putExtra("URLTOLOAD", url);
						startActivity(intent);
					} 
				}
			}
		} catch (Exception e) {
		}
	}
	
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d("MYTAG", "ONSHAREDPREF: " + key);
		// Clears registration_id_sync in the push preferences before checkPush runs, so that flag
		// reads false during the check.
		if("activate_push".equals(key)) {
			Log.d("MYTAG", "" + sharedPreferences.getBoolean(key, false));
			SharedPreferences myPreferences = PushUtil.getGCMPreferences(this);
			SharedPreferences.Editor e = myPreferences.edit();
			e.putBoolean("registration_id_sync", false);
			e.commit();
			PushUtil.checkPush(this);
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		try {
			webview.onPause();
			if(sWebview != null) {
				sWebview.onPause();
			}
			// Updates stop on pause, and only a new location permission result starts them again.
			if(locationManager != null) {
				locationManager.removeUpdates(this);
			}
		} catch (Exception e) {
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("MYTAG", "onDestroy");
	}	
	
	
	@Override
	public void onBackPressed() {
		// On the entry screen, back must be pressed twice within 2000 ms to leave. Elsewhere, back
		// finishes with the reverse slide animation.
		if (firstView) {
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
				return;
			}

			doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "erneut klicken zum Verlassen der App", Toast.LENGTH_SHORT).show();

			// Created on the main thread, so the Handler runs the reset on the UI thread after the
			// delay.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);

		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		}
	}


	@Override
	public void onLocationChanged(Location location) {
		 // Copied into finals so the UI-thread runnable can use them.
		 final double lat = location.getLatitude();
		 final double lng = location.getLongitude();
		 runOnUiThread(new Runnable() {
			
		    	public void run() {
		    		Log.d("MYTAG", "location update:" + lat + " " + lng);
		    		// Writes the coordinates into the page's #myLat and #myLng fields with jQuery,
		    		// then calls loadGeolocation(); the page must provide all three.
		    		webview.loadUrl("javascript:$('#myLat').val(" + lat  + ")");
		    		webview.loadUrl("javascript:$('#myLng').val(" + lng  + ")");
		    	    webview.loadUrl("javascript:loadGeolocation()");
		    	}
		    	
		    });
		 
		 // Removing updates after the first fix makes each grant a one-shot location request.
		 if(locationManager != null) {
		   locationManager.removeUpdates(this);
		 }
	}


	@Override
	public void onProviderDisabled(String provider) {
		
	}


	@Override
	public void onProviderEnabled(String provider) {
		
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	
	/**
	 * Both progress methods post to the UI thread, so callers on any thread can show or hide the
	 * dialog.
	 */
	public void hideProgressInThread() {
		runOnUiThread(new Runnable() {
	    	public void run() {
	    		pd.dismiss();
	    	}
	    });
	}

	public void showProgressInThread() {
		runOnUiThread(new Runnable() {
	    	public void run() {
	    		pd.show();
	    	}
	    });
	}


	/**
	 * Accessors for state set in onCreate. They return null when setup was skipped, and the
	 * side-menu view and menu are null unless layout "2" was used on a first view.
	 */
	public String getSchulID() {
		return schulID;
	}


	private static boolean isWebUrl(String value) {
		String scheme = Uri.parse(value).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}


	public WebView getWebview() {
		return webview;
	}


	public WebView getsWebview() {
		return sWebview;
	}


	public SwipeRefreshLayout getPullToRefreshView() {
		return pullToRefreshView;
	}


	public String getRgbCode() {
		return rgbCode;
	}


	public String getStartSeitenUrl() {
		return startSeitenUrl;
	}


	public String getMyUrl() {
		return myUrl;
	}


	public void setUseTitle(boolean useTitle) {
		this.useTitle = useTitle;
	}
	
	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}


	public ConfigurationDto getConfig() {
		return config;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		try {
		
			if(requestCode == TAG_CODE_PERMISSION_LOCATION) {
				
				// Checks both location permissions directly instead of reading grantResults;
				// updates start only when both are granted.
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								&&
							    ContextCompat.checkSelfPermission(this,
								    	Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					if(provider == null) {
						Criteria criteria = new Criteria();
						// With enabledOnly set to false, getBestProvider may return a provider
						// that is currently turned off.
						provider = locationManager.getBestProvider(criteria, false);
					}
					// Asks for updates at least 400 ms and 1 metre apart, but onLocationChanged
					// stops them after the first one.
					locationManager.requestLocationUpdates(provider, 400, 1, this);
				} else {
					Toast.makeText(this, "Ortungsdienste nicht erlaubt", Toast.LENGTH_LONG).show();
				}
			
			
			} else if(requestCode == TAG_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE) {
				
				if (ContextCompat.checkSelfPermission(this,
											Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					// A storage grant is only reported; the user has to repeat the action that
					// needed it.
					Toast.makeText(this, "Speicherzugriff erlaubt, bitte Aktion erneut ausführen.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "Speicherzugriff nicht erlaubt", Toast.LENGTH_LONG).show();
				}
			
			}
		} catch (Exception e) {
			// Exceptions from the block above, such as from requestLocationUpdates, are logged and
			// not rethrown.
			Log.e("MYTAG", "ERROR Location", e);
		}
	}

}
