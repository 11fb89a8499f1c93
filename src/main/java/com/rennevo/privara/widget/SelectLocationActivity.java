/*
 * A picker screen where the user chooses a location, either by typing a place name or by asking
 * for the current position. Typed text starts a search after a one-second pause, and the detect
 * button toggles a current-location request. Both kinds of request go to
 * PrivaraInformService.requestLocations. Results come back as a GET_LOCATIONS_RSP broadcast, which
 * is received only between onResume and onPause. The broadcast is decoded into mLocationItems, the
 * list that backs the adapter. Tapping a row encodes the chosen place as JSON and finishes the
 * activity with it as the LOCATION_DATA result.
 */
package com.rennevo.privara.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.rennevo.privara.data.LocationInfo;
import com.rennevo.privara.data.SelectedLocation;
import com.rennevo.privara.service.GMLocationService;
import com.rennevo.privara.service.PrivaraInformService;
import com.rennevo.privara.utils.AppLocationListener;
import com.rennevo.privara.utils.CommonUtils;
import com.rennevo.privara.utils.PreferencesManager;
import com.privara.client.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectLocationActivity extends Activity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Dialog id used by onCreateDialog, which builds a progress dialog from mDialogMessage and
     * mDialogListener.
     */
    private static final int PROGRESS_DIALOG = 1;

    private ListView mLocationsList;
    private ImageButton mDetectLocationButton;
    private EditText mLocationText;
    private ProgressBar mProgressSmall;
    private TextView mDrawerMessage;

    private ImageView mButtonClear;

    /**
     * True while a current-location request is pending; it drives the detect button's toggle, and
     * any edit to the text field clears it in beforeTextChanged.
     */
    private boolean mLocationSearchInProgress = false;

    /**
     * The same list object is passed to the adapter as its storage, so changes made here plus
     * notifyDataSetChanged redraw the list, and mListAdapter.clear() empties this list too.
     */
    private ArrayList<LocationInfo> mLocationItems;
    private LocationListAdapter mListAdapter;

    private Handler mHandler;
    /**
     * The pending delayed search, kept so that a newer keystroke or onDestroy can cancel it.
     */
    private SearchLauncher mSearchLauncher;

    private IncomingReceiver mIncomingReceiver;
    private IntentFilter mIntentFilter;

    private String mDialogMessage;
    private DialogInterface.OnCancelListener mDialogListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PreferencesManager.setContextLanguage(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_location_screen);

        mHandler = new Handler();

        mIntentFilter = new IntentFilter();
        // Search results arrive as this broadcast from PrivaraInformService.
        mIntentFilter.addAction("com.privara.widget.GET_LOCATIONS_RSP");
        mIncomingReceiver = new IncomingReceiver();

        mLocationsList = (ListView) findViewById(R.id.locations_list);
        mDetectLocationButton = (ImageButton) findViewById(R.id.button_location);
        mLocationText = (EditText) findViewById(R.id.location_text);
        mLocationText.setHint(getResources().getString(R.string.select_location_locality));
        mLocationText.addTextChangedListener(this);

        mProgressSmall = (ProgressBar) findViewById(R.id.progress_bar);

        mButtonClear = (ImageView) findViewById(R.id.button_clear);
        mButtonClear.setOnClickListener(this);

        // This list must exist before the adapter is built, because the adapter's constructor
        // hands mLocationItems to ArrayAdapter.
        mLocationItems = new ArrayList<LocationInfo>();
        mListAdapter = new LocationListAdapter(this);

        mLocationsList.setAdapter(mListAdapter);

        mDetectLocationButton.setOnClickListener(this);

        mLocationsList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The receiver is registered only while the screen is resumed, so a result that arrives
        // while paused is dropped.
        registerReceiver(mIncomingReceiver, mIntentFilter);

        // If the default locale changed while the activity was away, the resources are switched to
        // it and the hint is reloaded, since onCreate set the hint from the old resources.
        if (!getResources().getConfiguration().locale.equals(Locale.getDefault()))
        {
            Locale locale = Locale.getDefault();
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());

            mLocationText.setHint(getResources().getString(R.string.select_location_locality));
        }
    }

    @Override
    protected void onPause()
    {
        unregisterReceiver(mIncomingReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any search still waiting in the handler so that it doesn't run after the
        // activity is gone.
        if (mSearchLauncher != null)
            mHandler.removeCallbacks(mSearchLauncher);

        // GMLocationService is stopped whenever this screen is destroyed.
        Intent intent = new Intent(getApplicationContext(), GMLocationService.class);
        stopService(intent);

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {

        switch (id)
        {
            case PROGRESS_DIALOG:

                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(mDialogMessage);
                dialog.setIndeterminate(true);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(mDialogListener);
                // The listener is used up here; a later creation gets no cancel listener unless
                // the field is set again.
                mDialogListener = null;

                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

        // Any edit leaves current-location mode: the button icon is reset and the flag is cleared,
        // so a late GPS result is then accepted only if the progress bar is showing.
        mDetectLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        mLocationSearchInProgress = false;

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Each change cancels the search queued by the previous change, so only the text left one
        // second after the last keystroke is searched.
        if (mSearchLauncher != null)
            mHandler.removeCallbacks(mSearchLauncher);

        final String search = s.toString();

        // A search needs at least two characters, not all of them spaces. Example: "a" and "  "
        // both fall into the error branch, "ab" is searched after 1000 ms, and "" resets the
        // screen.
        if (search.length() >= 2 && search.trim().length() >= 1)
        {
            mButtonClear.setVisibility(View.VISIBLE);
            mSearchLauncher = new SearchLauncher(search);
            // Empties mLocationItems through the shared list and redraws at once, so old results
            // vanish while the new search waits.
            mListAdapter.clear();
            mHandler.postDelayed(mSearchLauncher, 1000);
        } else
        {
            if (search.length() == 0)
            {
                mButtonClear.setVisibility(View.GONE);
                hideDrawerMessage();
                mLocationItems.clear();
                mListAdapter.notifyDataSetChanged();
            } else
            { // Показываем ошибку
                mButtonClear.setVisibility(View.VISIBLE);
                mListAdapter.clear();
                showDrawerMessage(getString(R.string.main_input3letter));
            }
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.button_clear:
                // Setting empty text below fires afterTextChanged with "", which hides this button
                // and the message.
                mLocationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                mProgressSmall.setVisibility(View.GONE);
                mLocationItems.clear();
                mLocationText.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mLocationText.getWindowToken(), 0);
                break;
            case R.id.button_location:

                // From API 23, if neither location permission is granted, both are requested and
                // the click ends here; detection does not start in this call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if ((checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) &&
                            (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
                        String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION",
                                "android.permission.ACCESS_FINE_LOCATION"};
                        ActivityCompat.requestPermissions(this,
                                permissions,
                                0);
                        return;
                    }
                }

                // The same button both starts and cancels current-location detection.
                if (mLocationSearchInProgress)
                {
                    // Прекращаем поиск текущего пользователя
                    mLocationSearchInProgress = false;

                    mDetectLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
                    mLocationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                    mProgressSmall.setVisibility(View.GONE);
                    mLocationText.setEnabled(true);
                    mLocationItems.clear();
                    mListAdapter.notifyDataSetChanged();
                    hideDrawerMessage();

                } else
                { // Запускаем поиск текущего пользователя

                    // setText fires beforeTextChanged, which clears mLocationSearchInProgress, so
                    // the flag must be set after this line.
                    mLocationText.setText("");
                    mLocationSearchInProgress = true;
                    mDetectLocationButton.setImageResource(android.R.drawable.ic_delete);

                    // Removes the search icon from the text field while the progress bar shows.
                    mLocationText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    mProgressSmall.setVisibility(View.VISIBLE);
                    mLocationText.setEnabled(false);
                    mLocationItems.clear();
                    mListAdapter.notifyDataSetChanged();

                    // Passes null instead of a query string, unlike the typed search.
                    PrivaraInformService.requestLocations(this, null);

                    hideDrawerMessage();

                    // The hint is shown at most once: the shown flag is saved only when the toast
                    // actually appears, so while the network provider stays enabled the check
                    // repeats on every tap.
                    if (!PreferencesManager.isLocationMessageShown()) {

                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                        if (!AppLocationListener.isNetworkProviderEnabled(locationManager)) {

                            Toast.makeText(this, R.string.enable_wireless_networks_location, Toast.LENGTH_LONG).show();
                            PreferencesManager.setLocationMessageShown();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id)
    {
        // Reads the row from the adapter, whose items are the same objects as mLocationItems.
        LocationInfo info = mListAdapter.getItem(pos);

        SelectedLocation loc = new SelectedLocation();

        loc.setLocationId(info.getCityId());
        loc.setLocationName(info.getCityName());
        // The user-given name starts empty for a newly picked place.
        loc.setLocationNameUser("");
        loc.setRegion(info.getRegion());

        String location = "";

        try
        {
            // If encoding throws, location stays "" and the activity still returns RESULT_OK with
            // that empty string.
            location = loc.encode().toString();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.putExtra("LOCATION_DATA", location);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs on the main thread through mHandler, with the query taken at scheduling time rather
     * than the field's text when it fires.
     */
    private class SearchLauncher implements Runnable
    {
        private String mSearchString;

        public SearchLauncher(String search)
        {
            mSearchString = search;
        }

        @Override
        public void run()
        {
            hideDrawerMessage();
            mLocationText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            mProgressSmall.setVisibility(View.VISIBLE);
            PrivaraInformService.requestLocations(SelectLocationActivity.this, mSearchString);
        }
    }

    /**
     * Caches a row's three text views so that a recycled row skips the findViewById lookups.
     */
    private class ViewHolder
    {
        public TextView text_location_name;
        public TextView text_location_details;
        public TextView text_location_distance;
    }

    private class LocationListAdapter extends ArrayAdapter<LocationInfo>
    {

        private LayoutInflater mInflater;

        public LocationListAdapter(Context context)
        {
            super(context, R.layout.locations_list_item, mLocationItems);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {

            ViewHolder holder;

            // A null view means no row is available to reuse, so a new one is inflated and its
            // holder stored as the tag; otherwise the tag holds that row's holder.
            if (view == null)
            {
                view = mInflater.inflate(R.layout.locations_list_item, null);

                holder = new ViewHolder();
                holder.text_location_name = (TextView) view.findViewById(R.id.text_location_name);
                holder.text_location_details = (TextView) view.findViewById(R.id.text_location_details);
                holder.text_location_distance = (TextView) view.findViewById(R.id.text_distance);

                view.setTag(holder);

            } else
            {
                holder = (ViewHolder) view.getTag();
            }

            LocationInfo city = getItem(position);

            // The details line is the region, then ", ", then the country. Example: region
            // "Bavaria" and country "Germany" give "Bavaria, Germany", and an empty region gives
            // just "Germany".
            String name = city.getCountry().trim();
            String details = city.getRegion().trim();

            if (details == null || details.length() == 0)
            {
                details = "";
            } else
            {
                if (name != null)
                {
                    details += ", ";
                }
            }

            if (name != null)
            {
                details += name;
            }

            holder.text_location_name.setText(city.getCityName());
            holder.text_location_details.setText(details);

            float distance = city.getDistance();

            // A zero distance shows nothing, for example for results that carry no distance.
            if (distance == 0)
            {
                holder.text_location_distance.setText("");
            } else
            {
                String distanceString;
                double du = distance;
                // Rounds to one decimal place: 12.34 becomes 123.4, rounds to 123, then 12.3 km.
                distance = ((float) du) * 10;
                double br = Math.round(distance);
                br = br / 10;
                distanceString = String.valueOf(br) + " " + getResources().getString(R.string.common_km);

                // distance already holds kilometres times ten, so one round and one division give
                // miles to one decimal. Example: 123.4 × 0.621371192 is about 76.68, which rounds
                // to 77, giving 7.7 miles.
                if (PreferencesManager.getDistanceUnits() == PreferencesManager.DISTANCE_UNITS_MILES) {
                    // километры в мили
                    du = distance * 0.621371192;
                    br = Math.round(du);
                    br = br / 10;
                    distanceString = String.valueOf(br) + " " + getResources().getString(R.string.common_miles);
                }
                holder.text_location_distance.setText(distanceString);
            }

            return view;
        }

    }

    private class IncomingReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (intent.getAction().equals("com.privara.widget.GET_LOCATIONS_RSP"))
            {
                final String type_location = intent.getStringExtra("type_location");

                // A response is processed only while detection is pending or the progress bar
                // shows; otherwise it is ignored, for example after the user cleared the field.
                if (mLocationSearchInProgress || mProgressSmall.getVisibility() == View.VISIBLE)
                {
                    // A missing ERROR_CODE reads as -1, so it is handled as an error; only 0
                    // counts as success.
                    final int errorCode = intent.getIntExtra("ERROR_CODE", -1);

                    mLocationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                    mLocationText.setEnabled(true);
                    mProgressSmall.setVisibility(View.GONE);
                    hideDrawerMessage();

                    if (errorCode == 0)
                    {
                        decodeLocationSearchResults(intent);
                        mListAdapter.notifyDataSetChanged();

                        // The not-found and error messages are shown only for "gps" responses;
                        // other response types fail silently.
                        if (mLocationItems.size() == 0 && "gps".equals(type_location))
                        {
                            showDrawerMessage(getResources().getString(R.string.common_location_not_found));
                        }
                    } else
                    {
                        String errTxt = getString(R.string.main_searchstr) + " " + CommonUtils.mapErrorCode(errorCode, getResources());
                        if ("gps".equals(type_location))
                            showDrawerMessage(errTxt);
                    }
                }
            }
        }
    }

    private void decodeLocationSearchResults(Intent intent)
    {
        final String type_location = intent.getStringExtra("type_location");
        final String locations = intent.getStringExtra("LOCATION_LIST");

        try
        {
            final JSONArray locationsArray = new JSONArray(locations);

            // The list is replaced when the type is null or "network", or when it is "gps" with at
            // least one result. An empty "gps" response keeps the current items, and any other
            // type appends to them.
            if (type_location == null || type_location.equals("network")
                    || (locationsArray.length() > 0 && type_location.equals("gps")))
            {
                mLocationItems.clear();
            }

            for (int i = 0; i < locationsArray.length(); i++)
            {
                LocationInfo city = new LocationInfo();

                // If an entry fails to parse, the catch below stops the loop, and the entries
                // added before it stay in the list.
                city.decode(locationsArray.getJSONObject(i));

                mLocationItems.add(city);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    private void showDrawerMessage(String message)
    {

        // The stub is inflated only on first use, and the resulting view is cached here, because a
        // ViewStub can be inflated just once.
        if (mDrawerMessage == null)
        {
            ViewStub stub = (ViewStub) findViewById(R.id.stub_import2);
            mDrawerMessage = (TextView) stub.inflate();
        }

        mDrawerMessage.setText(message);

        if (mDrawerMessage.getVisibility() != View.VISIBLE)
            mDrawerMessage.setVisibility(View.VISIBLE);

    }

    private void hideDrawerMessage()
    {
        // Does nothing when the message view was never inflated.
        if (mDrawerMessage != null && mDrawerMessage.getVisibility() == View.VISIBLE)
            mDrawerMessage.setVisibility(View.GONE);
    }

}
