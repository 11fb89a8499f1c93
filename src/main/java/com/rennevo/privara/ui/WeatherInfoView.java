/*
 * Renders one location's weather as a horizontal forecast gallery plus a detail panel for the
 * selected item, with an optional promo picture and speech bubble. setForecastData splits the
 * location's forecast into an hours list and a days list of display items. It copies one of them
 * into mForecastData, the same list object the inner GalleryAdapter displays. Every list ends with
 * an empty item that the adapter turns into a logo or banner view. Selection and fling callbacks
 * from the gallery drive setWeatherDataStrings, which fills the detail panel. setViewMode swaps
 * the shown list without reloading the forecast.
 */
package com.rennevo.privara.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.data.SunInfo;
import com.rennevo.privara.data.WeatherDisplayInfo;
import com.rennevo.privara.data.WeatherInfo;
import com.rennevo.privara.ui.weathergallery.WeatherAdapterView;
import com.rennevo.privara.ui.weathergallery.WeatherGallery;
import com.rennevo.privara.utils.CommonUtils;
import com.rennevo.privara.utils.GMGoogleAnalytics;
import com.rennevo.privara.utils.ImageUtils;
import com.rennevo.privara.utils.PreferencesManager;
import com.rennevo.privara.utils.WeatherImageBuilder;
import com.rennevo.privara.utils.WeatherImageCacher;
import com.privara.client.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import ru.privara.gmlog.GMLog;

/**
 * Acts as its own listener for gallery selection, click and fling events and for taps on the
 * detail text views. Host callbacks go through OnWeatherViewClickListener.
 */
