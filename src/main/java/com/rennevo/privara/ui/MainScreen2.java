/*
 * Runs the main weather screen: a horizontal switcher of per-location forecast views, a sliding
 * drawer listing saved locations with a location search, and header buttons for refresh and
 * settings. Requests go out to PrivaraInformService, and the replies come back as broadcasts to
 * IncomingReceiver, whose handlers update preferences, the saved list and the views. The
 * switcher's children keep one layout throughout: the current-position view at index 0 when that
 * feature is on, then one view per mLocationItems entry in list order, with one radio indicator
 * per child in rgScreens. LoadUITask rebuilds the views from scratch, updateWeatherInfoViews
 * refreshes them in place, and mActiveLocationId (-1 for the current position) decides which
 * screen is shown.
 */
package com.rennevo.privara.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.rennevo.privara.data.LocationInfo;
import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.data.SelectedLocation;
import com.rennevo.privara.data.WeatherInfo;
import com.rennevo.privara.runnables.SendShowKinderInfo;
import com.rennevo.privara.server.PrivaraServer;
import com.rennevo.privara.server.errors.PrivaraError;
import com.rennevo.privara.service.GMLocationService;
import com.rennevo.privara.service.GMScreenStateService;
import com.rennevo.privara.service.PrivaraInformService;
import com.rennevo.privara.ui.miscwidgets.MultiDirectionSlidingDrawer;
import com.rennevo.privara.ui.miscwidgets.RealViewSwitcher;
import com.rennevo.privara.ui.preference.ActMainPreference;
import com.rennevo.privara.utils.AppLocationListener;
import com.rennevo.privara.utils.BitmapCacher;
import com.rennevo.privara.utils.CommonUtils;
import com.rennevo.privara.utils.GMGoogleAnalytics;
import com.rennevo.privara.utils.ImageUtils;
import com.rennevo.privara.utils.PreferencesManager;
import com.rennevo.privara.utils.SkinManager;
import com.rennevo.privara.utils.ToggleButtonsGroup;
import com.rennevo.privara.utils.WeatherImageBuilder;
import com.rennevo.privara.utils.WeatherImageCacher;
import com.rennevo.privara.widget.WidgetUpdateInfo;
import com.privara.client.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.raltevio.android.RalteVioView;
import ru.privara.gmgraphics.svg.GMSVGManager;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnotifications.GMNotificationManager;
import ru.privara.gmnotifications.OnNotificationUpdateListener;

/**
 * The activity is the listener for its own widgets: clicks, search-field text, drawer list clicks,
 * drawer open and close, screen switches, forecast-view callbacks, touches and notification
 * updates all arrive here. Most handlers therefore branch on a view id, or on state that other
 * handlers set, such as the list's header count or mLocationSearchInProgress.
 */