public class WeatherInfoView extends LinearLayout implements WeatherAdapterView.OnItemSelectedListener, 
WeatherAdapterView.OnItemClickListener, WeatherAdapterView.OnFlingListener, View.OnClickListener {
	
	private final String LOG_TAG = "WeatherInfoView";
	private final String LOG_BANNER = LOG_TAG + ".Banner";
	
	/**
	 * Used by setupTextViews, which takes the density from it as the step for shrinking text
	 * sizes.
	 */
	private DisplayMetrics       mDisplayMetrics;
	/**
	 * Inner adapter built over mForecastData, so changes to that list become visible after
	 * notifyDataSetChanged.
	 */
	private GalleryAdapter       mAdapter;
	private WeatherGallery       mForecastGallery;
	/**
	 * The list the gallery shows. It is always refilled in place (clear then addAll) and never
	 * reassigned, because the adapter keeps a reference to this exact object.
	 */
	private ArrayList<WeatherDisplayInfo> mForecastData;
	/**
	 * Combined one-per-day items built by setForecastData. handleViewModeSwitch reuses them, so a
	 * mode switch needs no new data.
	 */
	private ArrayList<WeatherDisplayInfo> mForecastDaysData;
	/**
	 * Per-period items built by setForecastData, kept for view-mode switches in the same way as
	 * the days list.
	 */
	private ArrayList<WeatherDisplayInfo> mForecastHoursData;
	/**
	 * Pixel width of one gallery cell: the parent width divided by mVisibleItems. For example,
	 * 1080 / 4 = 270. It is recomputed in onMeasure and lazily in getView while it is still 0.
	 */
	private int mItemWidth;
	/**
	 * Default number of gallery cells per screen width. The constructor replaces it with the
	 * countItems resource.
	 */
	public static final int PORT_VISIBLE_ITEM = 4;
	private ImageView            mBackgroundImage;
	
	private TextView mTextDate;
	private TextView mTextHumidity;
	private TextView mTextPressure;
	private TextView mTextWind;
	private TextView mTextWeatherDesc;
	
	private TextView mTextSunriseTime;
	private TextView mTextSunsetTime;
	private TextView mTextDurationday;
	
	private LinearLayout mLLMainInfo;
	private LinearLayout mLLSunInfo;
	private LinearLayout mLLWeatherinfo;
	
	/**
	 * Large picture for the selected item. showNoData gives it a bitmap of its own, which
	 * recycleImages can recycle.
	 */
	private ImageView            mSelectedWeatherImage; 
	private ImageView            mLeftBorder;

	private TextView             mTextTemperature;
	/**
	 * Time of the last data update. setForecastData resets it to the epoch and then sets it from
	 * the weather data. getUpdateTimeString measures the elapsed time from it.
	 */
	Calendar                     mUpdateTime = Calendar.getInstance();
	private TextSwitcher         mTextUpdateTime;
	private ArrayList<SunInfo> mSunInfoData;
	private View                 mLogoView;
	/**
	 * True only on a non-tablet in landscape. In that case gallery cells also show pressure,
	 * humidity and wind.
	 */
	private boolean              isAdvencedStyle = false;
	private ImageView            mLogoImage;
    /**
     * Holds whichever promo picture view the chosen layout has. It stays null when no promo is
     * active, and every promo method checks for that.
     */
    private ImageView            mKinderImage;
    /**
     * Speech-bubble text beside the promo picture. It is null in layouts that lack tvBubbleText.
     */
    private TextView             mBubbleText;

	private OnWeatherViewClickListener mClickListener;
	/**
	 * Divisor for mItemWidth. It must not be 0 when onMeasure or getView divides by it.
	 */
	private int mVisibleItems = PORT_VISIBLE_ITEM;
	
	/**
	 * Offset in milliseconds of the location's time zone. Item times are read in GMT, and
	 * subtracting this offset gives the instant that getSelectedItemTime returns and
	 * selectForecastListItem compares against.
	 */
	private long                 mTimeZoneOffset;
	/**
	 * The location's current time. getItemDateString measures "today" and "tomorrow" from it.
	 */
	private Date                 mLocalDate;
	
	/**
	 * Last position reported by onItemSelected. onFlingFinished refreshes the detail panel for it.
	 */
	private int                  mSelectedWeatherItemPos;
	private WeatherDisplayInfo mSelectedWeatherItem;
	
	/**
	 * Pixel sizes worked out by setupTextViews. The double size is used for min...max ranges, the
	 * single size for one value, and infoSize for the info rows.
	 */
	private int tempSizeDouble;
	private int tempSizeSingle;
	private int infoSize;
	
	/**
	 * Values stored in mCurrentViewMode. Hours mode shows each forecast period; days mode shows
	 * one combined item per day.
	 */
	public static final int VIEW_MODE_HOURS = 0;
	public static final int VIEW_MODE_DAYS = 1;
	private int mCurrentViewMode = VIEW_MODE_HOURS;

	/**
	 * Builds the whole view tree at once. The layout is chosen by the promo checks, the detail
	 * views and gallery are wired up, and sizing of the temperature text is deferred until the
	 * info block has been laid out.
	 */
	public WeatherInfoView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		GMLog.send_d(LOG_TAG, "onCreate");
        mDisplayMetrics = getResources().getDisplayMetrics();
        
        PreferencesManager.setContextLanguage(context);
        
        // Computed once here, so a configuration change takes effect only through a newly built
        // view.
        isAdvencedStyle = !getResources().getBoolean(R.bool.isTablet) 
        		         && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE); 
        mVisibleItems = getResources().getInteger(R.integer.countItems);
                
        // Lets the framework save and restore this view's state when it has an id.
        setSaveEnabled(true);
        
	    LayoutInflater inflaterInp = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The promo checks are tried in priority order, and the first enabled one picks a layout
	    // with its promo picture. With none enabled, the plain layout is used.
	    if (isEnableKinderPromo(getContext())) {
		    inflaterInp.inflate(isEnableKinderPromo(getContext()) ?  R.layout.main_new_kinder : R.layout.main_new, this, true);
	    } else {
	        if (isEnabledVentaPromo(getContext())) {
	        	inflaterInp.inflate(isEnabledVentaPromo(getContext()) ?  R.layout.main_new_venta : R.layout.main_new, this, true);
	        } else {
	        	if (isEnabledStolotoAd(getContext())) {
	        		inflaterInp.inflate(isEnabledStolotoAd(getContext()) ?  R.layout.main_new_stoloto : R.layout.main_new, this, true);	        		
	        	} else {
	        		inflaterInp.inflate(R.layout.main_new, this, true);	        		
	        	}
	        }
	    }
	    
	    // These lists are created here and then only cleared and refilled, so the references held
	    // by the adapter stay valid.
	    mForecastData = new ArrayList<WeatherDisplayInfo>();
	    mForecastDaysData = new ArrayList<WeatherDisplayInfo>(); //new days view
	    mForecastHoursData = new ArrayList<WeatherDisplayInfo>(); //new hours view
	    mSunInfoData = new ArrayList<SunInfo>();
	    
	    mTextDate              = (TextView) findViewById(R.id.text_selected_date);
	    mTextHumidity          = (TextView) findViewById(R.id.text_selected_humidity);
	    mTextPressure          = (TextView) findViewById(R.id.text_selected_pressure);
		mTextWind              = (TextView) findViewById(R.id.text_selected_wind);		
		mTextWeatherDesc       = (TextView) findViewById(R.id.text_selected_weather_desc);
		
		mTextSunriseTime       = (TextView) findViewById(R.id.text_sunrise_time);
		mTextSunsetTime        = (TextView) findViewById(R.id.text_sunset_time);
		mTextDurationday       = (TextView) findViewById(R.id.text_duration_day);
		
		mLLMainInfo            = (LinearLayout) findViewById(R.id.llMainInfo);
		mLLSunInfo             = (LinearLayout) findViewById(R.id.llSunInfo);
		mLLWeatherinfo         = (LinearLayout)findViewById(R.id.llWeather_text);
		
		mSelectedWeatherImage  = (ImageView) findViewById(R.id.image_selected_weather_view);
		mLeftBorder            = (ImageView) findViewById(R.id.ivLeftBorder);
	
		mTextTemperature       = (TextView) findViewById(R.id.text_selected_temperature);
		mTextUpdateTime        = (TextSwitcher) findViewById(R.id.text_update_time);
		
  		// The update-time switcher fades between its old and new text each time setText is called.
  		Animation inAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		Animation outAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		mTextUpdateTime.setInAnimation(inAnim);
		mTextUpdateTime.setOutAnimation(outAnim);
		// The switcher calls this factory for each of its child views, so both children share the
		// same styling.
		mTextUpdateTime.setFactory(new ViewSwitcher.ViewFactory() {
		    @Override
		    public View makeView() {
		        TextView textView = new TextView(context);
		        textView.setLayoutParams(new TextSwitcher.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		        textView.setGravity(Gravity.CENTER_VERTICAL);
		        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		        return textView;
		    }
		});
		
		
		// Tapping any info or sun row lands in onClick, which asks the host to toggle between the
		// main info panel and the sun info panel.
		mTextHumidity.setOnClickListener(this);
		mTextPressure.setOnClickListener(this);
		mTextWind.setOnClickListener(this);
		mTextDurationday.setOnClickListener(this);
		mTextSunriseTime.setOnClickListener(this);
		mTextSunsetTime.setOnClickListener(this);

		// The adapter receives mForecastData itself, not a copy.
		mAdapter = new GalleryAdapter(context, mForecastData);
		
		mForecastGallery = (WeatherGallery) findViewById(R.id.gallery_forecast);
		mForecastGallery.setAdapter(mAdapter);
		mForecastGallery.setOnItemSelectedListener(this);
		mForecastGallery.setOnItemClickListener(this);
		mForecastGallery.setOnFlingListener(this);
		// Gallery cells are drawn edge to edge with no fade.
		mForecastGallery.setFadingEdgeLength(0);
		mForecastGallery.setAlwaysDrawnWithCacheEnabled(true);
		
		mBackgroundImage    = (ImageView) findViewById(R.id.image_background);
	
		mLogoImage =(ImageView) findViewById(R.id.image_logo);
		mLogoImage.setOnClickListener(this);
		
		// When more than one promo is active, the later lookup replaces mKinderImage. Each lookup
		// yields null if the inflated layout lacks that id.
		if (isEnableKinderPromo(getContext())) {
		  mKinderImage = (ImageView) findViewById(R.id.imvKinderWeather);
		}
		
		if (isEnabledVentaPromo(getContext())) {
		  mKinderImage = (ImageView) findViewById(R.id.imvVenta);
		}
		
		if (isEnabledStolotoAd(getContext())) {
		  mKinderImage = (ImageView) findViewById(R.id.imvStoloto);
		}

		// The bubble exists only in promo layouts. Its text is parsed as HTML, with the legacy
		// flag on Android N and later, where the single-argument call is deprecated.
		mBubbleText = (TextView) findViewById(R.id.tvBubbleText);
		if (mBubbleText != null) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
		       mBubbleText.setText(Html.fromHtml(context.getString(R.string.stoloto_text), Html.FROM_HTML_MODE_LEGACY));
		} else {
		       mBubbleText.setText(Html.fromHtml(context.getString(R.string.stoloto_text)));
		}

		mBubbleText.setOnClickListener(new View.OnClickListener() {
		@Override
		    public void onClick(View v) {
		        goToStolotoURL();
		    }
		 });
		
		  }
		
		// Sizing needs real widths and heights, which do not exist yet during construction.
		startSetupTextViews();
	}
	
	/**
	 * Returns the update-time view's top edge in screen pixels, minus the status bar height. If
	 * the platform has no status_bar_height dimension, nothing is subtracted.
	 */
	public int getPositionYForScreen() {
		int[] location = new int[2];
		mTextUpdateTime.getLocationOnScreen(location);
		
        int result = 0;
        // Looks up the platform's own status bar height resource by name. A result of 0 means it
        // was not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        
        return location[1] - result;
	}
	
	public int getTextUpdateHeight() {
		return mTextUpdateTime.getHeight();
	}
	
	/**
	 * Registers a one-shot layout listener that calls setupTextViews after the info block first
	 * gets a height greater than zero.
	 */
	public void startSetupTextViews() {
		// Wait until the layout has a height 
		mLLWeatherinfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Layout passes where the height is still 0 are ignored, and the listener stays
				// registered until a real height arrives.
				if (mLLWeatherinfo.getHeight() > 0) {
					setupTextViews();
		            
		            // Removes the listener so sizing runs only once. The platform renamed the
		            // removal method in Jelly Bean, hence the version check.
		            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { 
		                        mLLWeatherinfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            } else {
		                        mLLWeatherinfo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            }
				}
			}
		});
	}

	public void setListener(OnWeatherViewClickListener clickListener) {
		mClickListener = clickListener;
	}
	
	public void setLogoView(View logo) {
		mLogoView = logo;
	}
	
	/**
	 * Keeps mItemWidth in step with the parent's current width on every measure pass.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View parent = ((View)getParent());
        if (parent != null) {
        	mItemWidth = parent.getWidth()/mVisibleItems;
        }
    }
	
	public int getViewMode() {
		return mCurrentViewMode;
	}
	
	/**
	 * Switches between hours and days mode. Passing -1 toggles the current mode, and asking for
	 * the current mode does nothing. The list rebuild is posted to run 10 ms later, not done
	 * inside this call.
	 */
	public void setViewMode(int viewMode) {
		
		// -1 is the toggle request. For example, in days mode it becomes hours mode.
		if(viewMode == -1)
		{
			if(mCurrentViewMode == VIEW_MODE_DAYS)
			  viewMode = VIEW_MODE_HOURS;
			else
			  viewMode = VIEW_MODE_DAYS;
		}
		
		// The mode is stored before the posted switch runs, so getViewMode already reports the new
		// mode.
		if(mCurrentViewMode == viewMode) 
			return;
		
		mCurrentViewMode = viewMode;
		
		postDelayed(new Runnable() {

			@Override
			public void run() {
				handleViewModeSwitch();				
			}
		}, 10);
	}
		
	/**
	 * Rebuilds the hours and days lists from one location's weather and shows the list for
	 * viewMode. A null weather, or one without a forecast, leaves a single empty item and a "no
	 * data" state. The gallery is always reset to position 0 at the end.
	 */
	public void setForecastData(Context context, int id, LocationWeatherInfo weather, boolean isActual, int viewMode) {
		mForecastData.clear();
		mForecastHoursData.clear();
		mForecastDaysData.clear();
		mSunInfoData.clear();
		// Resets the update time to the epoch, so no value from a previous location survives when
		// weather is null.
		mUpdateTime.setTimeInMillis(0);

		// Offset, update time and local date are only replaced when weather is present.
		if(weather != null) {
			mTimeZoneOffset = weather.getTimeZoneOffset();
			mAdapter.setTimeZoneOffset(mTimeZoneOffset);
			mUpdateTime.setTime(weather.getUpdateTime().getTime());
			mLocalDate = weather.getLocationTime();			
		}
		mCurrentViewMode = viewMode;
		
		// Copies the sun entries; setWeatherDataStrings and image selection later match them to
		// items by day of year.
		if (weather != null && weather.getSunInfoData() != null) {
			mSunInfoData.addAll(weather.getSunInfoData());
		}

		if (weather != null && weather.getForecast() != null) {
			
			ArrayList<WeatherInfo> list = weather.getForecast();
			
			// Index of the current period in the forecast list. -2 is the special case handled
			// below, and other negative values are treated as 0.
			int actual = weather.getActualWeatherIndex();
			Date locationDate = weather.getLocationTime();
			WeatherInfo actualWeather = weather.getActualWeather();
			
			// -2 marks a separate actual weather item
			if(actual == -2){
				// The time of day is recomputed from the item's own time, because this item does
				// not come from the periodic forecast list.
				actualWeather.setTimeOfDay(getTimeOfDay(actualWeather.getTime()));
				WeatherDisplayInfo actualInfo = new WeatherDisplayInfo(actualWeather);
				actualInfo.setActual(true);
				mForecastHoursData.add(actualInfo);
			}

            // From here on, -2 and any other negative index start both loops at the first forecast
            // item.
            actual = (actual > 0) ? actual : 0; 
			
			// Adds consecutive periods from the current one onward. It stops early before the
			// first pair where a night period (0) is followed by a day period (2), so the hours
			// list covers the time up to that point.
			for(int i = actual;i<list.size(); i++) {
				WeatherInfo curInfo = list.get(i);

				// The last item has no successor to pair with. It is added only if it is not
				// earlier than the location's current time, and then the loop ends.
				if(i == list.size() - 1 ) {
					if(actual == 0) {
						if(actual == 0 && curInfo.getTime().getTime() >= locationDate.getTime())
							mForecastHoursData.add(new WeatherDisplayInfo(curInfo));
					} else {
						if(curInfo.getTime().getTime() >= locationDate.getTime())
						    mForecastHoursData.add(new WeatherDisplayInfo(curInfo));
					}
					
					break;
				}
				
				WeatherInfo nextInfo = list.get(i+1);
					
				// For example, with times of day 1, 2, 3, 0, 2, the loop adds the items of type 1,
				// 2 and 3, then stops at the 0, whose next item is 2.
				if(curInfo.getTimeOfDay() == 0 && nextInfo.getTimeOfDay() == 2) {
				break;
				}
					
				mForecastHoursData.add(new WeatherDisplayInfo(curInfo));
			}
								
			//new days view
			Calendar tempDay = Calendar.getInstance(TimeZone.getTimeZone("GMT")); 
			// These calendars use GMT, so the day of year is taken from the item times in the same
			// zone that the gallery labels use.
			Calendar tempNextDay = Calendar.getInstance(TimeZone.getTimeZone("GMT")); 
			Calendar tempDayNightCheck = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			
			// Walks the forecast one day group at a time. Each group becomes one combined item
			// that pairs a chosen daytime item with the group's first item. Then i jumps to the
			// group's last index, and the for-step moves it to the next day.
			for(int i = actual;i<list.size();i++) 
			{
				WeatherInfo day = list.get(i);
				tempDay.setTimeInMillis(day.getTime().getTime());
				int currentDay = tempDay.get(Calendar.DAY_OF_YEAR);
				   
				WeatherInfo dayTime = null;
				   
				// The last forecast item is never turned into a day entry of its own.
				if(i >= list.size()-1) 
				 break;
				   
				   // find the day time item of the same day
				for(int j=i+1; j<list.size();j++) 
				{
					// Scans forward within the same day. It prefers the first item marked day (2);
					// otherwise the last same-day item is kept.
					WeatherInfo night = list.get(j);
					tempDayNightCheck.setTimeInMillis(night.getTime().getTime());
					int currentNight = tempDayNightCheck.get(Calendar.DAY_OF_YEAR);
					   
					// The next day has been reached. Unless the exception below applies, dayTime
					// stays as the last same-day item seen, or null if there was none.
					if(currentNight != currentDay) {
						// j == actual + 1 holds only when i is actual, so the self-pairing applies
						// to the first item shown alone.
						if(j == actual + 1) {
						  dayTime = day;
						}
						  break;
					}
					   
					// The first daytime period of the same day is preferred over any later ones.
					if(night.getTimeOfDay() == 2) {
						dayTime = night;
						break;
					}
					
					// Remembers the latest same-day item as a fallback for when no daytime period
					// follows.
					dayTime = night;
				}    	
				   
				// A day whose only item is its first one, and which is not the shown first day,
				// gets no entry.
				if(dayTime != null){
				   mForecastDaysData.add(new WeatherDisplayInfo(dayTime, day));
				}
					
				// Finds the index of the group's last item: j runs until it hits another day and
				// then steps back by one. If it reaches the end of the list, j equals the list
				// size.
				int j = i;
				for(; j<list.size();j++) 
				{
					WeatherInfo next = list.get(j);
					tempNextDay.setTimeInMillis(next.getTime().getTime());

					if(tempNextDay.get(Calendar.DAY_OF_YEAR) != currentDay)   {
						j--;
						break;
					}   
				}

				// For example, with items 0 to 2 on day 100 and items 3 to 5 on day 101, j stops
				// at 3, steps back to 2, and the for-step then starts the next pass at 3.
				i = j;
			}
			//new days view				
			
			mForecastHoursData.add(new WeatherDisplayInfo());
			// Both lists end with an empty item, which the adapter renders as the logo or banner
			// cell. A size of 1 therefore means there are no real forecast items.
			mForecastDaysData.add(new WeatherDisplayInfo());
				
			// Only the list for the current mode is copied into the displayed list; the other is
			// kept for later switches.
			if(mCurrentViewMode == VIEW_MODE_DAYS)
			{
			   mForecastData.addAll(mForecastDaysData);
			   // With only the trailing empty item, the info block is hidden and the detail texts
			   // are cleared.
			   if(mForecastDaysData.size() <= 1)
				   showNoData();
			   else
			   {
				   if(mLLWeatherinfo != null) {
				      mLLWeatherinfo.setVisibility(View.VISIBLE);
				   }
			   }
			}
			else
			{
			   mForecastData.addAll(mForecastHoursData);
				if(mForecastHoursData.size() <= 1)
					showNoData();
				else
				{
				    if(mLLWeatherinfo != null) {
			            mLLWeatherinfo.setVisibility(View.VISIBLE);
				    }
				}						
			}

			// The elapsed time is computed now, so the text says how long ago the data was
			// updated.
			mTextUpdateTime.setText(getUpdateTimeString());
            
			// The first item becomes the selection. Position 0 is also where the gallery is reset
			// at the end.
			mSelectedWeatherItem = mForecastData.get(0);
			
			if(mSelectedWeatherItem != null) {
				if(mTextTemperature != null) {
					// Uses the gallery's current position only for the date label, which says
					// "now" for position 0. An invalid position counts as 0.
					int selectedItem = mForecastGallery.getSelectedItemPosition();
					setWeatherDataStrings(selectedItem == Gallery.INVALID_POSITION ? 0: selectedItem, true);
				}
			}
					
		}else{
			// Views are only updated when the layout contains a temperature view.
			if(mTextTemperature != null) {
				showNoData();
				mTextUpdateTime.setText(getContext().getResources().getString(R.string.common_nodata));
				setWeatherImage(null, null, mSelectedWeatherImage, true);
				// The single empty item gives the adapter one logo cell; getView then stretches it
				// to full width.
				mForecastData.add(new WeatherDisplayInfo());
			}
		}
		
		// Because the adapter shares mForecastData, this notification is all that is needed to
		// redraw the gallery.
		mAdapter.notifyDataSetChanged();
		mForecastGallery.setSelection(0);
			
	}
	
	/**
	 * Puts the detail panel into its empty state: info block hidden, texts cleared, placeholder
	 * picture shown, promo picture and bubble removed.
	 */
	private void showNoData() {
	   
	   if(mLLWeatherinfo != null) {
		 mLLWeatherinfo.setVisibility(View.GONE);
	   }
	   mTextDate.setText("");
	   mTextTemperature.setText("");
	   mTextHumidity.setText("");
	   mTextPressure.setText("");
	   mTextWind.setText("");
	   mTextWeatherDesc.setText("");
	   
	   // A bitmap of its own, not the resources' shared one, since recycleImages recycles it.
	   mSelectedWeatherImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_na));
	   // Clears the promo picture even when no promo is active, as long as the view exists.
	   if (mKinderImage != null) {
		  mKinderImage.setImageBitmap(null);
	   }
	   
	   if(mBubbleText != null) {
	     mBubbleText.setVisibility(View.GONE);
	   }
	   
	}
	
	/**
	 * While disabled, the gallery ignores user input; data updates still go through.
	 */
	public void setGalleryEnabled(boolean isEnabled) {
	 mForecastGallery.setEnabled(isEnabled);	
	}		
	
	/**
	 * The argument is only used when mVisibleItems is still 0. After that, the width is recomputed
	 * from the current gallery width, and the scroll animation lasts 100 ms per visible cell. For
	 * example, 4 cells give 400 ms.
	 */
	public void setWeatherGalleryVisibleItems(int visibleItems) {
		if(mVisibleItems == 0) {
			mVisibleItems = visibleItems;
		}
		mItemWidth = mForecastGallery.getWidth()/mVisibleItems;
		mForecastGallery.setAnimationDuration(mVisibleItems*100);
		mAdapter.notifyDataSetChanged();
	}
		
	@Override
	public void onItemClick(WeatherAdapterView<?> parent, View view,int position, long id) {	
		// Only the trailing logo or banner cell reacts to a tap. Nothing happens without a
		// registered listener, even when the ad opens a link.
		if(position == mAdapter.getCount() - 1) {
			if(mClickListener != null)  {
				if (isEnabledAutoruAd())
				   goToAutoruURL();
				 else
				   mClickListener.onLogoClick();
			}
		}
	}

    /**
     * Opens the promo link from resources in an external viewer. The context must be able to start
     * an activity.
     */
    private void goToKinderURL() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.kinder_url)));
        getContext().startActivity(browserIntent);
    }

	/**
	 * Opens the ad link and records an ad-click analytics event.
	 */
	private void goToAutoruURL() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.autoru_url)));
        getContext().startActivity(browserIntent);
        
        GMGoogleAnalytics.getInstance().sendGAUserAction(
        		getContext().getString(R.string.Category_Ads), 
        		getContext().getString(R.string.Action_Autoru),
        		getContext().getString(R.string.Label_AdClicks));
	}

    private void goToVentaURL() {
       Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.venta_url)));
        getContext().startActivity(browserIntent);
        
        GMGoogleAnalytics.getInstance().sendGAUserAction(
        		getContext().getString(R.string.Category_Ads), 
        		getContext().getString(R.string.Action_Venta),
        		getContext().getString(R.string.Label_AdClicks));
	}

    /**
     * The [RANDOM] token in the link from resources is replaced with a fresh random long on each
     * call, so no two opened links share the same value. An ad-click event is recorded afterward.
     */
    private void goToStolotoURL() {
    	 long random = new Random().nextLong();
    	 String url = getResources().getString(R.string.stoloto_url).replace("[RANDOM]", String.valueOf(random));
    	 GMLog.send_d(LOG_TAG, url);
    	 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
         getContext().startActivity(browserIntent);
         
         GMGoogleAnalytics.getInstance().sendGAUserAction(
        		 getContext().getString(R.string.Category_Ads), 
        		 getContext().getString(R.string.Action_Stoloto),
        		 getContext().getString(R.string.Label_AdClicks));
    }	
		
	/**
	 * The logo opens the first enabled promo's link, or else calls the host's onLogoClick. Any
	 * other registered view asks the host to toggle the sun panel. Both paths need a listener.
	 */
	@Override
	public void onClick(View view) {
	
		// The argument is true when the sun panel is currently hidden, so the host is asked for
		// the opposite of what is shown now.
		if(view.getId() != R.id.image_logo)
		   if(mClickListener != null)  
		     mClickListener.onViewModeSunInfoSwitch(mLLSunInfo.getVisibility() != View.VISIBLE);

		if(view.getId() == R.id.image_logo)
		   if(mClickListener != null)   {
			  if (isEnableKinderPromo(getContext()))
                  goToKinderURL();
                 else
			   if (isEnabledVentaPromo(getContext()))
			      goToVentaURL();
			   else 
				   if (isEnabledStolotoAd(getContext()))
				      goToStolotoURL();				      
				   else
			         mClickListener.onLogoClick();
		   }
	}
	
	/**
	 * Shows exactly one of the two panels: either the sun panel or the main info panel.
	 */
	public void hideShowSunInfo(boolean isShow) {
		if(isShow) {
		    mLLSunInfo.setVisibility(View.VISIBLE);
		    mLLMainInfo.setVisibility(View.GONE);
		} else {
			mLLSunInfo.setVisibility(View.GONE);
			mLLMainInfo.setVisibility(View.VISIBLE);
    	}
	}
	
	/**
	 * Selects the item whose time is closest to the given instant, skipping the trailing empty
	 * item. When no item is close enough, the selection is left unchanged.
	 */
	public void selectForecastListItem(long time) {
		
		int curPosition = 0;
		// 96 * 3 * 1000 * 1000 = 288,000,000 ms, which is 80 hours. Items further away than this
		// cannot be chosen.
		long minDiff = 96 * 3 * 1000 * 1000;
		
		for(int i =0;i<mForecastData.size() - 1; i++) {
			// Combined day items are compared by their second info, single items by their only
			// info. The zone offset is subtracted so both sides are absolute instants.
			long diff = mForecastData.get(i).isCombined() ?
					    Math.abs(time - (mForecastData.get(i).getmWeatherInfo2().getTime().getTime() - mTimeZoneOffset )) :
						Math.abs(time - (mForecastData.get(i).getmWeatherInfo().getTime().getTime() - mTimeZoneOffset));
			
			// With <=, a tie goes to the later item.
			if(diff <= minDiff) {
				curPosition = i;
				minDiff = diff;
			}
		}
		
		// curPosition stays 0 when no item is within range. This guard therefore fires only when
		// the list holds nothing but the trailing item.
		if(mForecastData.size() - 1 <= curPosition) {
			GMLog.send_d("View", "Gallery Sync: Can not find requested position!!!");
			return;
		}
		
		mSelectedWeatherItem = mForecastData.get(curPosition);
		
		if(mTextTemperature != null) {
			setWeatherDataStrings(curPosition, true);
		}
		
		// Sets the selection without animation, so no fling callback refreshes the panel. That is
		// why the panel is updated directly above.
		mForecastGallery.setSelection(curPosition, false);
	}

		
	/**
	 * Only records the selection. The detail panel is refreshed when the fling settles, in
	 * onFlingFinished.
	 */
	@Override
	public void onItemSelected(WeatherAdapterView<?> parent, View view,
			int position, long id) {
		GMLog.send_d("View", "On Item Selected "+position);
		mSelectedWeatherItem = mForecastData.get(position);
		mSelectedWeatherItemPos = position;
	}
	
	@Override
	public void onFling(int direction) {
	}
	
	/**
	 * Runs after the gallery settles. Reaching the last real item, or a list with only the banner,
	 * counts as a banner view and is reported to analytics. Then the detail panel is refreshed and
	 * the host is told the selection changed.
	 */
	@Override
	public void onFlingFinished() {	
		GMLog.send_d("View", "On Weather Gallery fling finished");
		if(mTextTemperature != null) {
			// getCount() - 2 is the last real item, the one just before the banner cell. A count
			// of 1 means only the banner exists.
			if(mSelectedWeatherItemPos == mForecastGallery.getCount()-2 || mForecastGallery.getCount()==1) {
				
				if (isEnabledAutoruAd()) {
					GMGoogleAnalytics.getInstance().sendGAUserAction(
							getResources().getString(R.string.Category_Ads), 
							getResources().getString(R.string.Action_Autoru),
							getResources().getString(R.string.Label_AdViews));
					
					String URL = getResources().getString(R.string.autoru_views_counter_url);
					GMLog.send_d(LOG_TAG, URL);
					
					CommonUtils.HttpGetRequest req = new CommonUtils.HttpGetRequest();
					// The request runs in the background, holding up neither the UI thread nor
					// the app's own tasks. Failures are only printed.
					req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
				}
				
				// The banner-view event carries the orientation as its label, and "UNKNOWN" for
				// any other configuration value.
				switch(getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					GMGoogleAnalytics.getInstance().sendGAUserAction(
							getResources().getString(R.string.Category_DetailedView), 
							getResources().getString(R.string.Action_BannerViewed),
							getResources().getString(R.string.Label_BannerPortrait));				   
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					GMGoogleAnalytics.getInstance().sendGAUserAction(
							getResources().getString(R.string.Category_DetailedView), 
							getResources().getString(R.string.Action_BannerViewed),
							getResources().getString(R.string.Label_BannerLandscape));
					break;
				default:
					GMGoogleAnalytics.getInstance().sendGAUserAction(
					        getResources().getString(R.string.Category_DetailedView), 
							getResources().getString(R.string.Action_BannerViewed),
							"UNKNOWN");
					break;
				}
			}
			// Refreshes the panel for the position recorded by onItemSelected.
			setWeatherDataStrings(mSelectedWeatherItemPos, true);			
			// The selection has settled: the host lines the other screens up with it.
			if (mClickListener != null) {
				mClickListener.onWeatherViewClick(this, true);
			}
		}
	}

	@Override
	public void onNothingSelected(WeatherAdapterView<?> arg0) {}
	
	/**
	 * Returns the picture key of the gallery's selected item. It is "X" when nothing is selected,
	 * and otherwise is computed from the item's weather and the sun data when the item has no key
	 * yet.
	 */
	public String getCurrentWeatherImageKey() {
	
		WeatherDisplayInfo item = (WeatherDisplayInfo) mForecastGallery.getSelectedItem();
		
		String weatherKey = item != null ? item.getWeatherImageKey() : "X";
		if(weatherKey == null) {
			// Unlike setWeatherCachedImage, this does not store the computed key on the item.
			weatherKey = WeatherImageBuilder.getImageCodeFromWeather(item.getmWeatherInfo(), mSunInfoData);
		}
		
		return weatherKey;
	}
	
	/**
	 * Shows the fixed promo picture, makes it open the promo link, and shows the promo bubble. It
	 * does nothing in layouts without a promo picture.
	 */
	private void setStolotoInfo() {
		if (mKinderImage == null)
			return;

        mKinderImage.setImageResource(R.drawable.stoloto_main2);
        
        if (mKinderImage != null) {
            mKinderImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  goToStolotoURL();		
                }
            });
        }
        
		mBubbleText.setText(R.string.stoloto_text);
		mBubbleText.setVisibility(View.VISIBLE);		
		
	}

	/**
	 * Same pattern as the other fixed promo: the picture, its link, and the bubble text.
	 */
	private void setVentaInfo() {
		if (mKinderImage == null)
			return;

		mKinderImage.setImageResource(R.drawable.venta_main);
        
        if (mKinderImage != null) {
            mKinderImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  goToVentaURL();		
                }
            });
        }
		mBubbleText.setText(R.string.venta_text);
		mBubbleText.setVisibility(View.VISIBLE);		
		
	}
	
	/**
	 * Chooses a promo picture and bubble text from the weather picture key of the shown item.
	 * Characters 2 and 1 of the key are checked in a fixed order. It then reports the shown key to
	 * the host and logs a view event.
	 */
	private void setKinderInfo(WeatherDisplayInfo w, ArrayList<SunInfo> sunInfo) {
		if (mKinderImage == null)
			return;
		
		String weatherKey;
		weatherKey = w != null ? w.getWeatherImageKey() : "X";
		if(weatherKey == null) {
			weatherKey = WeatherImageBuilder.getImageCodeFromWeather(w.getmWeatherInfo(), sunInfo);
		}
		
		// A key of one character or less, including the "X" used for no item, hides the promo
		// picture and bubble without notifying the host.
		if (TextUtils.isEmpty(weatherKey) || weatherKey.length() <= 1 ) {
			mKinderImage.setImageBitmap(null);
			mBubbleText.setVisibility(View.GONE);
			
		} else {
			GMLog.send_i("Kinder key", weatherKey); 
			
			// Character 2 is tested before character 1, so a match in the first two groups wins
			// over any cloud-cover letter.
			if (weatherKey.charAt(2) == 'D' || weatherKey.charAt(2) == 'F'  || 		
				weatherKey.charAt(2) == 'W' || weatherKey.charAt(2) == 'R'			
				) {

				mKinderImage.setImageResource(R.drawable.kinderino_rain_cloudy);
    			mBubbleText.setText(R.string.kinder_rain);
    			mBubbleText.setVisibility(View.VISIBLE);				
			} else 
				if (weatherKey.charAt(2) == 'Z'  || weatherKey.charAt(2) == 'O'  ||				
				    weatherKey.charAt(2) == 'A'  ||	weatherKey.charAt(2) == 'S'
					) {
				    mKinderImage.setImageResource(R.drawable.kinderino_snow);
					mBubbleText.setText(R.string.kinder_snow);
					mBubbleText.setVisibility(View.VISIBLE);						
			} else 
			   if (weatherKey.charAt(1) == 'C') {
				   mKinderImage.setImageResource(R.drawable.kinderino_rain_cloudy);
				   mBubbleText.setText(R.string.kinder_mainly_cloudy);
				   mBubbleText.setVisibility(View.VISIBLE);						
			   } else 
			     if (weatherKey.charAt(1) == 'H') {
					  mKinderImage.setImageResource(R.drawable.kinderino_cloudy);
					  mBubbleText.setText(R.string.kinder_clound);
					  mBubbleText.setVisibility(View.VISIBLE);						
				  } else
					 if (weatherKey.charAt(1) == 'S') {
						 mKinderImage.setImageResource(R.drawable.kinderino_few_cloudy);
						 mBubbleText.setText(R.string.kinder_few_cloudy);
						 mBubbleText.setVisibility(View.VISIBLE);						
					 } else
					     if (weatherKey.charAt(1) == 'N') {
					    	 mKinderImage.setImageResource(R.drawable.kinderino);
					    	 mBubbleText.setText(R.string.kinder_clear);
					    	 mBubbleText.setVisibility(View.VISIBLE);						
					     }					    	  
				         else {
					        mKinderImage.setImageBitmap(null);
					        mBubbleText.setVisibility(View.GONE);						
				           }

		    if(mClickListener != null) {
		    	  // Positions in days mode are shifted by 100 so the host can tell the two modes
		    	  // apart. For example, days position 3 is reported as 103.
		    	  mClickListener.onShowKinder(this, 
		    	  mForecastGallery.getSelectedItemPosition() + ((mCurrentViewMode != VIEW_MODE_HOURS) ? 100 : 0), 
		    	  weatherKey);
		    	    
		    	  GMGoogleAnalytics.getInstance().sendGAUserAction(
		    	  getContext().getString(R.string.Category_Ads), 
		    	  getContext().getString(R.string.Action_Kinder),
		    	  getContext().getString(R.string.Label_KinderView));	  
		      }
		      
		
        }
	}
	
	/**
	 * Fills the detail panel from mSelectedWeatherItem. position is only used for the date label.
	 * A missing item or item info shows the empty state instead.
	 */
	private void setWeatherDataStrings(int position, boolean showNowOrToday) {
		if(mSelectedWeatherItem == null) {
			showNoData();
			return;
		}
		
		if(mSelectedWeatherItem.getmWeatherInfo() == null) {
			showNoData();
			return;
		}
		
		if(mLLWeatherinfo != null) {
			mLLWeatherinfo.setVisibility(View.VISIBLE);
    	}
				
		// force is true, so the picture is drawn even before the view has a width; this also
		// refreshes the promo panel.
		setWeatherImage(mSelectedWeatherItem, mSunInfoData, mSelectedWeatherImage, true);
				
		// Combined day items get a weekday and date label; single items get a time-of-day label.
		CharSequence dateString = mSelectedWeatherItem.isCombined() ? 
		getItemDateString(mSelectedWeatherItem.getmWeatherInfo().getTime(), position, mSelectedWeatherItem.getmWeatherInfo().getTimeOfDay(), false, mLocalDate) :
		getItemDateString(mSelectedWeatherItem.getmWeatherInfo().getTime(), position, mSelectedWeatherItem.getmWeatherInfo().getTimeOfDay(), true, mLocalDate);
				
		String temp = CommonUtils.tempToStr(CommonUtils.convertTemperature(mSelectedWeatherItem.getmWeatherInfo().getTemperature()));
				
		CharSequence tempString = "";
		// A combined item uses the smaller double size and shows min...max. When either bound is
		// the -9999 marker, it falls back to the single temperature value.
		if(mSelectedWeatherItem.isCombined()) {
			mTextTemperature.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempSizeDouble);
			int tempMin = mSelectedWeatherItem.getmWeatherInfo().getTemperatureMin();
			int tempMax = mSelectedWeatherItem.getmWeatherInfo().getTemperatureMax();
			if(tempMin != -9999 && tempMax != -9999) {
				tempString = prepareColoredString(
					     CommonUtils.convertTemperature(tempMin), 
					     CommonUtils.convertTemperature(tempMax),
						 PreferencesManager.getTemperatureUnitsString(getContext()));
		    } else {
				tempString = prepareColoredString(
						     temp, 
					         PreferencesManager.getTemperatureUnitsString(getContext())
					         );	
			}
	    } else {
		  mTextTemperature.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempSizeSingle);
		  tempString = prepareColoredString(
			    	     temp, 
			    	     PreferencesManager.getTemperatureUnitsString(getContext())
			    );
		}

		// Pressure and speed are converted to the user's units first and then rounded to whole
		// numbers.
		long pressure = Math.round(CommonUtils.convertPressure(mSelectedWeatherItem.getmWeatherInfo().getPressure()));
				
		long speed = Math.round(CommonUtils.convertSpeed(mSelectedWeatherItem.getmWeatherInfo().getWindSpeed()));
				
		int windDirectionNumber = mSelectedWeatherItem.getmWeatherInfo().getWindDirection();
		// Wind direction is 1-based into the wind_direction string array. 0 means no direction and
		// yields empty text.
		String windDirection = windDirectionNumber == 0 ? "" : getResources().getStringArray(R.array.wind_direction)[windDirectionNumber-1];
				
		String windDirectionArrow = CommonUtils.getWindDirectionArrow(windDirectionNumber);
				
		String weatherText = getTrimmedDescString(mSelectedWeatherItem.getmWeatherInfo().getFullDesc(), 60);
				    
		CharSequence windString = prepareColoredString(String.valueOf(speed) + " ", 
											PreferencesManager.getSpeedUnitsString(getContext()) 
											+ ", " 
											+ windDirection 
											+ " " 
											+ windDirectionArrow);
				
		// A zero raw speed replaces the whole wind text with the calm string.
		if(mSelectedWeatherItem.getmWeatherInfo().getWindSpeed() == 0)
			windString = getResources().getString(R.string.common_calm);
		
		mTextDate.setText(dateString);
		mTextTemperature.setText(tempString);
		mTextHumidity.setText(prepareColoredString(String.valueOf(mSelectedWeatherItem.getmWeatherInfo().getHumidity()) + " %", " " + getResources().getString(R.string.common_humidity)));
		mTextPressure.setText(prepareColoredString(String.valueOf(pressure), " " + PreferencesManager.getPressureUnitsString(getContext())));
		mTextWind.setText(windString);
		mTextWeatherDesc.setText(weatherText);
				
		// Sun info is matched to the item by day of year, using the device's default time zone.
		// The first sun entry with the same day wins.
		Calendar curWeather = Calendar.getInstance();
		Calendar curSunInfo = Calendar.getInstance();
		SunInfo nawSun = null;
			   			
		curWeather.setTime(mSelectedWeatherItem.getmWeatherInfo().getTime());
					
		for(SunInfo item : mSunInfoData) {
			curSunInfo.setTime(item.getTime());
			if(curWeather.get(Calendar.DAY_OF_YEAR) == curSunInfo.get(Calendar.DAY_OF_YEAR)) {
				nawSun = item;
				break;
			}
		}
				
		if(nawSun != null) {
			// 1440 minutes is 24 hours. A day length of 0 or 1440 shows only a polar night or
			// polar day label in the sunset field, and the other two rows are left empty.
			if (nawSun.getDayDurationMinutes() == 0 || nawSun.getDayDurationMinutes() == 1440)	{
				mTextSunriseTime.setText("");
				mTextDurationday.setText("");
				if (nawSun.getDayDurationMinutes() == 0) {
				    mTextSunsetTime.setText(getResources().getString(R.string.common_polar_night));
				} else if (nawSun.getDayDurationMinutes() == 1440) {
				    mTextSunsetTime.setText(getResources().getString(R.string.common_polar_day));	
				}  else {
				 mTextSunsetTime.setText("");
				}
			}
			else	{
				mTextSunriseTime.setText(prepareColoredString(
									getResources().getString(R.string.common_sunrise), 
									" " + nawSun.getFormattedRise()));
				
				mTextSunsetTime.setText(prepareColoredString(
									getResources().getString(R.string.common_sunset), 
									" " + nawSun.getFormattedSet()));
				
				
				mTextDurationday.setText(prepareColoredString(
									getResources().getString(R.string.common_sun_duration), 
									" " + nawSun.getFormattedDuration(getResources().getString(R.string.common_hour_short), getResources().getString(R.string.common_minute_short))));
			}
		}
		else {
			// With no sun entry for this day, all three sun rows are cleared.
			mTextSunriseTime.setText("");
				
			mTextSunsetTime.setText("");
				
			mTextDurationday.setText("");
		}	
		
	}
	
	/**
	 * Builds bold HTML with each temperature in its own temperature color. With a second value,
	 * the result is "t1...t2". Both values are converted to the user's units before formatting.
	 */
	private CharSequence prepareColoredStringTemp(Integer temp1, Integer temp2) {
		//Build string
		Spannable spanResult = null;
		StringBuilder localStrBuilder = new StringBuilder();
        // The mask keeps only the RGB bits, so the alpha byte does not end up in the hex color.
        int color = CommonUtils.getColorForTemp(getContext(), temp1) & 0xFFFFFF; 
		String htmlColor = "#" + Integer.toHexString(color);
		localStrBuilder.append("<b><font color='" + htmlColor +"'>"); 
        localStrBuilder.append(CommonUtils.tempToStr(CommonUtils.convertTemperature(temp1)));
		localStrBuilder.append("</font>");
		
		if (temp2 != null) {
            color = CommonUtils.getColorForTemp(getContext(), temp2) & 0xFFFFFF; 
	        htmlColor = "#" + Integer.toHexString(color);
			localStrBuilder.append("<font color='" + htmlColor +"'>"); 
			localStrBuilder.append("...");
			localStrBuilder.append(CommonUtils.tempToStr(CommonUtils.convertTemperature(temp2)));
			localStrBuilder.append("</font></b>");
		}	
		
		spanResult = (Spannable) Html.fromHtml(localStrBuilder.toString());
		
		return spanResult;
	}
		
	/**
	 * Formats two already converted temperatures as "a...b", followed by the units in grey after a
	 * thin space.
	 */
	private CharSequence prepareColoredString(int val1, int val2, String units) {
		Spannable spanResult = null;
			
		StringBuilder localStrBuilder = new StringBuilder();
		//Build string
	    localStrBuilder.append(CommonUtils.tempToStr(val1));
		localStrBuilder.append("...");
		localStrBuilder.append(CommonUtils.tempToStr(val2));
		localStrBuilder.append("<font color='#728291'>&thinsp;"); //Is used a thin space 
		localStrBuilder.append(units);
		localStrBuilder.append("</font>");

		spanResult = (Spannable) Html.fromHtml(localStrBuilder.toString());
			
		return spanResult;
	}
		
	/**
	 * Value followed by grey units after a thin space. Used for temperature, pressure, humidity
	 * and wind text.
	 */
	private CharSequence prepareColoredString(String val, String units) {
		Spannable spanResult = null;
			
		StringBuilder localStrBuilder = new StringBuilder();
		//Build string
	    localStrBuilder.append(val);
		localStrBuilder.append("<font color='#728291'>&thinsp;"); //Is used a thin space
		localStrBuilder.append(units);
		localStrBuilder.append("</font>");

		spanResult = (Spannable) Html.fromHtml(localStrBuilder.toString());
			
		return spanResult;
	}
		
		
	/**
	 * Builds the HTML date label for the detail panel. Single items get "now", "today" or
	 * "tomorrow" plus the time of day and weekday. Combined items get "today" or "tomorrow", the
	 * weekday, the day of month and the month. Out-of-range positions yield an empty label.
	 */
	private CharSequence getItemDateString(Date dateIn, int itemPos, int timeofday, boolean needTimeOfDay, Date local) {
		
		StringBuilder localStrBuilder = new StringBuilder();
					
		// The position is checked against the adapter count, which includes the trailing logo
		// cell.
		if(itemPos < 0 || itemPos >= mAdapter.getCount()) 
			return "";
			
		// Both dates are read in GMT, so comparing days of year matches the gallery's own labels.
		Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		localCalendar.setTime(local);
		Calendar curCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		curCalendar.setTime(dateIn);
			
		if(needTimeOfDay) {
			boolean todayIsFound = false;
					
			int localDay = localCalendar.get(Calendar.DAY_OF_YEAR);
			int curCalendarDay = curCalendar.get(Calendar.DAY_OF_YEAR);
					
			// Position 0 always reads as "now", whatever its date.
			if(itemPos == 0) {
				localStrBuilder.append("<font color='#728291'>");
				localStrBuilder.append(getResources().getString(R.string.main_now));
				localStrBuilder.append("</font> ");
				todayIsFound = true;
			} else if(localDay == curCalendarDay) {
				localStrBuilder.append("<font color='#728291'>");
				localStrBuilder.append(getResources().getString(R.string.main_today));
				localStrBuilder.append("</font> ");
				todayIsFound = true;
			} else if(localDay + 1 == curCalendarDay) {
				localStrBuilder.append("<font color='#728291'>");
				localStrBuilder.append(getResources().getString(R.string.main_tomorrow));
				localStrBuilder.append("</font> ");
				todayIsFound = true;
			}					
					
			localStrBuilder.append("<b>");
			if(itemPos == 0) {
				localStrBuilder.append(getTimeOfDayString(dateIn,timeofday).toLowerCase());
			} else {
				// After a "today" or "tomorrow" prefix, the accusative form is used in lower case.
				// Without a prefix, the plain capitalized form is used.
				localStrBuilder.append(todayIsFound ? getTimeOfDayStringAccus(dateIn,timeofday).toLowerCase() : getTimeOfDayString(dateIn,timeofday));
			}
			localStrBuilder.append(", </b>");
					
			localStrBuilder.append("<font color='#728291'>");
		    localStrBuilder.append(CommonUtils.getDayOfWeek(getContext(), dateIn,false).toLowerCase());
		    localStrBuilder.append("</font> ");
		} else {
				// A two-digit day-of-month formatter in GMT; the leading zero is stripped below.
				SimpleDateFormat d = new SimpleDateFormat("dd", PreferencesManager.getApplicationLocale());
				d.setTimeZone(TimeZone.getTimeZone("GMT"));
					
				boolean dayAccus = false;
				if (localCalendar.get(Calendar.DAY_OF_YEAR) == curCalendar.get(Calendar.DAY_OF_YEAR)) {
					localStrBuilder.append("<font color='#728291'>");
					localStrBuilder.append(getResources().getString(R.string.main_today));
					localStrBuilder.append("</font> ");
					dayAccus = true;
				} else if(localCalendar.get(Calendar.DAY_OF_YEAR) + 1 == curCalendar.get(Calendar.DAY_OF_YEAR)) {
					localStrBuilder.append("<font color='#728291'>");
					localStrBuilder.append(getResources().getString(R.string.main_tomorrow));
					localStrBuilder.append("</font> ");
					dayAccus = true;
				}
					
				localStrBuilder.append("<b>");
				localStrBuilder.append(dayAccus ? CommonUtils.getDayOfWeek(getContext(), dateIn, false).toLowerCase() : CommonUtils.getDayOfWeek(getContext(), dateIn, false));
				localStrBuilder.append(", ");
				localStrBuilder.append("</b> ");
				String day = d.format(dateIn);
				localStrBuilder.append("<font color='#728291'> ");
				// For example, "05" becomes "5", while "15" stays as it is.
				if (day.startsWith("0"))
					day = day.substring(1);
                localStrBuilder.append(day + " ");
				localStrBuilder.append(CommonUtils.getMonth(getContext(), dateIn));
				localStrBuilder.append("</font>");
		}
	
		return Html.fromHtml(localStrBuilder.toString());		
	}
	
	/**
	 * Classifies a time by its GMT minutes since midnight. Up to 360 is night (0), up to 600
	 * morning (1), up to 960 day (2), up to 1320 evening (3), and later is night again. For
	 * example, 14:30 gives 870 minutes, which is day (2).
	 */
	private int getTimeOfDay(Date dataIn) {
		Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		gmtCal.setTimeInMillis(dataIn.getTime());

        //minutes since midnight
        long timeMinutes = gmtCal.get(Calendar.HOUR_OF_DAY) * 60 + gmtCal.get(Calendar.MINUTE);
				
		int returnInt = 0;
		// The bounds are inclusive at the top: exactly 06:00 (360) is still night, and 10:00 (600)
		// is still morning.
		if(timeMinutes > 360) {
			if(timeMinutes <= 600) {
				returnInt = 1;
			} else if(timeMinutes <= 960) {
				returnInt = 2;
			} else if(timeMinutes <= 1320) {
				returnInt = 3;
			}
		}
		
		return returnInt; 
	}
	
	/**
	 * A stored time of day of -1 is derived from the date. Unknown codes fall back to the day
	 * string.
	 */
	private String getTimeOfDayString(Date dataIn, int timeOfDay) {
		if(timeOfDay == -1)
			timeOfDay = getTimeOfDay(dataIn);

		switch (timeOfDay) {
			case 0:
				return getResources().getString(R.string.common_night);
			case 1:
				return getResources().getString(R.string.common_morning);
			case 2:
				return getResources().getString(R.string.common_day);
			case 3:
				return getResources().getString(R.string.common_evening);
			default:
				return getResources().getString(R.string.common_day);
		}
	}
	
	/**
	 * Same mapping as getTimeOfDayString, but with the accusative string resources.
	 */
	private String getTimeOfDayStringAccus(Date dataIn, int timeOfDay) {
		if(timeOfDay == -1)
			timeOfDay = getTimeOfDay(dataIn);
		
		switch (timeOfDay) {
			case 0:
				return getResources().getString(R.string.common_night_accus);
			case 1:
				return getResources().getString(R.string.common_morning_accus);
			case 2:
				return getResources().getString(R.string.common_day_accus);
			case 3:
				return getResources().getString(R.string.common_evening_accus);
			default:
				return getResources().getString(R.string.common_day_accus);
		}
	}
	
	/**
	 * Sets a gallery cell picture, using the shared image cache when the key is already cached at
	 * this width. For combined items, the key's first letter is set to 'M' when the first sun
	 * entry has a zero-minute day; otherwise a leading 'M' becomes 'S'. A width of 0 draws
	 * nothing.
	 */
	private void setWeatherCachedImage(WeatherDisplayInfo weatherInfo, ArrayList<SunInfo> sunList, ImageView view, int width) {
		
		String imgKey = null;
		// Pictures are cached per width, so a 0 width could produce no usable image.
		if(width == 0)
			return;
		
		imgKey = weatherInfo.getWeatherImageKey();
		if(imgKey != null) {
		
			if (imgKey.length() > 0 && weatherInfo.isCombined()) {
				if (sunList != null && !sunList.isEmpty() && sunList.get(0).getDayDurationMinutes() == 0 ) {
					//Normal midnight sun or polar night
					imgKey = "M" + imgKey.substring(1);
				} else {
					if (imgKey.charAt(0) == 'M') {
					    imgKey = "S" + imgKey.substring(1);
					}
				}
			}
			
			// A cache hit returns early and skips the rebuild below.
			if (WeatherImageCacher.getInstance().isImageCached(imgKey, width)) {
				GMLog.send_d("View", "Using cached image " + imgKey);
				view.setImageBitmap(WeatherImageCacher.getInstance().getImageFromWeather(getContext(), imgKey, width));
				return;
			}
		} 
		
		// A key computed here is stored on the item, so later getView calls for the same item find
		// it directly.
		if(imgKey == null) {
			String weatherCode = WeatherImageBuilder.getImageCodeFromWeather(weatherInfo.getmWeatherInfo(), sunList);
			weatherInfo.setWeatherImageKey(weatherCode);
			imgKey = weatherCode;
		}
		
		try {
			// Repeats the first-letter rule for keys that were computed or not cached. Applying it
			// to an already adjusted key changes nothing.
			if (weatherInfo != null && imgKey.length() > 0 && weatherInfo.isCombined()) {
				if (sunList != null && !sunList.isEmpty() && sunList.get(0).getDayDurationMinutes() == 0 ){
					//Normal midnight sun or polar night
					imgKey = "M" + imgKey.substring(1);
				} else {
					if (imgKey.charAt(0) == 'M') {
					    imgKey = "S" + imgKey.substring(1);
					}
				}
			}
			
			view.setImageBitmap(WeatherImageCacher.getInstance().getImageFromWeather(getContext(), imgKey, width));
		} catch (OutOfMemoryError e) {
			// When memory runs out, the picture is simply not set and the cell keeps its previous
			// image.
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws the detail panel picture from the item's key, built directly by WeatherImageBuilder
	 * without the gallery cache. Afterward, each enabled promo's panel is refreshed. A null item
	 * draws the "X" picture.
	 */
	private void setWeatherImage(WeatherDisplayInfo weatherInfo, ArrayList<SunInfo> sunList, ImageView view, boolean force) {
		
		if(view == null) return; 
								
		int width = view.getWidth();
		
		// Without force, a view not yet laid out is skipped. With force, the builder gets a width
		// of 0.
		if(width == 0 && !force)
			return;
		
		String weatherKey = weatherInfo != null ? weatherInfo.getWeatherImageKey() : "X";
		if(weatherKey == null) {
			weatherKey = WeatherImageBuilder.getImageCodeFromWeather(weatherInfo.getmWeatherInfo(), sunList);
		}		
		
		// Here only the leading 'M' to 'S' swap is applied, with no check of the sun data.
		if (weatherInfo != null && weatherKey.length() > 0 && weatherInfo.isCombined()) {
			if (weatherKey.charAt(0) == 'M') {
				weatherKey = "S" + weatherKey.substring(1);
			}
		} 					
		
		
		try {
			view.setImageBitmap(WeatherImageBuilder.getImageFromCode(this.getContext(), weatherKey, width, false));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		// Each enabled promo is refreshed in turn, so with several enabled, the later one's text
		// and picture overwrite the earlier ones.
		if(isEnableKinderPromo(getContext())) {
		   setKinderInfo(weatherInfo, sunList);
		} 
		
		if(isEnabledVentaPromo(getContext())) {
		   setVentaInfo();
		}
		
		if(isEnabledStolotoAd(getContext())) {
		    setStolotoInfo();
		}
		
    }
	
	/**
	 * Formats the time since mUpdateTime as minutes, hours or days "ago". A negative difference
	 * means an update time in the future, which gets the long-ago string. 0 minutes gives the
	 * "now" string. For example, 125 minutes gives diffHours 2, so the text is "2 <hours word>
	 * ago".
	 */
	private String getUpdateTimeString( ) {
		
		long diffInMillis = Calendar.getInstance().getTimeInMillis()- mUpdateTime.getTime().getTime();
		long diffMinutes = diffInMillis/(60*1000);
		long diffHours = diffInMillis/(60*60*1000);
		long diffDays = diffInMillis/(24*60*60*1000);
			
		String updateString = "";
		// Each unit is chosen only when the smaller one overflows: 1 to 59 minutes, then up to 23
		// hours, then whole days.
		if(diffMinutes < 0L){
			updateString = getResources().getString(R.string.main_long_ago);
		} else if(diffMinutes == 0L) {
			updateString = getResources().getString(R.string.main_updated_now);
		} else if(diffMinutes <= 59L) {
			updateString =  String.valueOf(diffMinutes) + " ";
			updateString += CommonUtils.getMinutesString(getContext(), diffMinutes) + " ";
			updateString += getResources().getString(R.string.main_ago);
		} else if(diffHours <= 23L) {
			updateString =  String.valueOf(diffHours) + " ";
			updateString += CommonUtils.getHoursString(getContext(), diffHours) + " ";
			updateString += getResources().getString(R.string.main_ago);
		} else {
			updateString =  String.valueOf(diffDays) + " ";
			updateString += CommonUtils.getDaysString(getContext(), diffDays) + " ";
			updateString += getResources().getString(R.string.main_ago);
		}
			
		return updateString;
	}
	
	/**
	 * These replace the update-time line while a refresh runs, when it ends, or when the data is
	 * reported as current.
	 */
	public void showProgressInfo() {
		mTextUpdateTime.setText(getResources().getString(R.string.main_update_weather));
	}
	
	public void hideProgressInfo() {
		mTextUpdateTime.setText(getUpdateTimeString());
	}
	
	public void showDataIsActual() {
		mTextUpdateTime.setText(getResources().getString(R.string.data_is_actual));
	}
	
	/**
	 * Adapter over mForecastData. Every position but the last gets a forecast cell; the last gets
	 * the shared logo or banner view. Date strings are cached on each item after they are first
	 * built.
	 */
	private class GalleryAdapter extends ArrayAdapter<WeatherDisplayInfo> {

		LayoutInflater mInflater;
		private ArrayList<WeatherDisplayInfo> mItems;
		/**
		 * Used by getCurrentTime so that "today" and "tomorrow" refer to the location's date.
		 */
		long mTimeZoneOffset = 0;
		
		private class ViewHolder {
			public ImageView weather_image;
			public TextView text_date;						
			public TextView text_temperature;
			public TextView text_pressure;
			public TextView text_forecast;			
			public TextView text_windspeed;	
			public TextView text_humidity;	
		}
		
		/**
		 * objects must be the outer mForecastData; getCount and getItem read it directly.
		 */
		public GalleryAdapter(Context context, ArrayList<WeatherDisplayInfo> objects) {
			super(context, R.layout.gallery_item_view, R.id.text_desc, objects);
			mInflater = LayoutInflater.from(context);
			mItems = objects;
		}
			
		public void setTimeZoneOffset(long offset) {
			mTimeZoneOffset = offset;
		}
		
		/**
		 * The current GMT time shifted by the location's offset, whose GMT fields then give the
		 * location's date.
		 */
		private Calendar getCurrentTime() {
			Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// The offset is cast to int for add. Offsets of a few hours fit easily in an int of
			// milliseconds.
			localCalendar.add(Calendar.MILLISECOND, (int)mTimeZoneOffset);
			return localCalendar;
		}
		
		/**
		 * The last position has its own view type, so a forecast cell is never recycled into the
		 * logo slot, or the reverse.
		 */
		@Override	
		public int getItemViewType(int position) {
			if(position == getCount()-1)
				return 1;
			
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public WeatherDisplayInfo getItem(int position) {
			return mItems.get(position);
		}
		
		/**
		 * Inflates or reuses a cell, fills in its date, temperature, picture, description and, in
		 * the advanced style, its extra info. Widths are set from mItemWidth: one cell width for
		 * forecast items and the rest of the row for the trailing logo.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ViewHolder holder;
			
			// When measuring has not yet set the cell width, it is derived here from the parent
			// width.
			if (mItemWidth == 0) {
				View group = (View)getParent();
				if (group != null) {
					mItemWidth = group.getWidth()/mVisibleItems;
				}
			}
			
			v = convertView;
			
			if(convertView == null) {
				
				// The trailing slot reuses one logo view for the whole outer view. It is set by
				// setLogoView or inflated once, as the ad banner while that ad is enabled or as
				// the plain logo otherwise.
				if(position==getCount()-1) {
					// Once created, the view is kept even if the ad condition changes later.
					if(mLogoView == null) {
					   	if (isEnabledAutoruAd()) {
					    	mLogoView = mInflater.inflate(R.layout.banner_autoru, null);
					    } 
						else 
						mLogoView = mInflater.inflate(R.layout.logo_view, null);
					}
					v = mLogoView;
					holder = new ViewHolder();
					v.setTag(holder);
				} else {			
					
					// Extra-info fields are looked up only in the advanced style; otherwise they
					// stay null and are hidden.
					v = mInflater.inflate(R.layout.gallery_item_view, null);			
					holder = new ViewHolder();
					holder.text_date = (TextView) v.findViewById(R.id.text_date);
					holder.text_temperature = (TextView) v.findViewById(R.id.text_temp);
					holder.weather_image =  (ImageView) v.findViewById(R.id.image_weather_view);
					holder.text_forecast = (TextView) v.findViewById(R.id.text_desc);
					if(isAdvencedStyle) {
						v.findViewById(R.id.llDopInfo).setVisibility(View.VISIBLE);
						holder.text_pressure = (TextView) v.findViewById(R.id.text_pressure);
						holder.text_humidity = (TextView) v.findViewById(R.id.text_humidity);
		                holder.text_windspeed = (TextView) v.findViewById(R.id.text_windspeed);
					} else 
						v.findViewById(R.id.llDopInfo).setVisibility(View.GONE); 
					v.setTag(holder);
						
					// Drawing caches are built for forecast cells, whose appearance the gallery
					// draws from cache.
					v.setDrawingCacheEnabled(true);
					v.buildDrawingCache();
				}
					
			}  else {
		        // Reused views keep the holder created when they were inflated.
		        holder = (ViewHolder)v.getTag();
		    }
				
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.item_layout);
			
			if(position != getCount()-1) { 
				
				WeatherInfo curinfo = getItem(position).getmWeatherInfo();
				// The date label is cached on the item, so it is built only the first time a cell
				// shows that item.
				String dateString = getItem(position).getCachedDateString();
				if(dateString == null) {
					if (!getItem(position).isCombined()) {
						if (getItem(position).isActual()) {
							dateString = getResources().getString(R.string.main_now);
						} else {
							dateString =  (CommonUtils.getDayOfWeek(getContext(), curinfo.getTime(), true) +
									  ", " +
									  getTimeOfDayString(curinfo.getTime(), curinfo.getTimeOfDay()));
						}
						
					} else {
						// For combined items, the label is "today" or "tomorrow" relative to the
						// location's current date, or else the weekday with the day of month.
						Calendar currentTime = getCurrentTime();
						Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						localCalendar.setTime(curinfo.getTime());
							
						if(currentTime.get(Calendar.DAY_OF_YEAR) == localCalendar.get(Calendar.DAY_OF_YEAR)) {
							dateString = getResources().getString(R.string.main_today);
						} else if(currentTime.get(Calendar.DAY_OF_YEAR)+1 == localCalendar.get(Calendar.DAY_OF_YEAR)) {
							dateString = getResources().getString(R.string.main_tomorrow);
						} else {
						    dateString =  (CommonUtils.getDayOfWeek(getContext(), curinfo.getTime(), true) +
									   ", " +
									   localCalendar.get(Calendar.DAY_OF_MONTH));
						}
					}
					// The label stays on the item until setForecastData builds new items.
					getItem(position).setCachedDateString(dateString);
				}
				holder.text_date.setText(dateString);
		    				
				// A cached temperature string is used if the item has one; otherwise a new one is
				// built for this call.
				CharSequence tempString = getItem(position).getCachedTempString();
				if(tempString == null) {
					
					if(getItem(position).isCombined()) {
						
						int temp = curinfo.getTemperature();
						int minTemp = curinfo.getTemperatureMin();
						int maxTemp = curinfo.getTemperatureMax();
						
						// -9999 marks a missing bound. In that case, the single temperature is
						// shown instead of a range.
						if(minTemp != -9999 && maxTemp != -9999) {
							tempString = prepareColoredStringTemp(minTemp, maxTemp);
					    } else {
							tempString = prepareColoredStringTemp(temp, null);
						}
				    } else {
				    		tempString = prepareColoredStringTemp(curinfo.getTemperature(), null);
					}
				}
				holder.text_temperature.setText(tempString);
						
				// Each forecast cell is exactly one cell width wide and as tall as the gallery.
				WeatherGallery.LayoutParams params = new WeatherGallery.LayoutParams(mItemWidth, LayoutParams.MATCH_PARENT);
				if(layout != null)   {
				   layout.setLayoutParams(params);
				}
						
				// A zero width skips the picture, because cached pictures are sized by width.
				if(mItemWidth > 0) {
					setWeatherCachedImage(getItem(position), mSunInfoData, holder.weather_image, mItemWidth);
				}

				if(holder.text_forecast != null) {
					holder.text_forecast.setText(getTrimmedDescString(curinfo.getShortDesc(), 60));
				}
				
				if(isAdvencedStyle) {
					long pressure = Math.round(CommonUtils.convertPressure(curinfo.getPressure()));
					holder.text_pressure.setText(prepareColoredString(
							String.valueOf(pressure), 
							" " + PreferencesManager.getPressureUnitsString(getContext())));
					
					holder.text_humidity.setText(prepareColoredString(
							String.valueOf(curinfo.getHumidity()) + " %", 
							" " + getResources().getString(R.string.common_humidity_short)));

					CharSequence windText;
					if(curinfo.getWindSpeed() == 0 ) {
						windText = getResources().getString(R.string.common_calm);
					} else {
						int windDirectionNumber = curinfo.getWindDirection();
                        String windDirection = windDirectionNumber == 0 ? "" : getResources().getStringArray(R.array.wind_direction)[windDirectionNumber-1];
                        String windDirectionArrow = CommonUtils.getWindDirectionArrow(windDirectionNumber);
                        long speed = Math.round(CommonUtils.convertSpeed(curinfo.getWindSpeed()));
                        windText = prepareColoredString(
                			String.valueOf(speed) + " ",        			
                			PreferencesManager.getSpeedUnitsString(getContext()) 
                			+ ", " 
                			+ windDirection 
                			+ " " 
                			+ windDirectionArrow);
					}
					
					holder.text_windspeed.setText(windText);
				}
						
			} else if(mForecastData.size() == 1) {
				
				// With only the trailing item in the list, a forecast cell is inflated off-screen
				// with the "X" picture and measured. The logo slot then fills the whole gallery at
				// least that tall, so the empty state keeps a normal gallery height.
				if(layout != null) {
						    
				    // This view is never attached; it only serves to measure the height.
				    View cloneView = mInflater.inflate(R.layout.gallery_item_view, null);
				    cloneView.findViewById(R.id.image_weather_view).setMinimumHeight(mItemWidth);
							
				    if(isAdvencedStyle) { 
						cloneView.findViewById(R.id.llDopInfo).setVisibility(View.VISIBLE);
					} else { 
						cloneView.findViewById(R.id.llDopInfo).setVisibility(View.GONE); 
				    }
							    
				    Bitmap weatherImage = WeatherImageCacher.getInstance().getImageFromWeather(getContext(), "X", mItemWidth);
				    ((ImageView) cloneView.findViewById(R.id.image_weather_view)).setImageBitmap(weatherImage);
							    
				    LinearLayout.LayoutParams fullParam = new LinearLayout.LayoutParams(mItemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				    cloneView.setLayoutParams(fullParam);
				    int widthSpec = MeasureSpec.makeMeasureSpec(mItemWidth,  MeasureSpec.AT_MOST);
				    int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				    cloneView.measure(widthSpec, heightSpec);
				    
				    layout.setLayoutParams(new WeatherGallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ));
				    layout.setMinimumHeight(cloneView.getMeasuredHeight()); 
				}    
			} else {
				// The trailing logo fills the rest of the row after one cell. For example, 1080 -
				// 270 = 810 pixels wide, as tall as the gallery.
				WeatherGallery.LayoutParams params = new WeatherGallery.LayoutParams(
						((View)getParent()).getWidth() - mItemWidth, 
						parent.getHeight());
				if(layout != null){
				   layout.setLayoutParams(params);
				}
			}
			
			return v;
		}
	}

	/**
	 * Detaches the picture before recycling its bitmap, so the view never draws a recycled bitmap.
	 * It assumes the current drawable is a bitmap drawable.
	 */
	public void recycleImages() {
	
		BitmapDrawable drawable = (BitmapDrawable)  mSelectedWeatherImage.getDrawable();
		mSelectedWeatherImage.setImageBitmap(null);
		if (drawable != null) {
			drawable.getBitmap().recycle();	
		}
	
	}
	
	/**
	 * Shows the given bitmap, or else decodes the resource scaled to the screen width. The scale
	 * is capped at 1, so an image is shrunk but never enlarged.
	 */
	public void setBackgroundImage(Bitmap bitmap, int background_image_id) {
	
		if(mBackgroundImage != null) {
			if(bitmap != null) { 
				mBackgroundImage.setImageBitmap(bitmap);
			}
			else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// First decodes only the bounds, to learn the image width without allocating its
				// pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(getResources(), background_image_id, opts);
				// For example, on a 720-pixel screen with a 1440-pixel image, the scale is 0.5.
				float scale = ((float) getResources().getDisplayMetrics().widthPixels) / ((float) opts.outWidth);
				if(scale > 1) scale = 1;
				mBackgroundImage.setImageBitmap(ImageUtils.getScaledBitmap(getResources(), background_image_id, scale ));
			}
		}
	
	}
	
	/**
	 * Returns the gallery's own selection; it can be the invalid position when nothing is
	 * selected.
	 */
	public int getSelectedPosition( ) {
		return mForecastGallery.getSelectedItemPosition();
	}
	
	/**
	 * Returns the selected item's instant with the zone offset removed. Combined items use their
	 * second info. When any needed part is missing, the current device time is returned.
	 */
	public long getSelectedItemTime( ) {
		
		Date dateInfo;
		
		long currentTime = Calendar.getInstance().getTimeInMillis();
		
		int selPos = mForecastGallery.getSelectedItemPosition();
		if(selPos == Gallery.INVALID_POSITION)
			selPos = 0;
		
		// An invalid selection is treated as position 0, which exists whenever the list is
		// non-empty.
		WeatherDisplayInfo info = mForecastData.get(selPos);

		if(info == null) {
			return currentTime;
		}
			
		if(info.isCombined()) {
			if(info.getmWeatherInfo2() == null) {
				return currentTime;
			}
			dateInfo = info.getmWeatherInfo2().getTime();
		} else {
			if(info.getmWeatherInfo() == null) {
			    return currentTime;
			}
			dateInfo = info.getmWeatherInfo().getTime();
		}
			
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateInfo);
			
		// Subtracting the offset undoes the GMT reading of the location's time, matching what
		// selectForecastListItem expects.
		return cal.getTimeInMillis() - mTimeZoneOffset;
	}
	
	/**
	 * Returns the first info of the selected item. For the trailing empty item, this can be null.
	 */
	public WeatherInfo getSelectedGalleryItem( ) {
		int selPos = mForecastGallery.getSelectedItemPosition();
		if(selPos == Gallery.INVALID_POSITION)
			selPos = 0;
		
		WeatherDisplayInfo item = mForecastData.get(selPos);
		return item.getmWeatherInfo();
	}
	
	/**
	 * Shortens a comma-separated description. The first two parts are always kept, and further
	 * parts are added only while the total stays within maxLength. Text with two parts or fewer is
	 * returned unchanged. For example, with maxLength 60, parts are added while the built text
	 * plus ", " plus the part fits in 60 characters.
	 */
	private String getTrimmedDescString(String shortDesc, int maxLength) {
		String[] resultStrings = shortDesc.split(",");
		
		if (resultStrings.length <= 2 ) {
			return shortDesc;
		}
		
		StringBuilder curStringBuilder = new StringBuilder();
		curStringBuilder.append(resultStrings[0]);
		curStringBuilder.append(", ");
		curStringBuilder.append(resultStrings[1]);
		
		// Stops at the first part that does not fit, so later shorter parts are dropped as well.
		for (int i = 2; i < resultStrings.length; i++) {
			int strSize = resultStrings[i].length() + 2; //add ", " length 
			if (curStringBuilder.length() + strSize > maxLength)
				break;
			
			curStringBuilder.append(", ");
			curStringBuilder.append(resultStrings[i]);
		}
		
		return curStringBuilder.toString();
	}
	
	/**
	 * Runs from setViewMode's posted task. It refills the displayed list from the cached list for
	 * the new mode, clears the gallery's views, selects position 0 and refreshes the detail panel.
	 * It does nothing when there is no usable current item.
	 */
	private void handleViewModeSwitch() {
		
		final WeatherDisplayInfo curItem;
		
		// At position 0, the first day item decides whether the switch can go ahead; otherwise the
		// selected item does.
		if(mForecastGallery.getSelectedItemPosition() != 0) {
			curItem= (WeatherDisplayInfo) mForecastGallery.getSelectedItem();
		} else {
			curItem = (mForecastDaysData.size() != 0) ? mForecastDaysData.get(0) : null;
		}
		
		if(curItem == null) {
			return;
		}
		
		if(curItem.getmWeatherInfo() == null) {
			return;
		} 
		
		Date firstDayTime = new Date(curItem.getmWeatherInfo().getTime().getTime());
		firstDayTime.setHours(0);
		firstDayTime.setMinutes(0);
		firstDayTime.setSeconds(0);
		
		// The list is refilled in place because the adapter holds this same list.
		mForecastData.clear();
		if(mCurrentViewMode == VIEW_MODE_DAYS) {
			mForecastData.addAll(mForecastDaysData);		
		} else {
			mForecastData.addAll(mForecastHoursData);
		}
		// The gallery's views are dropped so cells of the old mode are not reused for the new one.
		mForecastGallery.clearViews();
		mAdapter.notifyDataSetChanged();
		
		// After a switch, the selection always returns to the first item, whichever item was
		// selected before.
		mForecastGallery.setSelection(0);
		mSelectedWeatherItem = mForecastData.get(0); 
		mSelectedWeatherItemPos = 0;
		
		setWeatherDataStrings(mSelectedWeatherItemPos, true);
	}
	
	/**
	 * Only valid after the border view has been measured; before that it returns 0.
	 */
	public int getLeftBorderWidth(){
		return mLeftBorder.getMeasuredWidth();
	}
		
	/**
	 * Works out text sizes that fit the measured widths. Each size starts at a dimension resource
	 * and shrinks one density step at a time until a worst-case placeholder fits, stopping at 5
	 * px. The info rows get one size, and the temperature view falls back to the smaller size when
	 * everything cannot fit the info block's height.
	 */
	public void setupTextViews() {
		
		// One density unit is one dp in pixels, so each shrink step is 1 dp.
		float scaledDensity = mDisplayMetrics.density;
		
		// Setup for temp
		Paint textPain = new Paint();
		
		int resTempSize = getResources().getDimensionPixelSize(R.dimen.temperature_text_size_single);
		int maxWidth = mTextTemperature.getWidth() - mTextTemperature.getPaddingLeft() - mTextTemperature.getPaddingRight();
		String placeHolder = "+999 \u00b0C";
		
		textPain.setTextSize(resTempSize);
		while (textPain.measureText(placeHolder) > maxWidth && resTempSize > 5) {
			// The compound assignment truncates back to int. For example, with density 1.5, a size
			// of 48 becomes 46, not 46.5.
			resTempSize -= scaledDensity;
			textPain.setTextSize(resTempSize);
		}
		
		tempSizeSingle = resTempSize;
		
	    // The range size is computed against the same width with a longer placeholder, so it ends
	    // up no larger than the single size.
	    resTempSize = getResources().getDimensionPixelSize(R.dimen.temperature_text_size_double);
		maxWidth = mTextTemperature.getWidth() - mTextTemperature.getPaddingLeft() - mTextTemperature.getPaddingRight();
		placeHolder = "+999...+999 \u00b0C";
		
		textPain.setTextSize(resTempSize);
		while (textPain.measureText(placeHolder) > maxWidth && resTempSize > 5) {
			resTempSize -= scaledDensity;
			textPain.setTextSize(resTempSize);
		}
		
		tempSizeDouble = resTempSize;
		
		mTextTemperature.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempSizeSingle);
		
		resTempSize = getResources().getDimensionPixelSize(R.dimen.weather_info_text_size);
		placeHolder = getResources().getString(R.string.common_sun_duration) + " 24 " + getResources().getString(R.string.common_hour_short) + " 00 " + getResources().getString(R.string.common_minute_short);
		// The info rows fit a full-day sun-duration placeholder, measured against the temperature
		// view's width minus only its left padding.
		maxWidth = mTextTemperature.getWidth() - mTextTemperature.getPaddingLeft();
		
		textPain.setTextSize(resTempSize);
		while (textPain.measureText(placeHolder) > maxWidth && resTempSize > 5) {
			resTempSize -= scaledDensity;
			textPain.setTextSize(resTempSize);
		}
		
		infoSize = resTempSize;
		
		mTextHumidity.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
		mTextPressure.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
		mTextWind.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
		mTextSunriseTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
		mTextSunsetTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
		mTextDurationday.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);  
		
		// Use the smaller temperature size if everything doesn't fit in height
		Paint txtPaint = new Paint();
		
		// height of one row of temperature textview  
		txtPaint.setTextSize(tempSizeSingle);
		// The height of one text row at the single size, taken from the font's top and bottom
		// metrics.
		int tempTxtHeight = (int) Math.ceil((Math.abs(txtPaint.getFontMetrics().bottom) + Math.abs(txtPaint.getFontMetrics().top)));

		// calculate height who need information fields
		txtPaint.setTextSize(infoSize);
		int infTxtHeight = (int) (3 * Math.ceil((Math.abs(txtPaint.getFontMetrics().bottom) + Math.abs(txtPaint.getFontMetrics().top))));
		
		// The block needs one temperature row, three info rows and 9 dp of spacing.
		int mainHeight = tempTxtHeight + infTxtHeight + (int) Math.ceil(9 * getResources().getDisplayMetrics().density);  
		
		// When the block is too short, the single size is replaced by the smaller range size.
		if (mainHeight > mLLWeatherinfo.getHeight()) {	
         tempSizeSingle = tempSizeDouble;
         mTextTemperature.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempSizeSingle);
		}			
		
		// The final size follows the current mode: single in hours mode, range in days mode.
		mTextTemperature.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCurrentViewMode == VIEW_MODE_HOURS ? tempSizeSingle : tempSizeDouble);
		
	}
	
	/**
	 * True only within a fixed window of days in one month of one year on the device clock, when
	 * the app language is "ru" and the device is not a tablet.
	 */
	public static boolean isEnableKinderPromo(Context context) {
        Calendar calendar = Calendar.getInstance();
        
        int tday = calendar.get(Calendar.DAY_OF_MONTH);
        int tmonth = calendar.get(Calendar.MONTH);
        int tyear = calendar.get(Calendar.YEAR);
      
        boolean isPromoTime = (tday >= 11 && tday <= 23) && (tmonth == 1) && (tyear == 2019);
        boolean isRightLanguage = PreferencesManager.getLanguage().equalsIgnoreCase("ru");

        return isPromoTime && isRightLanguage && !context.getResources().getBoolean(R.bool.isTablet);

    }

    /**
     * Same window and conditions as the first promo check; the two are enabled together.
     */
    public static boolean isEnabledVentaPromo(Context context) {
        Calendar calendar = Calendar.getInstance();
        
        int tday = calendar.get(Calendar.DAY_OF_MONTH);
        int tmonth = calendar.get(Calendar.MONTH);
        int tyear = calendar.get(Calendar.YEAR);
      
        boolean isPromoTime = (tday >= 11 && tday <= 23) && (tmonth == 1) && (tyear == 2019);
        boolean isRightLanguage = PreferencesManager.getLanguage().equalsIgnoreCase("ru");

        return isPromoTime && isRightLanguage && !context.getResources().getBoolean(R.bool.isTablet);

    }
	
	/**
	 * Same window and conditions, but read through this view's resources, so it is an instance
	 * method.
	 */
	public boolean isEnabledAutoruAd() {
	    Calendar calendar = Calendar.getInstance();
      
        int tday = calendar.get(Calendar.DAY_OF_MONTH);
        int tmonth = calendar.get(Calendar.MONTH);
        int tyear = calendar.get(Calendar.YEAR);
      
        boolean isPromoTime = (tday >= 11 && tday <= 23) && (tmonth == 1) && (tyear == 2019);
        boolean isRightLanguage = PreferencesManager.getLanguage().equalsIgnoreCase("ru");

        return isPromoTime && isRightLanguage && !this.getResources().getBoolean(R.bool.isTablet);
     }
	
	/**
	 * Uses its own window of days, which on its last day closes at 17:10 device time. The same
	 * language and non-tablet conditions apply.
	 */
	public static boolean isEnabledStolotoAd(Context context) {
	    Calendar calendar = Calendar.getInstance();
      
        int tday = calendar.get(Calendar.DAY_OF_MONTH);
        int tmonth = calendar.get(Calendar.MONTH);
        int tyear = calendar.get(Calendar.YEAR);
        
        boolean isPromoTime = (tday >= 19 && tday <= 21) && (tmonth == 2) && (tyear == 2020);
        // On the last day, the window stays open up to and including minute 10 of hour 17.
        if (tday == 21 && tmonth == 2 && tyear == 2020) {
        	 int hours = calendar.get(Calendar.HOUR_OF_DAY);
        	 int minutes = calendar.get(Calendar.MINUTE);
        	 
           	 isPromoTime = hours < 17 || (hours == 17 && minutes <= 10);
        }
         
        boolean isRightLanguage = PreferencesManager.getLanguage().equalsIgnoreCase("ru");

        return isPromoTime && isRightLanguage && !context.getResources().getBoolean(R.bool.isTablet);
     }
	
	/**
	 * Callbacks to the host screen. All of them are called on the UI thread from this view's event
	 * handlers.
	 */
	public interface OnWeatherViewClickListener {
		/**
		 * Called for logo taps and for taps on the trailing cell when no promo link takes over.
		 */
		void onLogoClick();
		/**
		 * Called after each settled fling, with flipped always true.
		 */
		void onWeatherViewClick(View item, boolean flipped);
		/**
		 * The argument asks for the sun panel when true, and for the main info panel when false.
		 */
		void onViewModeSunInfoSwitch(boolean sunInfo);
		/**
		 * position is shifted by 100 in days mode; weatherImageKey is the key the promo picture
		 * was chosen from.
		 */
		void onShowKinder(WeatherInfoView mWeatherInfoView, int position, String weatherImageKey);
	}

}