public class MainScreen2 extends Activity 
		implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener, 
		AdapterView.OnItemLongClickListener, WeatherInfoView.OnWeatherViewClickListener, 
		MultiDirectionSlidingDrawer.OnDrawerCloseListener, MultiDirectionSlidingDrawer.OnDrawerOpenListener, 
		RealViewSwitcher.OnScreenSwitchListener, View.OnTouchListener, OnNotificationUpdateListener {
	
    private final String LOG_TAG = "MainScreen2";
    private final String LOG_BANNER = "Banner";
	
    /**
     * Set when a forecast request goes out and cleared in onForecastUpdate; the refresh button
     * ignores clicks while it is set.
     */
    private boolean updateInProgress = false;
    /**
     * Read by onCreateDialog when ERROR_DIALOG is built; showErrorDialog sets both this flag and
     * mDialogMessage just before showing it.
     */
    private boolean mDialogErrorFinish = false;
    private String mDialogMessage;
    /**
     * The saved location that the context menu and background picker act on. A long click sets it,
     * and onRestoreInstanceState finds it again by id.
     */
    private SelectedLocation mSelectedLocation;
    /**
     * Holds the id of the location whose screen should show: a saved location id, -1 for the
     * current-position screen, or 0 after the active location was removed. It is written in
     * onPause and read back in onCreate.
     */
    private int mActiveLocationId;
    private Handler mHandler;
    private ImageButton mLocationSearchButton;
    private ImageButton imbRefresh;
    private ImageButton imbPreference;
    private ImageView mDrawerButtonClear;
    private EditText mTextLocationSearch;
    private ListView mLocationsList;
    private MultiDirectionSlidingDrawer mDrawer;
    private TextView mDrawerMessage;
    private SearchLauncher mSearchLauncher;
    private ProgressBar mDrawerProgressSmall;
    private ProgressBar mProgressBar;
    private LinearLayout mPanelContents;
    private TextView mPanelHandle;
    /**
     * Shared backing list of the saved-location adapter, and the source for the switcher's saved
     * views. Index i here is switcher child i, or child i+1 when the current-position view is
     * present.
     */
    private ArrayList<SelectedLocation> mLocationItems;
    /**
     * Backing list of the search adapter. decodeLocationSearchResults fills it, and the clear,
     * back and drawer-close paths empty it.
     */
    private ArrayList<LocationInfo> mLocationSearchResults;
    /**
     * Weather icon per saved location id, with key -1 holding the placeholder used for locations
     * that have no icon yet. It is a Hashtable, so LoadUITask's background pass can fill it while
     * list rows read it.
     */
    private Hashtable<Integer, Bitmap> mDrawerImages;
    /**
     * True while a search started by the location button is running. While it is set, that button,
     * the back key and drawer close all act as cancel.
     */
    private boolean mLocationSearchInProgress;
    private LoadUITask mLoadUITask;
    private View mCurrentLolactionHeader;
    private LocationListAdapter mListAdapterSelected;
    private LocationListAdapter2 mListAdapterSearch;
    private LayoutInflater mInflater;    
    private Display mDisplay;
    private boolean mFirstLaunch = false;
    private RealViewSwitcher mMainGallery;
    /**
     * Chosen from screen density in onCreate. When true, onAttachedToWindow switches the window to
     * 32-bit color.
     */
    private boolean mEnableHQGraphics = true;
    private int mMainViewDefaultDrawable;
    private RelativeLayout mViewNoData;
    
    private CheckBox cbIsUseCurrentPosition;
    private ProgressBar pbLoadCurrentInfo;
    private RelativeLayout llCurrentLocation;
    private ViewHolder currentPositionHolder;
    private Bitmap currentPositionImage;
    /**
     * Set when a widget bound to the current position opened the screen. setSelectionToActiveItem
     * honours it once and then clears it.
     */
    private boolean useCurrentPositionFromWidget = false;

	private ToggleButtonsGroup mButtonGroup;
	private ToggleButton mButtonDays;	
	private ToggleButton mButtonHours;
	private RadioGroup rgScreens;
	private LinearLayout llPanelHandle;

	private IntentFilter mIntentFilter;
	private IncomingReceiver mIncomingReceiver;
	private RegisterApplicationTask registerTask;
	/**
	 * Set in onResume when a current-position request is sent, and cleared when its reply arrives.
	 * While it is set, updateWeatherInfoViews leaves the current-position block alone.
	 */
	private boolean requestCurrentLocationInResume = false;
	/**
	 * Set in onActivityResult, which runs before onResume, so the next onResume skips its own
	 * reload; onResume clears it again.
	 */
	private boolean isAfterActivityResult = false;
	private DisplayMetrics mDisplayMetrics;
	/**
	 * Vertical shift applied to the screen indicators. The banner image listener sets it to the
	 * banner height; otherwise it stays 0.
	 */
	private int mRGScreenOffset = 0;
	
	/**
	 * Looper thread whose handler, mBgHandler, runs the SendShowKinderInfo posts off the UI
	 * thread; onDestroy quits it.
	 */
	private HandlerThread mBgThread;
	private Handler mBgHandler;

	private ImageView imgBannerLogo;
	private RalteVioView adfTopBanner;
	private View rlBannerContainer;
	private int top_banner_width = 0;
	private int top_banner_height = 0;
	private boolean isTopBannerLoaded = false;
	
    /**
     * These remember the screen, gallery position and weather key of the last report, so
     * sendKinderInfoAfterScreenChange and onShowKinder post only when one of them changes.
     */
    private int mPrevSelectedGalleryItemId = -1;
    private String mPrevSelectedWeatherKey = "";
    private int mPrevSelectedScreen = -1;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Registered before the check on the next line, so the check can call
        // onNotificationUpdated.
        GMNotificationManager.getInstance().
        	addOnNotificationUpdateListener(this);
        GMNotificationManager.getInstance().checkNotification();
        
        // Both image caches are emptied so this instance builds its icons fresh; onDestroy empties
        // them again.
        WeatherImageCacher.getInstance().clear();
        BitmapCacher.getInstance().clearCache();
        
        // Start service based on current state of screen
        if (android.os.Build.VERSION.SDK_INT >= 
    			android.os.Build.VERSION_CODES.O) {
        	// From API 26 a plain background service start can be refused, so the foreground
        	// variant is used there.
        	startForegroundService(
            		new Intent(this, GMScreenStateService.class));        	
        } else {
        	startService(new Intent(this, GMScreenStateService.class));
        }

        
        GMLog.send_d(LOG_TAG, "onCreate");
        // The saved app language is applied before any layout is inflated, so the views pick up
        // the chosen strings.
        PreferencesManager.setContextLanguage(this);
        
        // Must come before setContentView, because window features can't be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics metrics = new DisplayMetrics(); 
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        
	        // Only high (240 dpi) and extra-high (320 dpi) densities turn on high-quality
	        // graphics. Every other density, higher ones included, turns it off.
	        switch (metrics.densityDpi) {
	        	case DisplayMetrics.DENSITY_HIGH :		// 240
	    	    	mEnableHQGraphics = true;
	    	    	break;
	        	case DisplayMetrics.DENSITY_XHIGH :		// 320
	    	    	mEnableHQGraphics = true;
	    	    	break;
	        	default :
	        		mEnableHQGraphics = false;
	        }
        
        setContentView(R.layout.main_screen_slide_2);

        rlBannerContainer = findViewById(R.id.rlBannerContainer);
        imgBannerLogo = (ImageView) findViewById(R.id.imgBannerLogo);
        if (imgBannerLogo != null) {
        	imgBannerLogo.setOnClickListener(this);
        }
        
        mInflater = LayoutInflater.from(this);

        mDisplay = getWindowManager().getDefaultDisplay();
        mDisplayMetrics = new DisplayMetrics();
        mDisplay.getMetrics(mDisplayMetrics);
        
        // Create a Handler to run on the UI thread.
        mHandler = new Handler(getMainLooper());
        
        // The thread is started before its looper is read, because getLooper needs a running
        // thread.
        mBgThread = new HandlerThread("send-get-thread");
        mBgThread.start();        
        mBgHandler = new Handler(mBgThread.getLooper());
        
        // Create the Intent used by the Receiver
        mIntentFilter = new IntentFilter();
        // These are the three broadcasts IncomingReceiver handles. The receiver is registered in
        // onResume and unregistered in onPause, so it only gets broadcasts between those two
        // calls.
        mIntentFilter.addAction("com.privara.widget.FORECAST_UPDATED");
        mIntentFilter.addAction("com.privara.widget.GET_LOCATIONS_RSP");
        mIntentFilter.addAction("com.privara.widget.GET_CURRENT_LOCATION_RSP");
		// Create the Receiver
		mIncomingReceiver = new IncomingReceiver();
        
        // The saved active id is read first, so a widget launch on the next call can override it.
        mActiveLocationId = PreferencesManager.readActiveLocationId();
        
        // set active location from widget
        setActiveLocationIdFromWidget(getIntent());
        
        // The server client and its language are set here, before onResume can register the app or
        // request forecasts.
        PrivaraServer.initialize(this, "1.1.6");
        PrivaraServer.setLanguageCode(PreferencesManager.getLanguageForURL());

        // заполняем данные об установленных локациях из настроек
        mLocationItems = PreferencesManager.readSelectedLocationsArray();
        mLocationSearchResults = new ArrayList<LocationInfo>();

        // This is an initial capacity only; onItemClick refuses a new saved location once five are
        // stored.
        mDrawerImages = new Hashtable<Integer, Bitmap>(5); // 5 is a number of saved locations
        
        // Finding and initializing all the views
        setupViews();        
        // Checking for first launch
        mFirstLaunch = PreferencesManager.isFirstLaunch();
        
        requestCurrentLocationInResume = false;
        
        // Reports the orientation. In portrait only, it also fires view counters for each enabled
        // promo on the thread-pool executor.
        int orientation = getResources().getConfiguration().orientation; 
  	    switch(orientation) { 
  	      case Configuration.ORIENTATION_LANDSCAPE: 
  	        sendGA(getResources().getString(R.string.Category_DetailedView),
  	    			getResources().getString(R.string.Action_OrientationMode), 
  	    			getResources().getString(R.string.Label_Landscape));
  	        break; 
  	      case Configuration.ORIENTATION_PORTRAIT: 
  	    		sendGA(getResources().getString(R.string.Category_DetailedView),
  	    			getResources().getString(R.string.Action_OrientationMode), 
  	    			getResources().getString(R.string.Label_Portrait));
  	    		if (WeatherInfoView.isEnabledVentaPromo(getApplicationContext())) {
  	    			sendGA(getResources().getString(R.string.Category_Ads),
		  	    			getResources().getString(R.string.Action_Venta), 
		  	    			getResources().getString(R.string.Label_AdViews));
  	    			String url = getResources().getString(R.string.venta_views_counter_url);
  	    			GMLog.send_d(LOG_TAG, url);
  	  	    		CommonUtils.HttpGetRequest get = new CommonUtils.HttpGetRequest();
					// The counter request runs in the background, holding up neither the UI thread
					// nor the app's own tasks. Failures are only printed.
					get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
  	    		}
  	    		if (WeatherInfoView.isEnabledStolotoAd(getApplicationContext())) {
  	    			sendGA(getResources().getString(R.string.Category_Ads),
		  	    			getResources().getString(R.string.Action_Stoloto), 
		  	    			getResources().getString(R.string.Label_AdViews));
  	    			// One random value fills [RANDOM] in both counter URLs, so the two requests
  	    			// carry the same number.
  	    			long rand = new Random().nextLong();
  	    			String url = getResources().getString(R.string.stoloto_views_counter_url).replace("[RANDOM]", String.valueOf(rand));
  	    			GMLog.send_d(LOG_TAG, url);
  	    			CommonUtils.HttpGetRequest get = new CommonUtils.HttpGetRequest();
  	    			
  	    			String urlForUs = getResources().getString(R.string.stoloto_views_counter_url_for_us).replace("[RANDOM]", String.valueOf(rand));
  	    			GMLog.send_d(LOG_TAG, urlForUs);
  	    			CommonUtils.HttpGetRequest get2 = new CommonUtils.HttpGetRequest();

  	    			// Both counter requests run in the background, beside the app's own tasks.
  	    			get.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
  	    			get2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlForUs);
  	    		}
  	    		break;
  	      default: 
  	    	  sendGA(getResources().getString(R.string.Category_DetailedView),
  	    			getResources().getString(R.string.Action_OrientationMode), 
  	    			"UNKNOWN");
  	        break; 
  	    } 
        
  	    // Reports the starting view mode. setupViews has just selected the hours button, so each
  	    // create reports hourly mode here.
  	    if (mButtonGroup.getSelectedButton() == mButtonHours) {
			sendGA(getResources().getString(R.string.Category_DetailedView),
				 getResources().getString(R.string.Action_ViewMode), 
				 getResources().getString(R.string.Label_HourlyMode));
	    } else {
			sendGA(getResources().getString(R.string.Category_DetailedView),
				 getResources().getString(R.string.Action_ViewMode), 
				 getResources().getString(R.string.Label_DailyMode));	
	    }
  	    GMGoogleAnalytics.getInstance().
  	    	sendGAScreen(getResources().getString(R.string.ScreenName_MainView));
  	    
  	    // The banner flag is reset so the first one-off forecast broadcast can load the banner
  	    // once.
  	    isTopBannerLoaded = false;
  	    setupRalteVioBanner();
  	    
  	    indicateHasNotification();
    }
    
    /**
     * Здесь устанавливаем текущую локацию, если этого требует виджет
     * @param intent
     */
    private void setActiveLocationIdFromWidget(Intent intent) {
        // Reads the widget's saved data by WIDGET_ID. A widget bound to location -1 means the
        // current position: the flag is raised and the active id becomes -1. Any other id is
        // applied only if it is still in the saved list; otherwise the active id stays as it was.
        // Without the extra (default -1) only the flag reset happens.
        useCurrentPositionFromWidget = false;
        int widget_id = intent.getIntExtra("WIDGET_ID", -1);        
        if (widget_id != -1) {
        	WidgetUpdateInfo data = PreferencesManager.readWidgetData(widget_id);
        	if (data != null) {
        		useCurrentPositionFromWidget = data.getLocationId() == -1;
        		int locationId = data.getLocationId();
        		if (locationId == -1) {
        			mActiveLocationId = -1;
        			return;
        		}
        		if (locationId != -1 && 
        				PreferencesManager.isLocationInSelectedList(locationId)) {
	        		GMLog.send_d(LOG_TAG, "Set location ID from widget " + locationId);
        			mActiveLocationId = locationId;
        		}
        	}
        }
	}

	private void setupViews() {
        // Wires every view and listener. onCreate calls it after mLocationItems and
        // mLocationSearchResults exist, because both adapters built here wrap those lists.
        mMainViewDefaultDrawable = R.drawable.default_background3;
        mViewNoData = (RelativeLayout)findViewById(R.id.view_no_data);
        // получаем новую картинку
        try {
			// The no-data icon is drawn by SkinManager at the configured size. Any failure is
			// printed and leaves the layout's own image.
			SkinManager sMgr = new SkinManager(getApplicationContext(),	getResources(), false);
			int im_size = getResources().getDimensionPixelSize(R.dimen.main_icon_na_size);
			((ImageView)mViewNoData.findViewById(R.id.image_no_data)).setImageBitmap(sMgr.getBitmap(getApplicationContext(), "ic_na", im_size));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        // Finding a Gallery, which will be used to display current and saved locations.
        mMainGallery = (RealViewSwitcher)findViewById( R.id.gallery_main);
        	// Listening for a scroll of galleries to change locations
        if (mMainGallery != null) {
        	mMainGallery.setOnScreenSwitchListener(this);
        	((ImageView)findViewById(R.id.image_drawer_border)).setVisibility(View.GONE);
	     }

        // заполняю надпись на экране, когда нет данных
        TextView nodata = ((TextView)findViewById(R.id.text_no_data));
        nodata.setText(R.string.common_no_locations_selected);
        
        // Finding a ListView in which saved locations are located
        mLocationsList = (ListView)findViewById(R.id.list_locations);
        // Setting a header
        mCurrentLolactionHeader = getLayoutInflater().inflate(R.layout.header_panel_content_lv, null);   
        // Added as not selectable, so a tap on the header is not handled as a row.
        mLocationsList.addHeaderView(mCurrentLolactionHeader, null, false);
        // Creating adapters for this list
        mListAdapterSelected = new LocationListAdapter(this);
        mListAdapterSearch = new LocationListAdapter2(this);
        // Устанавливаем адаптер 
        mLocationsList.setAdapter(mListAdapterSelected);
        // обработчики кликов на элементах списка
        mLocationsList.setOnItemClickListener(this);
        mLocationsList.setOnItemLongClickListener(this);
        
        mLocationsList.setOnTouchListener(this);

        // Wiring other views
        
        mTextLocationSearch = (EditText)findViewById( R.id.location_text );
        mTextLocationSearch.addTextChangedListener(this);
        
        mDrawer = (MultiDirectionSlidingDrawer) findViewById( R.id.drawer );
        mDrawer.setOnDrawerCloseListener(this);
        mDrawer.setOnDrawerOpenListener(this);
        
        mPanelHandle = (TextView)findViewById(R.id.text_handle);
        mPanelContents = (LinearLayout)findViewById(R.id.content);
        mPanelContents.setOnTouchListener(this);
        
        mDrawerProgressSmall = (ProgressBar)findViewById(R.id.progress_bar);
        mDrawerButtonClear = (ImageView)findViewById(R.id.button_clear);
        mDrawerButtonClear.setOnClickListener(this);
        mLocationSearchButton = (ImageButton)findViewById( R.id.button_location );
        mLocationSearchButton.setOnClickListener(this);
        
        cbIsUseCurrentPosition = (CheckBox)findViewById(R.id.cbIsUseCurrentPosition);
        cbIsUseCurrentPosition.setOnClickListener(this);
        pbLoadCurrentInfo = (ProgressBar)findViewById(R.id.pbLoadCurrentInfo);
        llCurrentLocation = (RelativeLayout)findViewById(R.id.current_location);
        llCurrentLocation.setAnimationCacheEnabled(true);
        currentPositionHolder = new ViewHolder();

        currentPositionHolder.image_weather = (ImageView)llCurrentLocation.findViewById(R.id.image_weather_view);
        currentPositionHolder.text_location_name = (TextView) llCurrentLocation.findViewById(R.id.text_city);
        currentPositionHolder.text_location_region = (TextView) llCurrentLocation.findViewById(R.id.text_region);
        currentPositionHolder.text_location_weather = (TextView) llCurrentLocation.findViewById(R.id.text_desc);
        currentPositionHolder.text_location_temp = (TextView) llCurrentLocation.findViewById(R.id.text_temp);
        
        // The checkbox and the current-position block both follow the saved preference.
        cbIsUseCurrentPosition.setChecked(PreferencesManager.isEnableCurrentLocation());
        llCurrentLocation.setVisibility(PreferencesManager.isEnableCurrentLocation() ? View.VISIBLE : View.GONE);
        
        llCurrentLocation.setClickable(true);
        llCurrentLocation.setOnClickListener(this);
        
        rgScreens = (RadioGroup) findViewById(R.id.rgScreens);
        
        mButtonDays = ((ToggleButton) findViewById(R.id.toggleButtonDays));
        mButtonHours = ((ToggleButton) findViewById(R.id.toggleButtonHours));
        
        mProgressBar = (ProgressBar)findViewById( R.id.progress_update );
        imbRefresh = (ImageButton)findViewById(R.id.imbRefresh);        
		imbPreference = (ImageButton)findViewById(R.id.imbPreference);        
        
        imbRefresh.setOnClickListener(this);
        imbPreference.setOnClickListener(this);
        
        mButtonDays.setText(R.string.selector_days);
        mButtonDays.setTextOn(getString(R.string.selector_days));
        mButtonDays.setTextOff(getString(R.string.selector_days));
        
        mButtonHours.setText(R.string.selector_hours);
        mButtonHours.setTextOn(getString(R.string.selector_hours));
        mButtonHours.setTextOff(getString(R.string.selector_hours));
        
		// DITHER
		mButtonDays.getBackground().setDither(true);
		mButtonHours.getBackground().setDither(true);
        
        // Groups the two toggles so only one stays checked. Hours is selected at start, and
        // onCreate reports that choice.
        mButtonGroup = new ToggleButtonsGroup();
		mButtonGroup.addButton(mButtonHours);
		mButtonGroup.addButton(mButtonDays);

        mButtonGroup.setSelectedButton(mButtonHours);
		
		llPanelHandle = (LinearLayout) findViewById(R.id.llPanelHandle);
		// Sizes the handle text once the handle has a real width. Layout passes with a width of 0
		// keep the listener registered until a later pass.
		llPanelHandle.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
						if (mPanelHandle.getWidth() > 0) {
							MainScreen2.this.setupHandlePanelTextSize();
							// removeOnGlobalLayoutListener exists since API 16
							if (android.os.Build.VERSION.SDK_INT >= 16)
								llPanelHandle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							else
								llPanelHandle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				}
		);
		((LinearLayout)mButtonDays.getParent()).getViewTreeObserver().
			addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					// Example: a 600 px parent gives 300, so a 320 px days button is shrunk and
					// both toggles get 300 px at the days button's height. Buttons already
					// narrower keep their size, and the listener removes itself after this first
					// pass either way.
					int width = ((LinearLayout)mButtonDays.getParent()).getWidth()/2;
					if (width < mButtonDays.getWidth()) {
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, mButtonDays.getHeight());
						mButtonDays.setLayoutParams(lp);
						mButtonHours.setLayoutParams(lp);
					}
					// removeOnGlobalLayoutListener exists since API 16
					if (android.os.Build.VERSION.SDK_INT >= 16)
						((LinearLayout)mButtonDays.getParent()).getViewTreeObserver().removeOnGlobalLayoutListener(this);
					else
						((LinearLayout)mButtonDays.getParent()).getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});

		mButtonGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
				// Unchecking the other button also fires this listener; only the newly checked
				// button acts.
				if (!isChecked) {
					return;
				}				
				int id =  buttonView.getId();
				int typeView = id == R.id.toggleButtonDays ? WeatherInfoView.VIEW_MODE_DAYS : WeatherInfoView.VIEW_MODE_HOURS;
				
				// Посылаем информацию об типе прогноза.
				if (typeView == WeatherInfoView.VIEW_MODE_HOURS) {
					sendGA(getResources().getString(R.string.Category_DetailedView),
							getResources().getString(R.string.Action_ViewMode), 
							getResources().getString(R.string.Label_HourlyMode));
				} else {
					sendGA(getResources().getString(R.string.Category_DetailedView),
							getResources().getString(R.string.Action_ViewMode), 
							getResources().getString(R.string.Label_DailyMode));	
				}
				// Every forecast view switches mode, not just the visible one, so swiping shows
				// the same mode on each screen.
				if (mMainGallery != null) {
					for (int i = 0; i < mMainGallery.getChildCount(); i++) {
						((WeatherInfoView) mMainGallery.getChildAt(i)).setViewMode(typeView);
					}	
				}
													
			}
		});        
    }
    
    
    
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The format is set here, once the window exists, and only when mEnableHQGraphics is true.
		if (mEnableHQGraphics) {			
			getWindow().setFormat(PixelFormat.RGBA_8888);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// For a running instance reopened from a widget. The new id takes effect when onResume
		// reaches updateWeatherInfoViews, which ends in setSelectionToActiveItem.
		super.onNewIntent(intent);
		GMLog.send_d(LOG_TAG, "OnNewIntent");		
		// set active location from widget
        setActiveLocationIdFromWidget(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean changed = false;
		GMLog.send_d(LOG_TAG, "onActivityResult: " + requestCode + "  " + resultCode);
		// Tells the onResume that follows to skip its reload; each case below updates only what it
		// changed.
		isAfterActivityResult = true;
        switch(requestCode) { 
          case ACTION_EDIT_LOCATIONS :
        	  if (resultCode == RESULT_OK) {
        		  // Only a reported change reloads the list and icons and forces a full rebuild of
        		  // the views.
        		  changed = data.getBooleanExtra("DATA_CHANGE_FLAG", false);
        		  if (changed) {
        			  mLocationItems.clear();
        			  mLocationItems.addAll(PreferencesManager.readSelectedLocationsArray());
        			  updateDrawerImages();
        			  mListAdapterSelected.notifyDataSetChanged();
        			  updateWeatherInfoViews(true, false);
        		  }
        	  }
              break; 
          case ACTION_SET_PREFERENCES:
        	  if (resultCode == RESULT_OK) {
        		  changed = data.getBooleanExtra("DATA_CHANGED", false);
        		  if (changed) {
        			  // обновляем локаль, 
        			  // обновляем размер панельки, так как в разных языках используются разные размеры текста
        			  updateLocaleAndTextUI();
        			  // обновляем данные виджета
        			  PrivaraInformService.forceWidgetsUpdate(this);
        			  // A forced update that also passes the UI-update flag, run after the
        			  // language and the widgets are refreshed.
        			  updateForecast(true, true);
        			  // на всякий случай проверим уведомления
        			  GMNotificationManager.getInstance().checkNotification();
        		  }
        	  }
        	  break;
          case SELECT_PICTURE:
        	  if (resultCode == RESULT_OK) {
        		  String selectedImagePath = "";
        		  Uri selectedImageUri = data.getData();
        		  GMLog.send_d(LOG_TAG, "onActivityResult: adding image" + selectedImageUri.toString());
        		  
        		  // The background is stored as the URI string. The picker used
        		  // ACTION_OPEN_DOCUMENT on API 19 and later, which is what can offer the
        		  // persistable grant checked below.
        		  selectedImagePath = selectedImageUri.toString();      		        		  
        		  // A document picker's grant is kept, so the picture can still be read after a restart.
        		  if ((data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
        			  getContentResolver().takePersistableUriPermission(selectedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        		  }
        		  mSelectedLocation.setBackground(selectedImagePath);
        		  PreferencesManager.updateSelectedLocation(mSelectedLocation);
        		  updateViewBackgroundForSelectedLocation();
        		  sendGA(getResources().getString(R.string.Category_Favorites),
					    	getResources().getString(R.string.Action_CustomBackground), 
					    	getResources().getString(R.string.Label_Custom_background_used));        		  
        	  }
        	  break;
          default:
        	  break;
        	
        }
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Reapplies the language, then resets each label by hand, because views already inflated keep
	 * their old strings. If the current position is enabled, its user name is renamed in the new
	 * language and saved, and the handle shows it when screen 0 is on view.
	 */
	private void updateLocaleAndTextUI() {
		PreferencesManager.setContextLanguage(this);
		setupHandlePanelTextSize();
		((TextView)findViewById(R.id.tv_header_autodetection)).setText(getResources().getString(R.string.autodetection_location));
		((TextView)findViewById(R.id.tv_header_current_position)).setText(getResources().getString(R.string.current_position));
		((TextView)findViewById(R.id.tv_header_favorites)).setText(getResources().getString(R.string.favorite_locations));
		((ToggleButton)findViewById(R.id.toggleButtonHours)).setTextOff(getResources().getString(R.string.selector_hours));
		((ToggleButton)findViewById(R.id.toggleButtonHours)).setTextOn(getResources().getString(R.string.selector_hours));
		((ToggleButton)findViewById(R.id.toggleButtonHours)).setText(getResources().getString(R.string.selector_hours));
		((ToggleButton)findViewById(R.id.toggleButtonDays)).setTextOff(getResources().getString(R.string.selector_days));
		((ToggleButton)findViewById(R.id.toggleButtonDays)).setTextOn(getResources().getString(R.string.selector_days));
		((ToggleButton)findViewById(R.id.toggleButtonDays)).setText(getResources().getString(R.string.selector_days));
		((EditText)findViewById(R.id.location_text)).setHint(R.string.select_location_locality);
		((TextView)findViewById(R.id.text_no_data)).setText(getResources().getString(R.string.common_no_locations_selected));
		
		if (PreferencesManager.isEnableCurrentLocation()) {
			SelectedLocation l = PreferencesManager.getCurrentLocation();
			l.setLocationNameUser(getResources().getString(R.string.current_position_name));
			PreferencesManager.setCurrentLocation(l);
			if (mMainGallery.getCurrentScreen() == 0) {
			  setLocationName(l.getDisplayName());
			}
		}
	}
	
	/**
	 * Builds a weather icon for each saved location from its stored forecast, or the "X" code icon
	 * when none is stored, plus the current-position icon when that feature is on. It is
	 * synchronized because LoadUITask calls it on a background thread while UI paths call it too.
	 * Key -1 gets the placeholder only once.
	 */
	private synchronized void updateDrawerImages() {
		int size = getResources().getDimensionPixelSize(R.dimen.selected_location_list_item_image_width);
		if (!mDrawerImages.containsKey(-1)) {
			Bitmap b = WeatherImageBuilder.getImageFromCode(this, "X", size);
			mDrawerImages.put(-1, b);
		}
		LocationWeatherInfo wi;
		Bitmap im;
		for (SelectedLocation l : mLocationItems) {
			if (l == null) {
				continue;
			}
			wi = PreferencesManager.readForecastDataForLocation(l.getLocationId());
			if (wi == null || wi.getCurrentWeather() == null) {
				im = WeatherImageBuilder.getImageFromCode(this, "X", size);
			} else {
				im = WeatherImageBuilder.getImageFromWeather(this, wi.getCurrentWeather(), wi.getSunInfoData(), size);				
			}
			mDrawerImages.put(l.getLocationId(), im);
		}
		if (PreferencesManager.isEnableCurrentLocation()) {
			wi = PreferencesManager.readForecastDataForLocation(PreferencesManager.
					getCurrentLocation().getLocationId());
			if (wi != null) {
				currentPositionImage = WeatherImageBuilder.getImageFromWeather(this, wi.getCurrentWeather(), wi.getSunInfoData(), size);
			} else {
				currentPositionImage = WeatherImageBuilder.getImageFromCode(this, "X", size);
			}
		}
	}
	
	/**
	 * Makes a new task on each call, because an AsyncTask can run only once; onDestroy cancels the
	 * latest one.
	 */
	private void registerApplication() {
		registerTask = new RegisterApplicationTask();
		registerTask.execute();
	}
	
	/**
	 * This overload always passes false for the UI-update flag.
	 */
	private void updateForecast(boolean foreced_update) {
		updateForecast(foreced_update, false);
	}
	
	/**
	 * The network state decides what happens. The disconnected states show a toast and stop,
	 * CONNECTING retries after 30 s, and any other state (CONNECTED or UNKNOWN) sends the request
	 * and shows progress until the FORECAST_UPDATED broadcast hides it.
	 */
	private void updateForecast(final boolean foreced_update, boolean updateUi) {
		NetworkInfo.State state = getNetworkState();
	    switch(state) 
	    { 
	        case SUSPENDED: 
	        case DISCONNECTING: 
	        case DISCONNECTED: 
	            Toast.makeText(this, 
	                    getString(R.string.main_updatestr) + " " + CommonUtils.mapErrorCode(PrivaraError.PRIVARA_NO_CONNECTION_ERROR, getResources()),
	                    Toast.LENGTH_LONG).show();
	        	if (adfTopBanner != null) {
	        		adfTopBanner.loadBannerData();
	        	}
	            return;
	        // The retry calls the one-argument overload, so the updateUi flag is false on a retry.
	        case CONNECTING: 
	            // retry when the connection is established
	            mHandler.postDelayed(new Runnable() {
					public void run() {
						updateForecast(foreced_update);
					}
				}, 30000);
	            return;
	    }
	    PrivaraInformService.requestForecastUpdate(this, foreced_update, updateUi);
	    
	    // Cleared again in onForecastUpdate, which the receiver calls only for one-off updates.
	    updateInProgress = true;
		
		if (mMainGallery != null) {
			showProgress();
			for (int i = 0; i < mMainGallery.getChildCount(); i++) {
				((WeatherInfoView) mMainGallery.getChildAt(i)).showProgressInfo();
			}
		}
	}
	
	/**
	 * Falls back to DISCONNECTED when there is no connectivity service or no active network, so
	 * with no network the request ends in updateForecast's toast branch.
	 */
	private NetworkInfo.State getNetworkState() {  		
		ConnectivityManager cmgr; 
	    NetworkInfo.State state = NetworkInfo.State.DISCONNECTED; 
	    cmgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
	    if (cmgr != null) 
	    { 
	        NetworkInfo netInfo = cmgr.getActiveNetworkInfo(); 
	        if (netInfo != null) 
	        { 
	            state = netInfo.getState(); 
	        } 
	    } 

	    return state;
	}

	/**
	 * Dialog ids and activity request codes reuse numbers (1, 2 and 3 appear in both). That works
	 * because showDialog ids and startActivityForResult codes are separate spaces, so a new
	 * constant only has to be unique within its own space.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int ACTION_EDIT_LOCATIONS = 1;
	private static final int ACTION_SET_PREFERENCES = 2;
	private static final int ERROR_DIALOG = 3;
	private static final int LOCATION_ERROR_DIALOG = 4;
	private static final int LOCATION_ADD_DIALOG = 5;	
	private static final int ABOUT_DIALOG = 6;
	private static final int BAD_SERIAL_DIALOG = 7;
	private static final int ITEM_CONTEXT_MENU = 2;
	private static final int SET_IMAGE_CONTEXT_MENU = 8;
	private static final int SELECT_PICTURE = 3;
	private static final int OPEN_BROWSER_DIALOG = 9;
	
	/**
	 * The dialog shown when the server refuses this device's serial: exit, or report the error
	 * to support with the refused hash. The widget settings screen shows it too.
	 */
	public static Dialog createBadSerialDialog(final Activity activity) {
		return new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_bad_serial_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.dialog_bad_serial_message)
                .setPositiveButton(R.string.common_exit, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	activity.finish();
		                }
		            })
	            .setNeutralButton(R.string.common_report_error, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_SEND);
	          		  	i.setType("message/rfc822");
	          		  	
	          		  	// The hash the server refused goes into the message text; a null hash is
	          		  	// reported as UNKNOWN.
	          		  	String hash = PrivaraServer.getBadHash();
	          		  	
	          		  	if (hash == null) {
	          		  		hash = "UNKNOWN";
	          		  	}
	          		  	
	          		  	String emailsubject = activity.getString(R.string.support_message_title);
			          	String emailtext = activity.getString(R.string.support_message_text, hash);
			                
			          	i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@weatherapp.example"});
			          	i.putExtra(android.content.Intent.EXTRA_SUBJECT, emailsubject);
			        	i.putExtra(android.content.Intent.EXTRA_TEXT, emailtext);		
			        	// The activity finishes right after the chooser is launched, as it does
			        	// for the exit button.
			        	activity.startActivity(Intent.createChooser(i, "Send mail..."));
			        	activity.finish();
					}
				})
	             .create();
	}

	/**
	 * Managed dialogs are cached by id after they are first created. That is why showErrorDialog
	 * and showProgressDialog remove the old dialog before showing: a fresh build picks up the
	 * current mDialogMessage.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    Dialog dialog;
	    switch(id) 
	    {
	        case PROGRESS_DIALOG :
	            ProgressDialog progress= new ProgressDialog(this);
	            progress.setMessage(mDialogMessage);
	            progress.setIndeterminate(true);
	            // Not cancelable. Each path that shows it calls removeDialog(PROGRESS_DIALOG) when
	            // its work ends.
	            progress.setCancelable(false);            
	            dialog = progress;
	            break;
	        case ERROR_DIALOG :
	            dialog = (new AlertDialog.Builder(this)
	                .setTitle(R.string.dialog_location_error_title)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setMessage(mDialogMessage)
	                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                    if (mDialogErrorFinish) {
			                        finish();
			                    }
			                }
			            })
	                .create());
	            break;
	        case LOCATION_ERROR_DIALOG :
	            dialog = (new AlertDialog.Builder(this)
	                .setTitle(R.string.dialog_location_error_title)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setMessage(R.string.dialog_location_error_message)
	                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                }
			            })
	                .create());
	            break;
	        case LOCATION_ADD_DIALOG :
	            dialog = (new AlertDialog.Builder(this)
	                .setTitle(R.string.dialog_location_add_title)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setMessage(R.string.dialog_location_add_message)
	                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                }
			            })
	                .create());
	            break;
	        case ABOUT_DIALOG :
	            View about_view = mInflater.inflate(R.layout.about_view, null);
	            dialog = (new AlertDialog.Builder(this)
	            		.setView(about_view)
	                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                }
			            })
	                .create());
	            break;
	        case BAD_SERIAL_DIALOG:
	        	dialog = createBadSerialDialog(this);
		    break;

	        case ITEM_CONTEXT_MENU :
	            dialog = (new AlertDialog.Builder(this)
	                .setTitle(R.string.menu_menu)
	                .setItems(R.array.selected_locations_context_menu, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int item) {
	                    	// Item order follows R.array.selected_locations_context_menu: 0 opens
	                    	// the edit screen, 1 removes mSelectedLocation, 2 opens the background
	                    	// menu.
	                    	switch (item) {
							case 0:
					        	Intent intent = new Intent(MainScreen2.this, EditLocationsActivity.class);
								startActivityForResult(intent, ACTION_EDIT_LOCATIONS);
								break;
							case 1:
								removeSelectedLocation();
								break;
							case 2: {
								showDialog(SET_IMAGE_CONTEXT_MENU);								
							} break;
	                    	}
	                    		               
	                    }
	                }).create());
	            break;
	        case SET_IMAGE_CONTEXT_MENU :
	            dialog = (new AlertDialog.Builder(this)
	                .setTitle(R.string.menu_set_image_title)	                
	                .setItems(R.array.set_image_context_menu, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int item) {
	                    	switch (item) {
							case 0:
								String action;
							    // ACTION_OPEN_DOCUMENT from API 19, so the result can carry the
							    // persistable read grant that onActivityResult takes.
							    if(Build.VERSION.SDK_INT >= Build
							            .VERSION_CODES.KITKAT)
							    {
							        action =
							                Intent
							                .ACTION_OPEN_DOCUMENT;
							    } else {
							        action = Intent
							                .ACTION_PICK;
							    }
							    Intent i = new Intent();
								i.setType("image/*");
								i.setAction(action);
								startActivityForResult(i, SELECT_PICTURE);
							break;
							case 1:								
								// A null background is what
								// updateViewBackgroundForSelectedLocation treats as "use the
								// default drawable".
								mSelectedLocation.setBackground(null);
								PreferencesManager.updateSelectedLocation(mSelectedLocation);
								updateViewBackgroundForSelectedLocation();
							break;
	                    	}
	                    		               
	                    }
	                }).create());
	                   
	            break;
	        case OPEN_BROWSER_DIALOG :
	            dialog = (new AlertDialog.Builder(this)
	                    .setMessage(R.string.menu_open_privara_page)
	                    .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			            		String sUrl = "";
				        		// An active id of 0 or less (current position or none) uses the
				        		// current location's id. If that leaves the URL empty, it falls
				        		// back to mActiveLocationId.
				        		if (mActiveLocationId <= 0) {
				        			SelectedLocation sl = PreferencesManager.getCurrentLocation();
					        		if (sl != null) {
					        			sUrl = CommonUtils.getPrivaraUrl(sl.getLocationId());
					        		}
				        		}
				        		if (sUrl.equals("")) {
				        			sUrl = CommonUtils.getPrivaraUrl(mActiveLocationId);
				        		}
		            			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
		                		startActivity(intent);			            			
			                }
			            })
			        .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	                .create());
	            break;
	        default :
	            dialog = super.onCreateDialog(id);
	            break; 
	    }
	    return dialog;
	}
	
	/**
	 * Removes mSelectedLocation from preferences, the list, the icon table and the switcher, then
	 * reselects. The list index is taken before the entry is removed; for example, with the
	 * current-position view on, list index 1 is switcher child 2. If the removed location was
	 * active, the id drops to 0, so setSelectionToActiveItem falls back to the first screen.
	 */
	private void removeSelectedLocation() {
		// Удаляем текущую выбранную локацию и показываем нужный экран Галереи
		PreferencesManager.removeSelectedLocation(mSelectedLocation.getLocationId());
		int activeScreenId = mLocationItems.indexOf(mSelectedLocation);
		
		if (mSelectedLocation.getLocationId() == mActiveLocationId) {
			mActiveLocationId = 0;
		}
		mLocationItems.remove(mSelectedLocation);
		Bitmap removedImage = mDrawerImages.remove(mSelectedLocation.getLocationId());
		if (removedImage != null) {
			removedImage.recycle();
		}
		mListAdapterSelected.notifyDataSetChanged();
		
		if (mMainGallery != null && activeScreenId != -1) {
			// Find in weather view array
			int viewId = activeScreenId + 
					(PreferencesManager.isEnableCurrentLocation() ? 1 : 0);
			WeatherInfoView wv = ((WeatherInfoView)mMainGallery.getChildAt(viewId));
			mMainGallery.removeViewAt(viewId);
			remoteRadioScreen(viewId);
			wv.recycleImages();
			setSelectionToActiveItem(); 
		}
		
		if (mMainGallery == null || mMainGallery.getChildCount() == 0) {
			showNoDataView();
		}
		sendGA(getResources().getString(R.string.Category_Favorites),
		    	getResources().getString(R.string.Action_FavoritesCount), 
		    	String.valueOf(mLocationItems.size()));
		
	}

	/**
	 * Maps mActiveLocationId to a switcher screen and a handle title. Example with the current
	 * position on and saved [A=10, B=20]: active 20 is index 1, so screen 2 with title B; active
	 * 99 is not found, so screen 0 with the current-position name. With the current position off,
	 * a missing id picks screen 0 and A, while mActiveLocationId keeps its old value. An empty
	 * list gives -1, and the handle shows the no-data text.
	 */
	private void setSelectionToActiveItem() {
		String handleTitle;
		int activeScreenId;
		
		if (!useCurrentPositionFromWidget || 
				!PreferencesManager.isEnableCurrentLocation()) {
			activeScreenId = -1;
			for (int i = 0; i < mLocationItems.size(); i++) {
				if (mLocationItems.get(i).getLocationId() == mActiveLocationId) {
					activeScreenId = i;
					break;
				}
			}

			// если не нашли активную локацию в списке выбранных
			// но у нас включено отслеживание текущей локации
			// показываем первай - с текущим местоположением
			if (activeScreenId == -1 && PreferencesManager.isEnableCurrentLocation()) {
		        handleTitle = PreferencesManager.getCurrentLocation().getDisplayName();
		    	activeScreenId = 0;
			} else if (activeScreenId == -1 && !PreferencesManager.isEnableCurrentLocation() &&
					mLocationItems.size() != 0) {
				handleTitle = mLocationItems.get(0).getDisplayName();
				activeScreenId = 0;
			} else if (activeScreenId >= 0 && PreferencesManager.isEnableCurrentLocation()) {
				handleTitle = mLocationItems.get(activeScreenId).getDisplayName();
				activeScreenId++;
			} else {
				if (activeScreenId >= 0 ) {
					handleTitle = mLocationItems.get(activeScreenId).getDisplayName();
				} else {
		    		handleTitle = "";
		    	}
			}
		} else {
			mActiveLocationId = -1; // только показали информацию о текущей
			handleTitle = PreferencesManager.getCurrentLocation().getDisplayName();
			// The widget request is honoured once; later calls use the normal lookup.
			useCurrentPositionFromWidget = false;
			activeScreenId = 0;
		}
    	
    	// The switcher, promo report, title and indicator move together. The indicator at the same
    	// index is checked, which lines up because addScreen adds one indicator per view.
    	if (activeScreenId != -1) {    	
    		mMainGallery.setCurrentScreen(activeScreenId);
    		sendKinderInfoAfterScreenChange(activeScreenId);
    		setLocationName(handleTitle);
    		((RadioButton)rgScreens.getChildAt(activeScreenId)).setChecked(true);
    	} else {
    		setLocationName(null);
    	}
    	
	}

	private void showErrorDialog(String message, boolean finish) {
	    mDialogMessage = message;
	    mDialogErrorFinish = finish;
	    // Removing first drops the cached dialog, so the new message and finish flag are used.
	    removeDialog(ERROR_DIALOG);
	    showDialog(ERROR_DIALOG);
	}
	
	private void showProgressDialog(String message) {
	    mDialogMessage = message;
	    removeDialog(PROGRESS_DIALOG);
	    showDialog(PROGRESS_DIALOG);
	}

	
	/**
	 * When forceLoad is false and the switcher already holds one view per location, the views are
	 * rebound in place; otherwise LoadUITask rebuilds them. One view per location means the saved
	 * count, plus one with the current position. Example: 3 saved locations plus the current
	 * position expect 4 children, so 4 refreshes in place and 3 rebuilds. updateForecast then
	 * decides whether a forecast request follows.
	 */
	private void updateWeatherInfoViews(boolean forceLoad, boolean updateForecast) {
		if (mMainGallery == null) {
			return;
		}
		int count = PreferencesManager.isEnableCurrentLocation() ? mLocationItems.size() + 1 : mLocationItems.size();
		if (mMainGallery.getChildCount() == count && !forceLoad) {
			if (mDrawer.getVisibility() != View.VISIBLE) {
				mDrawer.setVisibility(View.VISIBLE);
			}
			// The list is reloaded from preferences and the icons rebuilt before the views are
			// rebound, so the rows and views show the same stored data.
			mLocationItems.clear();
			mLocationItems.addAll(
					PreferencesManager.readSelectedLocationsArray());
			updateDrawerImages();
			if (!requestCurrentLocationInResume) {
				updateCurrentLocationView();
			}
			// An offset of 1 skips the current-position view at index 0 when that view exists.
			int typeView = mButtonGroup.getSelectedButton().getId() == R.id.toggleButtonDays ? WeatherInfoView.VIEW_MODE_DAYS : WeatherInfoView.VIEW_MODE_HOURS;
			int offset = PreferencesManager.isEnableCurrentLocation() ? 1 : 0;
			for (int i = 0; i < mLocationItems.size(); i++) {
				SelectedLocation l = mLocationItems.get(i);
				WeatherInfoView wiv = ((WeatherInfoView)mMainGallery.getChildAt(i + offset));
				LocationWeatherInfo wi = PreferencesManager.readForecastDataForLocation(l.getLocationId());					
				wiv.setForecastData(this, l.getLocationId(), wi, false, typeView);
			}
			if (PreferencesManager.isEnableCurrentLocation()) {
				WeatherInfoView wi1 = ((WeatherInfoView)mMainGallery.getChildAt(0));
				wi1.setForecastData(this, PreferencesManager.getCurrentLocation().getLocationId(),
						PreferencesManager.readForecastDataForLocation(PreferencesManager.getCurrentLocation().getLocationId()), 
						false, typeView);
			}
			setSelectionToActiveItem();
			
			if (mMainGallery == null || mMainGallery.getChildCount() == 0) {
				showNoDataView();
				if (adfTopBanner != null) {
					adfTopBanner.loadBannerData();
				}
			} else {
				hideNoDataView();
				if (updateForecast) {
					updateForecast(false);
				}
			}				
		} else {
			// A finished or unstarted task can't be reused once run, so a fresh task is made
			// whenever none is running. A running one is left alone, and this request is only
			// logged.
			if (mLoadUITask == null) {
				mLoadUITask = new LoadUITask(updateForecast);
			}
			if (mLoadUITask.getStatus() != AsyncTask.Status.RUNNING) {
				mLoadUITask = new LoadUITask(updateForecast);
				mLoadUITask.execute();
			} else {
				GMLog.send_d(LOG_TAG, "LoadUITask already running");
			}
		}
	}
	
	/**
	 * Fills the drawer's current-position block and swaps its spinner back for the checkbox. It
	 * returns early, leaving the spinner as it is, if the feature is off, no position or forecast
	 * is stored, or no weather entry exists. The entry at getActualWeatherIndex is preferred; a
	 * negative index falls back to getActualWeather.
	 */
	private void updateCurrentLocationView() {
		if (!PreferencesManager.isEnableCurrentLocation()) {
			return;
		}
		SelectedLocation curLocation = PreferencesManager.getCurrentLocation();
		if (curLocation == null) {
			return;
		}
		LocationWeatherInfo wi = PreferencesManager.readForecastDataForLocation(curLocation.getLocationId());
		if (wi == null) {
			return;
		}
		WeatherInfo w = null;
		int currentIndex = wi.getActualWeatherIndex();
	    if (currentIndex >= 0)
	    {
	        w = wi.getForecast().get(currentIndex);
	    }
	    else
	    {
	    	w = wi.getActualWeather();
	    }
		if (w == null) {
			return;
		}
		// заполняем некоторые данные о местоположении и выводим их в блоке о текущем местоположении
		currentPositionHolder.text_location_name.setText(PreferencesManager.getCurrentLocation().getLocationName());
		currentPositionHolder.text_location_region.setText(PreferencesManager.getCurrentLocation().getRegion());
		currentPositionHolder.image_weather.setImageBitmap(currentPositionImage);
		currentPositionHolder.text_location_temp.setText(CommonUtils.getFormatedTemperature(w.getTemperature()));
		currentPositionHolder.text_location_temp.setTextColor(CommonUtils.getColorForTemp(this, CommonUtils.convertTemperature(w.getTemperature())));
		currentPositionHolder.text_location_weather.setText(w.getShortDesc());
		
		if (llCurrentLocation.getVisibility() != View.VISIBLE) {
			llCurrentLocation.setVisibility(View.VISIBLE);
		}
		
		cbIsUseCurrentPosition.setVisibility(View.VISIBLE);
		pbLoadCurrentInfo.setVisibility(View.GONE);	
	}
	
	/**
	 * Error 1 means the server refused the serial and opens BAD_SERIAL_DIALOG. Other non-zero
	 * codes show a toast and leave the views as they are. On success the views refresh in place,
	 * rebuilding only if the child count no longer matches, and the indicators are placed after
	 * 100 ms.
	 */
	private void onForecastUpdate(int errorCode) {
		GMLog.send_d(LOG_TAG, "Forecast updated");
		updateInProgress = false;
		if (errorCode != 0) {
			if (errorCode == 1) {
				showDialog(BAD_SERIAL_DIALOG);
			} else {
				Toast.makeText(this, 
						getString(R.string.main_updatestr) + " " + CommonUtils.mapErrorCode(errorCode, getResources()),
						Toast.LENGTH_LONG).show();
			}
			return;
		}
		updateWeatherInfoViews(false, false);
		mListAdapterSelected.notifyDataSetChanged();
		updateCurrentLocationView();
		setupRGScreensWithDelay(100);
	}
	
	/**
	 * Handles the reply to a current-position request. ERROR_CODE 0 decodes LOCATION; 2 keeps the
	 * old position and refreshes; 1 is the refused serial; anything else, including a missing code
	 * (-1), shows a toast.
	 */
	private void handleCurrentLocationSearchResult(Intent intent) {
		int errorCode = intent.getIntExtra("ERROR_CODE", -1);
		String typeLocation = intent.getStringExtra("type_location");
		if (errorCode == 0) {
			String gpsLoc = intent.getStringExtra("LOCATION");
			LocationInfo l = new LocationInfo();
			if (gpsLoc != null) {
				try {
					JSONObject obj = new JSONObject(gpsLoc);
					l.decode(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			// A first GPS attempt that found no city (id 0 or less), while no position was ever
			// stored, turns the checkbox off and gives up with a toast.
			if (cbIsUseCurrentPosition.isChecked() && 
					(PreferencesManager.getCurrentLocation() == null &&
					typeLocation.equals("gps")) &&
					l.getCityId() <= 0) {
				// Не удалось определить местоположение. попробуйте в другом месте
				pbLoadCurrentInfo.setVisibility(View.GONE);
				cbIsUseCurrentPosition.setVisibility(View.VISIBLE);
				cbIsUseCurrentPosition.setChecked(false);
				Toast.makeText(MainScreen2.this, 
						R.string.common_location_not_found,
						Toast.LENGTH_LONG).show();
				if (mLoadUITask == null) {
					removeDialog(PROGRESS_DIALOG);
				}
				return;
			}
			
			// A later GPS reply with no city is ignored, which keeps whatever position is already
			// stored.
			if (l.getCityId() <= 0 && typeLocation.equals("gps")) {
				return;
			}
			
			hideNoDataView();

			// The old current-position view is removed from index 0 before a new one is inserted
			// there, so there is still only one such view.
			if (PreferencesManager.isEnableCurrentLocation() && mMainGallery != null) {
				if (mMainGallery.getChildCount() > 0) {
					mMainGallery.removeViewAt(0);
					remoteRadioScreen(0);				
				}
			}
			
			// The feature is turned on before the view is added, so the index offsets elsewhere
			// count it.
			PreferencesManager.setEnableCurrentLocation(true);
			PreferencesManager.updateCurrentLocationInfo(this, l);
			PrivaraInformService.updateWidgetsLocation(l.getCityId());
			if (mMainGallery != null) {
				WeatherInfoView wiv = addCurrentWeatherInfoView();					
				wiv.setBackgroundImage(null, mMainViewDefaultDrawable);
			}
			setWeatherGalleryEnabled(true);
			updateForecast(false);
		} else if (errorCode == 2) {
				setWeatherGalleryEnabled(true);
				updateForecast(false);
		} else if (errorCode == 1){
			showDialog(BAD_SERIAL_DIALOG);			
		} else { 
			Toast.makeText(MainScreen2.this,
					getString(R.string.main_searchstr) + CommonUtils.mapErrorCode(errorCode, getResources()), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * First-launch path. The progress dialog closes, the first-launch flag is cleared and the
	 * drawer is shown whatever the result. On success the first result becomes a saved, active
	 * location and a forced forecast runs. With no results nothing is added, and the no-data view
	 * stays.
	 */
	private void handleLocationSearchOnFirstLaunch(Intent intent) {
		int errorCode = intent.getIntExtra("ERROR_CODE",
				-1);
		removeDialog(PROGRESS_DIALOG);
		PreferencesManager.clearFirstLaunchFlag();
		mDrawer.setVisibility(View.VISIBLE);
		if (errorCode == 0) {

			decodeLocationSearchResults(intent);

			if (mLocationSearchResults.size() != 0) {
				LocationInfo li = mLocationSearchResults.get(0);
				addLocationToSelected(li);
				mActiveLocationId = li.getCityId();
				updateForecast(true);
				hideNoDataView();
				setupRGScreensWithDelay(100);
			}
		} else if (errorCode == 1) {
			showDialog(BAD_SERIAL_DIALOG);							
		} else {
			showDialog(LOCATION_ERROR_DIALOG);
		}
	}

	private void handleLocationSearchResult(Intent intent) {
		
		// Скрываем прогресс здесь только если мы искали по гпс,
		// если искали по сети - то скрываем в любом случае
		boolean userLocation = false; 
				
		// A null or gps type ends the spinner. The field is disabled only while a location-button
		// search runs, so a disabled field is re-enabled and gets the general not-found text;
		// otherwise the user-location text is used.
		String typeLocation = intent.getStringExtra("type_location");
		if (typeLocation == null || typeLocation.equals("gps")) {
			hideDrawerProgress();
			if (!mTextLocationSearch.isEnabled()) {
				mTextLocationSearch.setEnabled(true);
				userLocation = false;
			} else {
				userLocation = true;
			}
		} else {
			userLocation = true;
		}		
		
		// не стоит показывать сообщения об ошибках, если поиск прекращен, 
		// не стоит устанавливать значения адаптеру больше
		if (mLocationsList.getAdapter() == mListAdapterSelected) {
			return;
		}
			
		int errorCode = intent.getIntExtra("ERROR_CODE",
				-1);
		if (errorCode == 0) {

			decodeLocationSearchResults(intent);

			mListAdapterSearch.notifyDataSetChanged();

			// Only an empty decoded list shows the not-found message.
			if (mLocationSearchResults.size() == 0) {
					showDrawerMessage(
							userLocation ? getResources().getString(R.string.common_user_location_not_found) :
						getResources().getString(R.string.common_location_not_found));
			}
		} else if (errorCode == 1) {
			showDialog(BAD_SERIAL_DIALOG);
		} else {
			showDrawerMessage(getString(R.string.main_searchstr) + " " + CommonUtils.mapErrorCode(errorCode, getResources()));

			showCurrentHeader(false);
		}		
	}
	
	/**
	 * Decodes the location list from the intent into the search results.
	 * @param intent
	 */
	private void decodeLocationSearchResults(Intent intent) {
		// Results are replaced for a network or untyped reply, and for a gps reply only when it
		// has entries, so an empty gps reply leaves earlier results in place. Entries are appended
		// in JSON order. Bad JSON is printed and keeps whatever was decoded before the error.
		String typeLocation = intent.getStringExtra("type_location");
		
		String locationListJSON = intent.getStringExtra("LOCATION_LIST");
		try {
			JSONArray ars = new JSONArray(locationListJSON);
			
			if (typeLocation == null || typeLocation.equals("network") ||
					(ars.length() > 0 && typeLocation.equals("gps"))) {
				mLocationSearchResults.clear();
			}
			
			for (int i = 0; i < ars.length(); i++) {
				LocationInfo li = new LocationInfo();
				li.decode(ars.getJSONObject(i));
				mLocationSearchResults.add(li);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	
	}
	
	@Override 
	protected void onDestroy() { 
		// TODO Recycle all bitmaps!
		GMLog.send_d("Banner", "onDestroy");
		
		// quitSafely, from API 18, lets messages already due finish before the thread stops; older
		// versions stop at once.
		if (android.os.Build.VERSION.SDK_INT >= 
				android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBgThread.quitSafely();
		} else {
			mBgThread.quit();
		}
		
		if (registerTask != null) {
			registerTask.cancel(true);
		}
        // A pending debounced search would otherwise still fire on the main handler after the
        // activity is gone.
        if (mSearchLauncher != null) {
        	mHandler.removeCallbacks(mSearchLauncher);
        }
        if (mMainGallery != null) {
        	mMainGallery.removeAllViews();
        	mMainGallery = null;
        }
        // The location search service is stopped together with the screen.
        stopService(new Intent(getApplicationContext(), GMLocationService.class));
        if (mDrawerImages != null ) {
        	mDrawerImages.clear();
        }
        WeatherImageCacher.getInstance().clear();
        BitmapCacher.getInstance().clearCache();
            
        System.gc();
        super.onDestroy(); 
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves search mode (header count 0). A running location-button search is
		// cancelled through the same toggle as its button; otherwise the text and results are
		// cleared and the header comes back. Outside search mode, back closes an open drawer, and
		// only then does the default back run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mLocationsList.getHeaderViewsCount() == 0) {
				hideDrawerMessage();
				if (mLocationSearchInProgress) {
					onClick(mLocationSearchButton);
				} else {
					if (mSearchLauncher != null) {
				        mHandler.removeCallbacks(mSearchLauncher);
					}
					mDrawerButtonClear.setVisibility(View.GONE);
					mTextLocationSearch.setText("");
					mLocationsList.setAdapter(mListAdapterSelected);
					mLocationSearchResults.clear();
					showCurrentHeader(true);
				}			
				return true;
			} else if (mDrawer.isOpened()) {
				mDrawer.animateClose();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void showNoDataView () {
		mViewNoData.setVisibility(View.VISIBLE);
	}

	public void hideNoDataView () {
		mViewNoData.setVisibility(View.GONE);
	}
	
	/**
	 * Applies mSelectedLocation's background to its switcher view. The index is its list position,
	 * plus one with the current-position view, and getChildAt returns null outside the range,
	 * which ends the call. A null path or a failed decode shows the default drawable; the image is
	 * decoded at the display width.
	 */
	private void updateViewBackgroundForSelectedLocation() {
		if (mMainGallery == null) {
			return;
		}
		int id = mLocationItems.indexOf(mSelectedLocation) + 
				(PreferencesManager.isEnableCurrentLocation() ? 1 : 0);
		WeatherInfoView wiv = (WeatherInfoView)mMainGallery.getChildAt(id);
		if (wiv == null) {
			return;
		}
		// null when no custom background is set
		String path = mSelectedLocation.getBackground();
		if (path == null) {
			wiv.setBackgroundImage(null, mMainViewDefaultDrawable); 
		} else {
		
	        // On API 23+ without either location permission, the permissions are requested; the
	        // background is loaded either way, as it needs no location.
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
	                    != PackageManager.PERMISSION_GRANTED && 
	            		checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	                    != PackageManager.PERMISSION_GRANTED) {
	                ActivityCompat.requestPermissions(this, new String[]{
	                        Manifest.permission.ACCESS_COARSE_LOCATION, 
	                        Manifest.permission.ACCESS_FINE_LOCATION},0);
	            }
	    	}
	        
			Bitmap b = ImageUtils.loadBackgroundImageFromGallery(this, 
					path, mDisplay.getWidth());
			if (b != null) {
				wiv.setBackgroundImage(b, mMainViewDefaultDrawable);
			} else {
				wiv.setBackgroundImage(null, mMainViewDefaultDrawable);
			}
		}
	}
	
	/**
	 * Takes the selected item's time from the visible forecast view and selects the same time in
	 * every other view, so all screens keep the same hour or day in focus.
	 */
	private void syncWeatherGalleries() {
		GMLog.send_d(LOG_TAG, "Sync weather galleries");
		WeatherInfoView wiv = (WeatherInfoView) mMainGallery.getChildAt(mMainGallery.getCurrentScreen());
		if (wiv != null) {
			long selectedItem = wiv.getSelectedItemTime();
			for (int i = 0; i < mMainGallery.getChildCount(); i++) {
				WeatherInfoView wivToSet = (WeatherInfoView) mMainGallery.getChildAt(i);
				if (wivToSet != wiv) {
					wivToSet.selectForecastListItem(selectedItem);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Every click this activity registered comes here and is routed by view id.
		switch (view.getId()) {
			case R.id.imgBannerLogo:
				Intent i = new Intent(Intent.ACTION_VIEW,
						  Uri.parse(getResources().getString(R.string.pro_version_url)));   					
					startActivity(i);
				break;
			case R.id.button_clear:
				hideDrawerMessage();
				hideDrawerProgress();
				mLocationsList.setAdapter(mListAdapterSelected);
				mLocationSearchResults.clear();
				mTextLocationSearch.setText("");
				
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mTextLocationSearch.getWindowToken(), 0);
				break;
			case R.id.button_location:
	            // On API 23+ the click stops and permissions are requested only when both location
	            // permissions are denied; holding either one is enough.
	            if (android.os.Build.VERSION.SDK_INT >= 
	            		android.os.Build.VERSION_CODES.M) {
	                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
	                        != PackageManager.PERMISSION_GRANTED && 
	                		checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	                        != PackageManager.PERMISSION_GRANTED) {
	                    ActivityCompat.requestPermissions(this, new String[]{
	                    		Manifest.permission.ACCESS_COARSE_LOCATION, 
	                    		Manifest.permission.ACCESS_FINE_LOCATION},0);
	                    return;                 
	                }
	        	}
				hideDrawerMessage();
				if (mLocationSearchInProgress) {
					stopService(new Intent(getApplicationContext(), GMLocationService.class));
					mLocationSearchInProgress = false;
					mLocationSearchButton.setImageResource(android.R.drawable.ic_menu_mylocation);
					hideDrawerProgress();
					mTextLocationSearch.setEnabled(true);
					mLocationSearchResults.clear();
					mLocationsList.setAdapter(mListAdapterSelected);
					showCurrentHeader(true);
				} else {
					// The text is cleared before the flag is set, because clearing fires
					// beforeTextChanged and afterTextChanged, which reset the flag, the icon and
					// the adapter.
					mTextLocationSearch.setText("");
					mLocationSearchInProgress = true;
					mLocationSearchButton.setImageResource(android.R.drawable.ic_delete);
					showDrawerProgress(getString(R.string.common_search));
					mTextLocationSearch.setEnabled(false);
					mLocationSearchResults.clear();
					// попытка определить местоположение по gps;
					// также производится вызов к серверу с пустой строкой запроса
					// что позволят определить местоположение
					mLocationsList.setAdapter(mListAdapterSearch);
					PrivaraInformService.requestLocations(this, null);
					
					// Removing the header marks search mode for the back key and the drawer-close
					// handler.
					showCurrentHeader(false);

					// showing a informational message about enabling location services via wireless connection
					// for fastest location search
					if (!PreferencesManager.isLocationMessageShown())
					{
						LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
						if (!AppLocationListener.isNetworkProviderEnabled(lm))
						{
							Toast.makeText(this, R.string.enable_wireless_networks_location, Toast.LENGTH_LONG).show();
							PreferencesManager.setLocationMessageShown();
						}
					}
				}			
				break;
			case R.id.imbRefresh:
				// Clicks are ignored while a request is already out.
				if (!updateInProgress) {
					updateForecast(false);
				}
				break;
			case R.id.imbPreference:
				startActivityForResult(
						new Intent(this, ActMainPreference.class),
						ACTION_SET_PREFERENCES);
				break;
			case R.id.cbIsUseCurrentPosition:
	            if (android.os.Build.VERSION.SDK_INT >= 
	            		android.os.Build.VERSION_CODES.M) {
	                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
	                        != PackageManager.PERMISSION_GRANTED && 
	                		checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	                        != PackageManager.PERMISSION_GRANTED) {
	                	// The checkbox is unchecked before permissions are requested, so a refusal
	                	// leaves the feature off; after granting, the user taps again.
	                	cbIsUseCurrentPosition.setChecked(false);
	                    ActivityCompat.requestPermissions(this, new String[]{
	                    		Manifest.permission.ACCESS_COARSE_LOCATION, 
	                    		Manifest.permission.ACCESS_FINE_LOCATION},0);
	                    return;                 
	                }
	        	}
				if (cbIsUseCurrentPosition.isChecked()) {
					// The spinner stays until the GET_CURRENT_LOCATION_RSP reply and
					// updateCurrentLocationView swap it back.
					cbIsUseCurrentPosition.setVisibility(View.GONE);
					pbLoadCurrentInfo.setVisibility(View.VISIBLE);
					// стартуем анимацию ожидания

					PrivaraInformService.requestCurrentLocation(this);
					sendGA(getResources().getString(R.string.Category_AppSettings),
							getResources().getString(R.string.Action_Autolocation), 
							getResources().getString(R.string.Label_AL_Enabled)
							);
				} else {
					// удаляем активную локацию
					stopService(new Intent(getApplicationContext(), GMLocationService.class));
					llCurrentLocation.setVisibility(View.GONE);
			        PreferencesManager.setEnableCurrentLocation(false);
			        // Child 0 is removed because the current-position view is always inserted at
			        // index 0; the indicator count is then reduced to match.
			        mMainGallery.removeViewAt(0);
					remoteRadioScreen(0);
			        setSelectionToActiveItem();
					if (mMainGallery == null || mMainGallery.getChildCount() == 0) {
						showNoDataView();
					}
					sendGA(getResources().getString(R.string.Category_AppSettings),
							getResources().getString(R.string.Action_Autolocation), 
							getResources().getString(R.string.Label_AL_Disabled)
							);
				}
				break;
			case R.id.current_location:
				// -1 marks the current-position screen as active.
				mActiveLocationId = -1;
				if (mMainGallery != null) {
					setWeatherGalleryEnabled(true);
					mMainGallery.setCurrentScreen(0);
					setSelectionToActiveItem();
				}
				mDrawer.animateClose();
				break;
		}
	}
   	
	/**
	 * To add the header, the adapter is detached, the header added and the adapter set again, so
	 * the list rebuilds its header wrapper; this is skipped if a header is already there. Removal
	 * happens only when one exists. Other handlers read the resulting header count as the
	 * search-mode flag.
	 */
	private void showCurrentHeader(boolean show) {
		if (show) {
			if (mLocationsList.getHeaderViewsCount() == 0) {
				mLocationsList.setAdapter(null);
				mLocationsList.addHeaderView(mCurrentLolactionHeader);
				mLocationsList.setAdapter(mListAdapterSelected);
				
			}
		} else {
			if (mLocationsList.getHeaderViewsCount()>0) {
				mLocationsList.removeHeaderView(mCurrentLolactionHeader);
			}			
		}
	}
	
	/**
	 * A ViewStub can be inflated only once and is then replaced in the layout, so the inflated
	 * TextView is kept and reused.
	 */
	private void showDrawerMessage(String s) {
		if (mDrawerMessage == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.stub_import2);
			mDrawerMessage = (TextView) stub.inflate(); 
		}
		
		mDrawerMessage.setText(s);		
		if (mDrawerMessage.getVisibility() != View.VISIBLE) {
			mDrawerMessage.setVisibility(View.VISIBLE);	
		}
	}
	
	private void hideDrawerMessage() {
		if (mDrawerMessage != null && mDrawerMessage.getVisibility() == View.VISIBLE) {
			mDrawerMessage.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The field's search icon gives way to the small spinner; hideDrawerProgress restores both.
	 */
	private void showDrawerProgress(String progressMessage) {
		mTextLocationSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		mDrawerProgressSmall.setVisibility(View.VISIBLE);
	}
	
	private void hideDrawerProgress() {
		mTextLocationSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
		mDrawerProgressSmall.setVisibility(View.GONE);
	}
	
	/**
	 * Posted with a delay, so typing sends one request after a pause. The newest instance is kept
	 * in mSearchLauncher so later edits, back, drawer close and onDestroy can cancel it.
	 */
	private class SearchLauncher implements Runnable {
		private String mSearchString;
		
		public SearchLauncher(String search) {
			mSearchString = search;
		}

		public void run() {
			hideDrawerMessage();
			showDrawerProgress(getString(R.string.main_search));
	        PrivaraInformService.requestLocations(MainScreen2.this, mSearchString);
		}
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	public void afterTextChanged(Editable edit) {
		// Debounces the search by 1000 ms, and each edit cancels the pending launcher. Two or more
		// characters including a non-space one schedule a search, for example "ab" or " a". An
		// empty field goes back to saved locations. Anything else, such as "a" or two spaces,
		// shows the enter-more-letters message over an empty list.
		long SearchTimeout = 1000;

		if ( mSearchLauncher != null ) {
	        mHandler.removeCallbacks(mSearchLauncher);
		}
		String str = edit.toString();
	    if (str.length() >= 2 && str.trim().length() >= 1)
	    {
    		mDrawerButtonClear.setVisibility(View.VISIBLE);

    		mSearchLauncher = new SearchLauncher(str);
    		// Костыль, чтоб листвьюшку не трогать, когда отчу хидер устанавливать или убирать
    		if (mLocationsList.getHeaderViewsCount() > 0) {
    			mLocationsList.setAdapter(mListAdapterSearch);
    			showCurrentHeader(false);
    		}
			// Old results are cleared at once, before the delayed request's reply arrives.
			mListAdapterSearch.clear();    		
	        mHandler.postDelayed(mSearchLauncher, SearchTimeout);
	    }
	    else if (str.length() == 0)
	    {
    		mDrawerButtonClear.setVisibility(View.GONE);
	    	
	    	hideDrawerMessage();
	        mLocationsList.setAdapter(mListAdapterSelected);
	        mLocationSearchResults.clear();
	        showCurrentHeader(true);
        }
	    else
	    {
    		mDrawerButtonClear.setVisibility(View.VISIBLE);

    		// Костыль, чтоб листвьюшку не трогать, когда отчу хидер устанавливать или убирать
    		if (mLocationsList.getAdapter() != mListAdapterSearch) {
    			mLocationsList.setAdapter(mListAdapterSearch);
    		}
			mListAdapterSearch.clear();
			showDrawerMessage(getString(R.string.main_input3letter));
			showCurrentHeader(false);
	    }
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	public void beforeTextChanged(CharSequence text, int start, int count,
			int after) {
		// Any edit, including a setText from code, ends the location-button search state and
		// restores its icon.
		mLocationSearchButton.setImageResource(android.R.drawable.ic_menu_mylocation);
		mLocationSearchInProgress = false;
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Works out which adapter backs the list. With headers present the ListView wraps the
		// adapter in a HeaderViewListAdapter, so both the wrapped and the direct forms are
		// checked. Rows are counted past the headers; for example, position 3 with one header is
		// item 2.
		int selectedLocationId;
		
		int headerCount = ((ListView)view.getParent()).getHeaderViewsCount();
		int type = -1;
		if (parent.getAdapter() instanceof HeaderViewListAdapter) {
			if (((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter() == mListAdapterSelected) {
				type = 1;
			} else if (((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter() == mListAdapterSearch) {
				type = 2;
			}
		} else {
			if (parent.getAdapter() == mListAdapterSelected) {
				type = 1;
			} else if (parent.getAdapter() == mListAdapterSearch) {
				type = 2;
			}
		}
		
		selectedLocationId = position - headerCount;
		
		// выбрана локация из списка сохранённых
		if (type == 1) {
			// так как он на отрисовке
			if (selectedLocationId < 0) {
				return;
			}

			mActiveLocationId = mListAdapterSelected.getItem(selectedLocationId).getLocationId();
			if (mMainGallery != null) {
				setWeatherGalleryEnabled(true);
				setSelectionToActiveItem();
			}
			mDrawer.animateClose();
		}
		else if (type == 2) {
	    	// выбираем локацию из списка найденных
	        Intent gpsLocIntent = new Intent(getApplicationContext(), GMLocationService.class);
	        stopService(gpsLocIntent);
	        mTextLocationSearch.setEnabled(true);
	        
	        showCurrentHeader(true);
	        
	        mLocationSearchInProgress = false;
	        mLocationSearchButton.setImageResource(android.R.drawable.ic_menu_mylocation);
	        hideDrawerProgress();
	        hideNoDataView();
	        // For a found location: one already saved just becomes active. A new one is added
	        // while fewer than five are saved; otherwise LOCATION_ADD_DIALOG explains the limit.
	        int locationId = mListAdapterSearch.getItem(selectedLocationId).getCityId();
	        if (!isLocationInSelectedList(locationId)) {
	        	if (mLocationItems.size() < 5) {
	        		mActiveLocationId = locationId;
	        		addLocationToSelected(mListAdapterSearch.getItem(selectedLocationId));
					setWeatherGalleryEnabled(true);
	        		updateForecast(true);
	        		sendGA(getResources().getString(R.string.Category_Favorites),
					    	getResources().getString(R.string.Action_FavoritesCount), 
					    	String.valueOf(mLocationItems.size()));
	        	} else {
	        		showDialog(LOCATION_ADD_DIALOG);
	            }
	        } else {
	        	mActiveLocationId = locationId;
	        }
	        mLocationsList.setAdapter(mListAdapterSelected);
	        mLocationSearchResults.clear();
	        
	        if (mMainGallery != null) {
	        	setSelectionToActiveItem(); 
	        }
	        
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mTextLocationSearch.getWindowToken(), 0);
			
			// Setting TYPE_NULL and then the old type makes the field restart its input after the
			// keyboard is hidden.
			int inType = mTextLocationSearch.getInputType();
	        mTextLocationSearch.setInputType(InputType.TYPE_NULL);
	        mTextLocationSearch.setInputType(inType);
	        
			// Clearing the text fires afterTextChanged, whose empty-text branch sets the saved
			// adapter and header once more.
			mTextLocationSearch.setText("");
			mDrawer.animateClose();
		}
	}
	
	private boolean isLocationInSelectedList(int locationId) {
		for (SelectedLocation loc : mLocationItems) {
			if (loc.getLocationId() == locationId) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Saves the location with an empty user name and its region, or its country when the region is
	 * null or empty. It is then appended to the list, and a new view goes at the end of the
	 * switcher, matching the list order.
	 */
	private void addLocationToSelected(LocationInfo l) {
        // добавляем к списку выбранных локаций и к самим локациям
        SelectedLocation loc = new SelectedLocation();
        loc.setLocationId(l.getCityId());
        loc.setLocationName(l.getCityName());
        loc.setLocationNameUser("");
        String strDetails = l.getRegion();
        if (strDetails == null || strDetails.length() == 0) {
        	strDetails = l.getCountry();
        }
        loc.setRegion(strDetails);
        
        PreferencesManager.addSelectedLocation(loc);
        mLocationItems.add(loc);
    	mListAdapterSelected.notifyDataSetChanged();
    	
		if (mMainGallery != null) {
			// TODO loader
			WeatherInfoView wiv = addWeatherInfoView(l.getCityId());
			if (wiv != null) {
				wiv.setBackgroundImage(null, mMainViewDefaultDrawable);
			}
		}
	}
	
	/**
	 * Builds the current-position view from stored forecast data, if any, in the selected mode,
	 * and inserts it at index 0. Its indicator is appended at the end, since all indicators look
	 * alike.
	 */
	private WeatherInfoView addCurrentWeatherInfoView() {
		WeatherInfoView curWeatherInfo = new WeatherInfoView(this, null);
		
		int typeForecast = mButtonGroup.getSelectedButton().getId() == R.id.toggleButtonDays ? WeatherInfoView.VIEW_MODE_DAYS : WeatherInfoView.VIEW_MODE_HOURS;
		
		curWeatherInfo.setListener(this);
		curWeatherInfo.setWeatherGalleryVisibleItems(4);
		
		SelectedLocation loc = PreferencesManager.getCurrentLocation();
    	if (loc != null) {
			LocationWeatherInfo wf = PreferencesManager.readForecastDataForLocation(loc.getLocationId());
			if (wf != null) {
				curWeatherInfo.setForecastData(this, wf.getCityId(), wf, false, typeForecast);
			}
    	}
    	curWeatherInfo.setDrawingCacheEnabled(true);
    	curWeatherInfo.buildDrawingCache(true);
    	curWeatherInfo.setBackgroundImage(null, mMainViewDefaultDrawable); 
		mMainGallery.addView(curWeatherInfo, 0);
    	addScreen();		
    	return curWeatherInfo;
	}

	private WeatherInfoView addWeatherInfoView(int id) {
		return addWeatherInfoView(id, null, null);
	}
	
	/**
	 * Appends a forecast view for location id with data l. A non-null loc supplies a custom
	 * background; on API 23+ the bitmap stays null here, so the default drawable shows. Returns
	 * null when there is no switcher.
	 */
	private WeatherInfoView addWeatherInfoView(int id, LocationWeatherInfo l, SelectedLocation loc) {
		if (mMainGallery == null) {
			return null;
		}
		WeatherInfoView weatherInfo = new WeatherInfoView(this, null);
		weatherInfo.setListener(this);
		weatherInfo.setWeatherGalleryVisibleItems(4);
		final RealViewSwitcher gallery = mMainGallery;
		
		int typeForecast = mButtonGroup.getSelectedButton().getId() == R.id.toggleButtonDays ? WeatherInfoView.VIEW_MODE_DAYS : WeatherInfoView.VIEW_MODE_HOURS;
		
		weatherInfo.setForecastData(this, id, l, false, typeForecast);
		
		weatherInfo.setDrawingCacheEnabled(true);
		weatherInfo.buildDrawingCache(true);
		
		if (loc != null) {
			String backgroundPath = loc.getBackground();
			if (backgroundPath == null) {
				weatherInfo.setBackgroundImage(null, mMainViewDefaultDrawable);
			} else {
				Bitmap b = null;
				try {
					// custom backgrounds are not loaded here on API 23+
			        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			        	b = null;
			    	} else {
			    		b = ImageUtils.loadBackgroundImageFromGallery(this, 
			    				backgroundPath, mDisplay.getWidth()); 
			    	}
					
					if (b != null) {
						weatherInfo.setBackgroundImage(b, mMainViewDefaultDrawable);
					} else {
						weatherInfo.setBackgroundImage(null, mMainViewDefaultDrawable);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}
		
		gallery.addView(weatherInfo);
		addScreen();
		return weatherInfo;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Long clicks act only outside search mode; a header count of 0 returns false. Position
		// minus header count gives the saved item, and the header itself (a negative index) is
		// ignored. Returning true consumes the long click, so no plain click follows.
		ListView lv = (ListView) view.getParent();
		int headerCount = lv.getHeaderViewsCount();
		
		// no items when header is selected
		if (headerCount == 0) {
			return false;
		}
		
		// set selected location id and show context menu
		
		int selectedId = position - headerCount;
		if (selectedId < 0) {
			return false;
		}
		mSelectedLocation = mListAdapterSelected.getItem(selectedId);
		
		showDialog(ITEM_CONTEXT_MENU);
		
		return true;
	}
	
    @Override 
    protected void onSaveInstanceState(Bundle outState) { 
            super.onSaveInstanceState(outState); 
           
            // Only the id is saved. onRestoreInstanceState runs after onCreate has reloaded
            // mLocationItems, so it can find the matching object again.
            if (mSelectedLocation != null) {
            	outState.putInt("SELECTED_LOCATION_ID", mSelectedLocation.getLocationId());
            }
    }
    
    @Override 
    protected void onRestoreInstanceState(Bundle state) { 
            super.onRestoreInstanceState(state); 
            
            int locationId = state.getInt("SELECTED_LOCATION_ID", -1);
            
            if (locationId != -1) {
            	for (SelectedLocation item : mLocationItems) {
            		if (item.getLocationId() == locationId) {
            			mSelectedLocation = item;
            			break;
            		}
            	}
            }
    }

    @Override 
    protected void onPause() { 
           super.onPause(); 
           GMLog.send_d(LOG_TAG, "onPause");
           GMLog.send_d(LOG_TAG, "Save active location id = " + mActiveLocationId);
           // The active id is written for onCreate to restore. The receiver is unregistered for
           // the pause, and a running rebuild is cancelled and dropped so onResume can start a new
           // one.
           PreferencesManager.writeActiveLocationId(mActiveLocationId);
           unregisterReceiver(mIncomingReceiver);
           
           if (mLoadUITask != null) {
        	   GMLog.send_d(LOG_TAG, "Cancelling Load UI task now!");
        	   mLoadUITask.cancel(true);
        	   mLoadUITask = null;
           } else {
        	   GMLog.send_d(LOG_TAG, "Load UI is NULL!");
           }

    } 
    

    @Override 
    protected void onResume() {
       super.onResume();
       // Registers the receiver, then, unless returning from an activity result, picks one start
       // path. If no hash is stored, it registers the app. On first launch with nothing saved, it
       // runs the current-position check behind a dialog. Otherwise it asks for the current
       // position when that is enabled, and refreshes the views with a forecast request.
       registerReceiver(mIncomingReceiver, mIntentFilter);
       if (!isAfterActivityResult) {
    	   // A locale changed outside the app is applied to the base resources, and the search
    	   // hint is reset.
    	   if (!getResources().getConfiguration().locale.equals(Locale.getDefault())) {
    		    Locale locale = Locale.getDefault();
    		    Configuration config = new Configuration();
    		    config.locale = locale;
    		    getBaseContext().getResources().updateConfiguration(config, 
    		    		getBaseContext().getResources().getDisplayMetrics());
    		    mTextLocationSearch.setHint(R.string.select_location_locality);
    		}
    	   
	       if (!PrivaraServer.isHashPresent()) {
	     	  //must have app registration!
	     	  registerApplication();
	          
	       } else if (PreferencesManager.isFirstLaunch() && 
	    		   mLocationItems.size() == 0 && 
	    		   !PreferencesManager.isEnableCurrentLocation()) {
	           showProgressDialog(getString(R.string.main_search));
	           
	           autoCheckCurrentPosition();
	       } else { 
	    	  if (PreferencesManager.isEnableCurrentLocation()) {
	    		  // Может приходить состояние об текущей локации
	    		  requestCurrentLocationInResume = true;
	    		  PrivaraInformService.requestCurrentLocation(this);
	    	  }
	    	  updateWeatherInfoViews(false, true);
	    	  mListAdapterSelected.notifyDataSetChanged();
	       } 
       }
       isAfterActivityResult = false;
       indicateHasNotification();
    }
    
    @Override 
    protected void onRestart() { 
    	super.onRestart();
    }
	
	/**
	 * Class that receives request answers from PrivaraInformService
	 */
	private class IncomingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			GMLog.send_d(LOG_TAG, "Received message: " + action);
			if (action.equals("com.privara.widget.FORECAST_UPDATED")) {
				// а мы тут слушаем только разовые обновления
				// иначе - нам нечего здесь делать
				long updateId = intent.getLongExtra("UPDATE_ID", 0);
				if (updateId > 0) {
					return;
				}
				
				// Progress ends before onForecastUpdate, whether or not the update succeeded.
				if (mMainGallery != null) {
					hideProgress();
					for (int i = 0; i < mMainGallery.getChildCount(); i++) {
						((WeatherInfoView) mMainGallery.getChildAt(i)).hideProgressInfo();
					}
				}
				
				int errorCode = intent.getIntExtra("ERROR_CODE", -1);
				
				onForecastUpdate(errorCode);
				
				// The banner loads once, after the first one-off forecast broadcast.
				if (!isTopBannerLoaded && adfTopBanner != null) {
					adfTopBanner.loadBannerData();
					isTopBannerLoaded = true;
				}				
			} else if (action.equals("com.privara.widget.GET_LOCATIONS_RSP")) {
				// Здесь мы обрабатываем ответы при поиске по шкурке,
				// при первом запуске, 
				// а также при определении местоположения 
				// для обновления данных 
				if (PreferencesManager.isFirstLaunch()) {
					handleLocationSearchOnFirstLaunch(intent);				
				} else {
					handleLocationSearchResult(intent);
				}
			} else if (action.equalsIgnoreCase("com.privara.widget.GET_CURRENT_LOCATION_RSP")) {
				// Это мы обрабатываем при отправке данных через сервис
				removeDialog(PROGRESS_DIALOG);				
				// The pending flag is cleared before handling, so the refreshes that follow also
				// update the current-position block.
				requestCurrentLocationInResume = false;
				handleCurrentLocationSearchResult(intent);
			}
		}
		
	}
    
	// --------------------- DRAWER
	@Override
	public void onDrawerClosed() {
		// Closing the drawer ends any search. A running location-button search is cancelled
		// through its button toggle, and a text search is reset the same way the back key does it.
		setWeatherGalleryEnabled(true);
		if (mLocationSearchInProgress) {
			hideDrawerMessage();
			onClick(mLocationSearchButton);
		} else if (mLocationsList.getHeaderViewsCount() == 0) {
			if (mSearchLauncher != null) {
		        mHandler.removeCallbacks(mSearchLauncher);
			}
			mDrawerButtonClear.setVisibility(View.GONE);
			mTextLocationSearch.setText("");
			hideDrawerMessage();
			mLocationsList.setAdapter(mListAdapterSelected);
			mLocationSearchResults.clear();
			showCurrentHeader(true);
			
		}
	}

	@Override
	public void onDrawerOpened() {
		// Focus goes to the list, and the visible forecast view's inner gallery stays disabled
		// until the drawer closes.
		mLocationsList.requestFocus();
		setWeatherGalleryEnabled(false);
	}
	// --------------------- END DRAWER

	private class ViewHolder {
		/**
		 * Row views of the saved list; the same holder type also keeps the drawer's
		 * current-position block.
		 */
		public TextView text_location_name;
		public TextView text_location_region;
		public TextView text_location_weather;
		public TextView text_location_temp;
		public ImageView image_weather;
	}

	/**
	 * ViewHolder used to cache views in LocationListAdapter2
	 * and bind data to it
	 */
	private class ViewHolder2 {
		public TextView text_location_name;
		public TextView text_location_region;
		public TextView text_location_distance;
	}
	
	/**
	 * Extended ArrayAdapter class that uses predefined
	 * layout file for each list view item<br>
	 * Used for drawer menu list view
	 */
	private class LocationListAdapter2 extends ArrayAdapter<LocationInfo> {
		public LocationListAdapter2(Context context)
		{
			super(context, R.layout.locations_list_item, mLocationSearchResults);
		}
		
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Row views are recycled through the ViewHolder2 tag.
	    	View view = null;
	        ViewHolder2 holder = null;
	        if (convertView == null) {
	            view = mInflater.inflate(R.layout.locations_list_item, null);
	            holder = new ViewHolder2();
	            holder.text_location_name = (TextView) view.findViewById(R.id.text_location_name);
	            holder.text_location_region = (TextView) view.findViewById(R.id.text_location_details);
	            holder.text_location_distance = (TextView) view.findViewById(R.id.text_distance);
	            view.setTag(holder);
	        } else {
	            view = convertView;
	            holder = (ViewHolder2) view.getTag();
	        }
	        LocationInfo item = getItem(position);
	        
	        // The details read "region, country", or just the country when the region is empty.
	        String strDetails = item.getRegion();
	        if (strDetails.length() != 0) {
	        	strDetails += ", ";
	        }
	        strDetails += item.getCountry();
	        
	        holder.text_location_name.setText(item.getCityName());
	        holder.text_location_region.setText(strDetails);
	        
	        // конвертируем дистанцию, если выбраны мили
	        float dist = item.getDistance();
	        // The 0.6214 factor converts kilometres to miles: 10 becomes 6.214 and shows 6, and
	        // 1.5 becomes 0.93 and shows the under-one-mile text. A distance of 0 shows nothing.
	        if (PreferencesManager.getDistanceUnits() == PreferencesManager.DISTANCE_UNITS_MILES) {
	        	dist *= 0.6214f;
	        }	        
            if (dist == 0) {
            	holder.text_location_distance.setText("");
            } else if (dist < 1) {
				switch (PreferencesManager.getDistanceUnits()) {
					case PreferencesManager.DISTANCE_UNITS_MILES:
						holder.text_location_distance.setText(getResources().getString(R.string.less_1_mile)); 
						break;
					case PreferencesManager.DISTANCE_UNITS_KILOMETERS:
						holder.text_location_distance.setText(getResources().getString(R.string.less_1_km));
						break;				
				}
            	
            } else {
            	// Truncated, not rounded, so 6.9 shows as 6.
            	int distance = (int)dist;
    			String distUnits;
    			distUnits = CommonUtils.getDistanceUnitByValue(getResources(), distance);				
            	holder.text_location_distance.setText(String.valueOf(distance) + " " + distUnits);
            }
	        
	        return view;
	    }
	}
	
	/**
	 * Registers the app with the server off the UI thread, behind a progress dialog. The result is
	 * the PrivaraError code, or 0 on success.
	 */
	private class RegisterApplicationTask 
		extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.main_registerapp));
		}

		@Override
		protected Integer doInBackground(Void... params) {
	        int error = 0;
	        try {
	        	PrivaraServer.registerApp();
	        } catch (PrivaraError e) {
	            e.printStackTrace();
	            error = e.getErrorCode();
	        }
			
			return Integer.valueOf(error);
		}

		@Override
		protected void onPostExecute(Integer result) {
			removeDialog(PROGRESS_DIALOG);
			// The dialog is removed even when the task was cancelled; nothing else runs in that
			// case.
			if (isCancelled()) {
				return;
			}
			 if (result.intValue() != 0)
	         {
				 // Codes 6 and 1 both open the bad-serial dialog. Other failures show an error
				 // that finishes the activity, with first-launch wording when mFirstLaunch is set.
				 if (result.intValue() == 6 ||
						 result.intValue() == 1) {
					 showDialog(BAD_SERIAL_DIALOG);
				 } else {
			            String message = mFirstLaunch ? getString(R.string.need_internet_for_start)
			            							  : (getString(R.string.main_registererror) + " " +
							                            CommonUtils.mapErrorCode(result.intValue(), getResources()));
			            showErrorDialog(message, true);
				 }
		         return;
	         } if (PreferencesManager.isFirstLaunch()) {
	      	   autoCheckCurrentPosition();
	         }
			 else {
				updateForecast(true);
				
			 }
		}
		
	}
	
	
	/**
	 * Rebuilds the switcher from scratch. onPreExecute clears the views, the indicators and the
	 * list, then reloads the list. doInBackground builds icons and publishes each saved location
	 * with a 10 ms pause, and each published location becomes a view on the UI thread.
	 * onPostExecute adds the current-position view at index 0 and restores the selection. onPause
	 * cancels it.
	 */
	private class LoadUITask extends AsyncTask<Void, SelectedLocation, Void> {
		private boolean mUpdateForecast; 

		public LoadUITask(boolean updateForecast) {
			mUpdateForecast = updateForecast;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.common_update_ui));
			mMainGallery.removeAllViews();
			// Kept invisible while views are added; onPostExecute shows it again.
			mMainGallery.setVisibility(View.INVISIBLE);
			rgScreens.removeAllViews();
			// The list is refilled in place, here on the UI thread and with the drawer's adapter
			// told, because both drawer adapters hold this list.
			mLocationItems.clear();
			mLocationItems.addAll(PreferencesManager.readSelectedLocationsArray());
			mListAdapterSelected.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			updateDrawerImages();
			for (int i = 0; i < mLocationItems.size(); i++) {
				// Cancellation is checked for each location, so onPause stops the loop early.
				if (isCancelled()) {
					return null;
				}
				publishProgress(mLocationItems.get(i));
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}					
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(SelectedLocation... values) {
			if (values.length != 0) {
				update(values[0]);
			} else {
				update(null);
			}
		}
		
		/**
		 * Reads the stored forecast and adds the view. onProgressUpdate already runs on the UI
		 * thread, so runOnUiThread runs the add at once, in publish order.
		 */
		private void update(final SelectedLocation l) {
			LocationWeatherInfo wi;
			if (l != null) {
				wi = PreferencesManager.readForecastDataForLocation(l.getLocationId());	
				final LocationWeatherInfo weather_info = wi;
				runOnUiThread(new Runnable() {
					public void run() {
						addWeatherInfoView(l.getLocationId(), weather_info, l);
					}
				});
			}
		}
		@Override
		protected void onCancelled() {
			GMLog.send_d(LOG_TAG, "onCancelled: hide dialog");
			removeDialog(PROGRESS_DIALOG);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// The current-position block is filled before its view goes in at index 0, ahead of
			// the saved views added earlier.
			updateCurrentLocationView();

			if (PreferencesManager.isEnableCurrentLocation()) {
				addCurrentWeatherInfoView();
			}
			
			runOnUiThread(new Runnable() { 
	            public void run() {
	            	mDrawer.setVisibility(View.VISIBLE);
	            	if (mMainGallery == null || mMainGallery.getChildCount() == 0) {
	            		showNoDataView();
	            	} else {		
						hideNoDataView();
	            		if (mUpdateForecast) {
	            			updateForecast(false);
	            		}
	            	}
	            	setSelectionToActiveItem();
	            	mMainGallery.setVisibility(View.VISIBLE);
	            } 
	        }); 
			removeDialog(PROGRESS_DIALOG);		
			// Indicator placement waits 100 ms; setupRGScreens reads its heights from child 0.
			setupRGScreensWithDelay(100);
		}
	}
	
	/**
	 * Extended ArrayAdapter class that uses predefined
	 * custom layout file for each list view item<p>
	 * Used for the list of selected locations in the drawer.
	 */
	private class LocationListAdapter extends ArrayAdapter<SelectedLocation> {
	    public LocationListAdapter(Context context)
	    {
	        super(context, R.layout.selected_locations_list_item, mLocationItems);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder = null;
	        View view = null;
	        
	        SelectedLocation itemLoc = null;
	        itemLoc = getItem(position);
	        
	        // Each row's forecast is read from preferences on every bind.
	        LocationWeatherInfo wi = PreferencesManager.readForecastDataForLocation(itemLoc.getLocationId());
	        
	        if (convertView == null)
	        {
	            view = mInflater.inflate(R.layout.selected_locations_list_item, null);
	            holder = new ViewHolder();
	            holder.text_location_name = (TextView) view.findViewById(R.id.text_city);
	            holder.text_location_region = (TextView) view.findViewById(R.id.text_region);
	            holder.text_location_weather = (TextView) view.findViewById(R.id.text_desc);
	            holder.text_location_temp = (TextView) view.findViewById(R.id.text_temp);
	        	holder.image_weather = (ImageView) view.findViewById(R.id.image_weather_view);
	            view.setTag(holder);
	        } else {
	            view = convertView;
	            holder = (ViewHolder) view.getTag();
	        }
	        
	        holder.text_location_name.setText(itemLoc.getDisplayName());
	        holder.text_location_region.setText(itemLoc.getRegion());
	        // Locations with no icon yet fall back to the -1 placeholder.
	        Bitmap b = mDrawerImages.get(itemLoc.getLocationId());
	        if (b == null) {
	        	b = mDrawerImages.get(-1);
	        }
        
	        // A forecast with no entries and no actual-weather record has no weather to show.
	        if (wi != null && wi.getActualWeather() != null) {
	            int currentIndex = wi.getActualWeatherIndex();
	            WeatherInfo w = wi.getActualWeather();
	        	// When getActualWeatherIndex is 0 or more, that forecast entry is used instead of
	        	// the stored actual weather.
	        	if (currentIndex >= 0)
	        	{
	        		w = wi.getForecast().get(currentIndex);
	        	}
			    holder.text_location_weather.setVisibility(View.VISIBLE);
				holder.text_location_temp.setVisibility(View.VISIBLE);

	            holder.text_location_weather.setText(w.getShortDesc());
	            
	            // получаем текущую температуру из локации и сразу её конвертируем
	    		int currentTemp = CommonUtils.convertTemperature(w.getTemperature());
	    		String tempStr = CommonUtils.tempToStr(currentTemp);
	    		holder.text_location_temp.setText(tempStr);
	    		holder.text_location_temp.setTextColor(CommonUtils.getColorForTemp(MainScreen2.this, currentTemp));
	        } else {
	    	    holder.text_location_weather.setVisibility(View.GONE);
	    		holder.text_location_temp.setVisibility(View.GONE);
	        }
	        holder.image_weather.setImageBitmap(b);
	        
	        return view;
	    }
	}
	
	@Override
	public void onWeatherViewClick(View currentView, boolean viewChanged) {
		GMLog.send_d(LOG_TAG, "onWeatherViewClick");
		// Only a click that changed the selection is synced across the views.
		if (viewChanged && mMainGallery != null) {
			syncWeatherGalleries();
		}
	}
	
	@Override
	public void onLogoClick() {
		showDialog(OPEN_BROWSER_DIALOG);
	}
	
    private void setWeatherGalleryEnabled(boolean enabled) {		
		if (mMainGallery != null) {
			// Only the visible view is touched; getChildAt returns null for an empty switcher.
			WeatherInfoView wiv = (WeatherInfoView)mMainGallery.getChildAt(mMainGallery.getCurrentScreen());
			if (wiv != null) {
				wiv.setGalleryEnabled(enabled);
			}
		}
	}
    
    
    /**
     * On a screen change with the promo enabled, posts a SendShowKinderInfo to the background
     * thread. It then records the screen, selected position and weather key that onShowKinder
     * compares against. With the promo off the screen is not recorded, so a later change is
     * checked again.
     */
    private void sendKinderInfoAfterScreenChange(final int screenId) {
		if (mPrevSelectedScreen != screenId) {
			WeatherInfoView wiv = (WeatherInfoView)mMainGallery.getChildAt(screenId);
	    	// Проверяем на КИНДЕР
	    	boolean isShowKinder = WeatherInfoView.isEnableKinderPromo(this);
			if (isShowKinder) {
				mBgHandler.post(new SendShowKinderInfo());
				mPrevSelectedScreen = screenId;
				
    			mPrevSelectedGalleryItemId = wiv.getSelectedPosition();
    			mPrevSelectedWeatherKey = wiv.getCurrentWeatherImageKey(); 					
			}
		}
	}

	/*
	 * SCREEN SWITCH LISTENER
	 */
	
	@Override
	public void onScreenSwitched(int screen) {
		// Example with the current position on: screen 0 shows the current position and sets -1,
		// and screen 2 maps to saved index 1. The title changes only when the id differs from the
		// active one.
		GMLog.send_d(LOG_TAG, "OnItemSelected " + screen);
		
		sendKinderInfoAfterScreenChange(screen);
		((RadioButton)rgScreens.getChildAt(screen)).setChecked(true);
		
        if (PreferencesManager.isEnableCurrentLocation()) {
        	if (screen == 0) {
		        String text = PreferencesManager.getCurrentLocation().getDisplayName();
		        setLocationName(text);
        		mActiveLocationId = -1;
		        return;
        	}
        	screen--;
        }
        // With no saved entries there is nothing more to map.
        if (mLocationItems.size() == 0) {
        	return;
        }
	    int locationId = mLocationItems.get(screen).getLocationId();
	    if (locationId != mActiveLocationId) {
	    	mActiveLocationId = locationId;
	        String text = mLocationItems.get(screen).getDisplayName();
	        setLocationName(text);
	    }
	}

	@Override
	public void onCurrentScreenScrollProgress(int percent) {
		// Fades the indicators while swiping: 10% gives 0.6, 90% gives 0.6, and anything from 25
		// to 75 gives 0. Values below 0.2 are raised to 0.2.
		float alpha;
		if (percent <= 25) {
			alpha = 1 - (float)Math.abs(percent)/100*4;
		} else if (percent >= 75) {
			alpha = (float)Math.abs(percent - 75)/100*4f;
		} else {
			alpha = 0;
		}
		// переключатель не должен пропадать полностью, он виден всегда
		if (alpha < 0.2f) {
			alpha = 0.2f;
		}
		setAlphaForView(rgScreens, alpha);
	}
    
	/*
	 * END SCREEN SWITCH LISTENER
	 */

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// A touch on the saved list hides the keyboard and restarts input on the field. Touches on
		// the drawer content are consumed so they stop there, and other touches carry on normally.
		if (view.getId() == R.id.list_locations) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mTextLocationSearch.getWindowToken(), 0);
				
				int inType = mTextLocationSearch.getInputType();
		        mTextLocationSearch.setInputType(InputType.TYPE_NULL);
		        mTextLocationSearch.setInputType(inType);
			}
		} else if (view.getId() == R.id.content) {
			return true;
		}
		return false;
	}

	@Override
	public void onViewModeSunInfoSwitch(boolean hide) {
		for (int i = 0; i < mMainGallery.getChildCount(); i++) {
			((WeatherInfoView) mMainGallery.getChildAt(i)).hideShowSunInfo(hide);
		}
	}

	@Override
	public void onShowKinder(WeatherInfoView view, int position, String weatherKey) {
		// Reports only for the view on screen, and only when its selected position or weather key
		// differs from the last report.
		int selectedPosition = view.getSelectedPosition();
		if (mMainGallery.getChildAt(mMainGallery.getCurrentScreen()) == view &&
				(selectedPosition != mPrevSelectedGalleryItemId || !weatherKey.equals(mPrevSelectedWeatherKey))) {
			GMLog.send_i(LOG_TAG, "Current screen: %s; selected item: %s; key = %s",
					mMainGallery.getCurrentScreen(), position, weatherKey);
			mPrevSelectedGalleryItemId = selectedPosition;
			mPrevSelectedWeatherKey = weatherKey;
			mBgHandler.post(new SendShowKinderInfo());
		}
	}

	/**
	 * The spinner takes the refresh button's place while a request runs.
	 */
	private void showProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
		imbRefresh.setVisibility(View.GONE);
	}
	
	private void hideProgress() {
		mProgressBar.setVisibility(View.GONE);
		imbRefresh.setVisibility(View.VISIBLE);
	}
	
	private void sendGA(String category, String action, String label) {
		GMGoogleAnalytics.getInstance().sendGAUserAction(category, action, label);
	}

	/**
	 * Adds one non-clickable indicator per forecast view. All are built alike, so their order only
	 * matters for which one is checked. The first one schedules placement, and the group shows
	 * only with two or more indicators and a visible switcher.
	 */
	private void addScreen() {
		// add point
		RadioButton rb = new RadioButton(getApplicationContext());
		rb.setClickable(false);
		rb.setButtonDrawable(R.drawable.screen_selector);
		rb.setPadding(0, 0, 0, 0);
		RadioGroup.LayoutParams rlp = 
				new RadioGroup.LayoutParams((int)getResources().getDimension(R.dimen.screen_indicator_size), 
						RadioGroup.LayoutParams.WRAP_CONTENT);
		
		rlp.setMargins(0, 0, (int)getResources().getDimension(R.dimen.screen_indicator_size), 0);
		
		rb.setLayoutParams(rlp);
		rgScreens.addView(rb);
		
		// Исправляемая позиция иконки при инициализации
		if (rgScreens.getChildCount() == 1) { 
			setupRGScreensWithDelay(100);
		}
		
		rgScreens.setVisibility(rgScreens.getChildCount() <= 1 || 
				mMainGallery.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	/* (non-Javadoc)
	 * @see ru.privara.gmnotifications.OnNotificationUpdateListener#onNotificationUpdated()
	 */
	@Override
	public void onNotificationUpdated() {
		GMLog.send_i(LOG_TAG, "Уведомления изменились.");
		indicateHasNotification();
	}
	
	/**
	 * The settings button gets a yellow background while there are valid unread notifications.
	 */
	private void indicateHasNotification() {
		if (GMNotificationManager.getInstance().
				getValidUnreadedNotifications().size() > 0) {
			imbPreference.setBackgroundColor(Color.YELLOW);
		} else {
			imbPreference.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	private void setupRGScreensWithDelay(int delay) {
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				setupRGScreens();
			}
		}, delay);
	}
	
	/**
	 * Places the indicators centred horizontally at child 0's getPositionYForScreen minus
	 * mRGScreenOffset, with child 0's text height as their height. The group is hidden for fewer
	 * than two screens.
	 */
	private void setupRGScreens() {
		if (mMainGallery == null) {
			return;
		}
		rgScreens.setVisibility(mMainGallery.getChildCount() > 1 ? View.VISIBLE: View.GONE);
		if (mMainGallery.getChildCount() == 0) {
			return;
		}
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,  
				((WeatherInfoView)mMainGallery.getChildAt(0)).
					getTextUpdateHeight());		

		flp.setMargins(0, ((WeatherInfoView)mMainGallery.getChildAt(0)).
				getPositionYForScreen() - mRGScreenOffset, 0, 0);
		
		flp.gravity = Gravity.CENTER_HORIZONTAL;
		rgScreens.setLayoutParams(flp);
	}
	
	/**
	 * Removes one indicator. It returns when the index is beyond the indicators built so far. An
	 * index past the switcher's last child is clamped to that child, and a negative one to 0.
	 * Since the indicators are alike, what counts is that their count drops along with the
	 * switcher's.
	 */
	private void remoteRadioScreen(int index) {
		// ещё не было инициализировано
		if (index > rgScreens.getChildCount() - 1) {
			return;
		}
		if (index > mMainGallery.getChildCount() - 1) {
			index = mMainGallery.getChildCount() - 1;
		}
		index = index < 0 ? 0 : index;
		rgScreens.removeViewAt(index);
		rgScreens.setVisibility(rgScreens.getChildCount() <= 1 || 
				mMainGallery.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * A zero-length animation with fill-after keeps the view drawn at the given alpha until the
	 * next call.
	 */
	private void setAlphaForView(View v, float alpha) {
		AlphaAnimation alphaUp = new AlphaAnimation(alpha, alpha);
		alphaUp.setDuration(0);
		alphaUp.setFillAfter(true);
		v.startAnimation(alphaUp);
	}

	/**
	 * Checks the box and runs the click handler as if it were tapped, then clears the first-launch
	 * flag. Does nothing if the box is already checked.
	 */
	private void autoCheckCurrentPosition() {
		if (cbIsUseCurrentPosition.isChecked()) {
			return;
		}
		cbIsUseCurrentPosition.setChecked(true);
		onClick(cbIsUseCurrentPosition);
		PreferencesManager.clearFirstLaunchFlag();		
	}
	
    private void setLocationName(String text) {
		// A null title shows the no-data string.
		if (text == null) {
			text = getString(R.string.common_nodata);
		}
        mPanelHandle.setText(text);
    }
	
	/**
	 * Shrinks the handle's bold text until the current-position name plus a space fits the inner
	 * width. Each step lowers the size by the density, and the loop stops once the size is 5 px or
	 * less. The int cast makes each step at least 1 px: at density 1.5, 30 becomes 28, then 26.
	 * The method returns without change while the width is unknown.
	 */
	private void setupHandlePanelTextSize() {
		Paint paint = new Paint();
		int textSize = getResources().getDimensionPixelSize(R.dimen.panel_holder_text_size);
		float dif = mDisplayMetrics.density;
		String sample = getResources().getString(R.string.current_position_name) + " ";
		int stringViewWidth = mPanelHandle.getWidth() - mPanelHandle.getPaddingLeft() - 
				mPanelHandle.getPaddingRight();
		
		if (stringViewWidth <= 0)
			return;
		
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		float stringWidth = paint.measureText(sample);

		while (stringWidth > stringViewWidth && textSize > 5) {
			textSize = (int) ( textSize - dif );
			paint.setTextSize(textSize);
			stringWidth = paint.measureText(sample);
		}
		
		mPanelHandle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize); 
		// The handle text is made visible only after it has been sized.
		mPanelHandle.setVisibility(View.VISIBLE);

	}
	
    private void setupRalteVioBanner() {
    	// Hides the banner container; only setupTopBanner's image listener shows it again.
    	if (rlBannerContainer != null) {
    		rlBannerContainer.setVisibility(View.GONE);
		}
	}
    
	/**
	 * Draws the logo asset at the banner size as a fallback image. Errors are printed, and the
	 * logo then stays as it was.
	 */
	private void loadSVGTopLogo(int w, int h) {
	    try {
	    	Bitmap bm = GMSVGManager.getBitmap(getAssets(), 
	    			"logo_banner_up.svg", w, h, Color.WHITE);
	    	imgBannerLogo.setImageBitmap(bm);
	    	imgBannerLogo.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Acts only when the banner view field is set. The collapsed size scales to the screen width;
	 * for example, a 320-wide base on a 1080 px screen scales both sides by 3.375. The expanded
	 * size scales by width in portrait and by height in landscape. The failure listeners show the
	 * logo and hide the banner instead.
	 */
	private void setupTopBanner() {
		int screenW = getResources().getDisplayMetrics().widthPixels;
		int screenH = getResources().getDisplayMetrics().heightPixels;

		
		if (adfTopBanner != null) {
			rlBannerContainer.setVisibility(View.GONE);
			mRGScreenOffset = 0;
			adfTopBanner.setBannerUrl(getResources().getString(R.string.raltevio_TopBannerURL));
			top_banner_width = getResources().getInteger(R.integer.adf_top_banner_width_collapse);
			top_banner_height = getResources().getInteger(R.integer.adf_top_banner_height_collapse);
			if (screenW != top_banner_width) {
				float dif = (float)screenW/top_banner_width;
				top_banner_width =(int)(top_banner_width * dif);
				top_banner_height = (int)(top_banner_height * dif);
			}			
			RelativeLayout.LayoutParams flp = 
					new RelativeLayout.LayoutParams(top_banner_width, top_banner_height);
			
			adfTopBanner.setLayoutParams(flp);
			adfTopBanner.setBannerSize(top_banner_width, top_banner_height);
			
			adfTopBanner.setShowDialog(false);
			adfTopBanner.setUseWifiOnly(false);
			
			float dif = 1f;
			// Расчитываем соотношения 
			if (screenH > screenW) {
				dif = (float)screenW / getResources().getInteger(R.integer.adf_top_banner_width_expand);
			} else {
				dif = (float)screenH / getResources().getInteger(R.integer.adf_top_banner_height_expand);			
			}
			// и выстовляем настоящие значения
			int widthExpanded = (int) (getResources().getInteger(R.integer.adf_top_banner_width_expand) * dif);
			int heightExpanded = (int) (getResources().getInteger(R.integer.adf_top_banner_height_expand) * dif);			
			adfTopBanner.setExpandedSize(widthExpanded, heightExpanded);
			
			// black background for the expanded banner
			adfTopBanner.setBackgroundColor(0xFF000000);
			
			adfTopBanner.setOnNoBannerListener(new RalteVioView.OnNoBannerDataListener() {
				
				@Override
				public boolean onNoBannerData(RalteVioView raltevio) {					
					GMLog.send_i(LOG_BANNER, "adfTopBanner.onNoBannerData");
					loadSVGTopLogo(top_banner_width, top_banner_height);
					raltevio.setVisibility(View.INVISIBLE);
					sendGA(getResources().getString(R.string.Category_RalteVio),
							getResources().getString(R.string.Action_TopBanner), 
							getResources().getString(R.string.Label_BannerDontHave));
					return true;
				}
			});
			
			adfTopBanner.setOnLoadingFailedListener(new RalteVioView.OnDataLoadingFailedListener() {
				
				@Override
				public boolean onDataLoadingFailed(RalteVioView raltevio, Throwable e) {
					GMLog.send_i(LOG_BANNER, "adfTopBanner.onDataLoadingFailed");
					loadSVGTopLogo(top_banner_width, top_banner_height);
					raltevio.setVisibility(View.INVISIBLE);				
					sendGA(getResources().getString(R.string.Category_RalteVio),
							getResources().getString(R.string.Action_TopBanner), 
							getResources().getString(R.string.Label_BannerErrorLoadData));
					return true;
				}
			});
			
			adfTopBanner.setOnImageLoadingFailedListener(new RalteVioView.OnImageLoadingFailedListener() {
				@Override
				public boolean onImageLoadingFailed(RalteVioView raltevio) {
					GMLog.send_i(LOG_BANNER, "adfTopBanner.onImageLoadingFailed");
					loadSVGTopLogo(top_banner_width, top_banner_height);
					raltevio.setVisibility(View.INVISIBLE);
					sendGA(getResources().getString(R.string.Category_RalteVio),
							getResources().getString(R.string.Action_TopBanner), 
							getResources().getString(R.string.Label_BannerErrorLoadBanner));
					return true;
				}
			});
			
			adfTopBanner.setOnExpandedImageFailedListener(new RalteVioView.OnExpandedImageFailedListener() {
				@Override
				public boolean onExpandedImageFailed(RalteVioView raltevio) {
					GMLog.send_i(LOG_BANNER, "Error load expand top banner");
					sendGA(getResources().getString(R.string.Category_RalteVio),
							getResources().getString(R.string.Action_TopBanner), 
							getResources().getString(R.string.Label_BannerErrorLoadExpandedBanner));
					return false;
				}
			});
			
			adfTopBanner.setOnBannerClickListener(new RalteVioView.OnBannerClickListener() {
				@Override
				public boolean onBannerClick(RalteVioView raltevio) {
					GMLog.send_i(LOG_BANNER, "Click on top banner");
					sendGA(getResources().getString(R.string.Category_RalteVio),
							getResources().getString(R.string.Action_BannerClicks), 
							getResources().getString(R.string.Label_BannerTopClick));
					return false;
				}
			});
			
			adfTopBanner.setOnExpandedBannerClickedListener(new RalteVioView.OnExpandedBannerClickedListener() {
				@Override
				public boolean onExpandedBannerClicked(RalteVioView raltevio) {
					GMLog.send_i(LOG_BANNER, "Click on top expanded banner");
					sendGA(getResources().getString(R.string.Category_RalteVio),
							getResources().getString(R.string.Action_TopBanner), 
							getResources().getString(R.string.Label_BannerClickExpanded));
					return false;
				}
			});
			
			adfTopBanner.setOnBannerShownListener(new RalteVioView.OnBannerShownListener() {
				@Override
				public boolean onBannerShown(RalteVioView raltevio) {
					GMLog.send_i(LOG_BANNER, "Top banner show");
					sendGA(getResources().getString(R.string.Category_RalteVio),
							getResources().getString(R.string.Action_TopBanner), 
							getResources().getString(R.string.Label_BannerShow));
					return false;
				}
			});
			
			adfTopBanner.setOnDataLoadedListener(new RalteVioView.OnDataLoadedListener() {
				@Override
				public boolean onDataLoaded(RalteVioView raltevio) {
					GMLog.send_i(LOG_BANNER, "Banner data loaded.");
					return false;
				}
			});
			
			adfTopBanner.setOnImageLoadedListener(new RalteVioView.OnImageLoadedListener() {
				@Override
				public boolean onImageLoaded(RalteVioView view) {
					GMLog.send_i(LOG_BANNER, "Banner image loaded.");

					rlBannerContainer.setVisibility(View.VISIBLE);
					// The indicators move down by the banner height, and each forecast view then
					// lays out its text again.
					mRGScreenOffset = top_banner_height;
					setupRGScreens();
					if (mMainGallery != null) {
						for (int i = 0; i < mMainGallery.getChildCount(); i++) {
							((WeatherInfoView) mMainGallery.getChildAt(i)).startSetupTextViews();
						}
					}

					return false;
				}
			});
		}
    }
}
