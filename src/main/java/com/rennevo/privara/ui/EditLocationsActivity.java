package com.rennevo.privara.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import com.rennevo.privara.data.SelectedLocation;
import com.rennevo.privara.ui.miscwidgets.TouchListView;
import com.rennevo.privara.utils.GMGoogleAnalytics;
import com.rennevo.privara.utils.PreferencesManager;
import com.privara.client.R;

import java.util.ArrayList;

public class EditLocationsActivity extends Activity
	implements TouchListView.DropListener, TouchListView.RemoveListener, View.OnClickListener
{

	private TouchListView mListView;
	ArrayList<SelectedLocation> mItems;
	private ListAdapter mListAdapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferencesManager.setContextLanguage(this);
		
		// No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.locations_edit_view);
		
		mListView = (TouchListView) findViewById(R.id.list_locations);

		//load locations to edit
		mItems = PreferencesManager.readSelectedLocationsArray();

		//create adapter
		mListAdapter = new ListAdapter();
		
		mListView.setAdapter(mListAdapter);
		
		mListView.setDropListener(this);
		mListView.setRemoveListener(this);
	}
	
	private class ViewHolder {
		EditText text;
		int location_id;
	}
	
	private class ListAdapter extends ArrayAdapter<SelectedLocation> {

		public ListAdapter() {
			super(EditLocationsActivity.this, R.layout.location_edit_item, mItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.location_edit_item, parent, false);
				holder = new ViewHolder();
				holder.text = (EditText) convertView.findViewById(R.id.text_location);
				ImageButton delButton = (ImageButton) convertView.findViewById(R.id.button_delete);
				delButton.setOnClickListener(EditLocationsActivity.this);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// A row scrolled off screen is bound anew here; the name typed into it is saved
				// onto its former item first.
				saveRowName(holder);
			}
			
			holder.text.setHint(this.getItem(position).getLocationName());
			holder.text.setText(this.getItem(position).getLocationNameUser());
			// The id is kept on the holder so the delete button can find its item after the row is
			// recycled.
			holder.location_id = this.getItem(position).getLocationId();
			
			return convertView;
		}
		
	}
	 
	/**
	 * The adapter wraps mItems, so this removes the item from mItems too. The edited names are
	 * saved first, as in drop, because the removal rebinds the rows.
	 */
	public void remove(int which) {
		saveViewData();
        mListAdapter.remove(mListAdapter.getItem(which));
	}

	@Override
	public void drop(int from, int to) {
		// The edited names are saved before moving an item, because the remove and insert rebind
		// the rows and the recycled EditTexts would lose text that was not yet saved.
		saveViewData();

		SelectedLocation sl = mListAdapter.getItem(from);
		mListAdapter.remove(sl);
	    // The insert index counts the list after the removal, e.g. moving item 0 to index 2 in a
	    // list of 3 puts it last.
	    mListAdapter.insert(sl, to);
	}

	/**
	 * Copies the typed names of the rows on screen into mItems, each onto the item whose id its
	 * holder keeps, so a scrolled list or rows that do not all fit still get their own names.
	 */
	private void saveViewData() {

		for (int i = 0; i < mListView.getChildCount(); i++) {
			View v = mListView.getChildAt(i);
			saveRowName((ViewHolder) v.getTag());
		}
	}

	/** Copies the name typed into a row onto the item whose id the row's holder keeps. */
	private void saveRowName(ViewHolder holder) {
		String s = holder.text.getText().toString().trim();
		for (SelectedLocation sl : mItems)
			if (sl.getLocationId() == holder.location_id)
				sl.setLocationNameUser(s);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:			

			//проверяем переименованна ли локация и отсылаем в гугл статистику
            String s;
            // Compares the names stored before editing with the edited names, saved into mItems
            // first. Each renamed location sends one analytics event, and break stops the search
            // after the first id match.
            //save
			saveViewData();
            ArrayList<SelectedLocation> savedItems = PreferencesManager.readSelectedLocationsArray();
            for (SelectedLocation saved : savedItems) {
                for (int i = 0; i < mItems.size(); i++) {
                    if (saved.getLocationId() == mItems.get(i).getLocationId()) {
                        s = mItems.get(i).getLocationNameUser();
                        if (!saved.getLocationNameUser().equalsIgnoreCase(s)) {
                            GMGoogleAnalytics tracker = GMGoogleAnalytics.getInstance();
                            tracker.sendGAUserAction(getResources().getString(R.string.Category_Favorites),
                                    getResources().getString(R.string.Action_FavoritesRename),
                                    getResources().getString(R.string.Label_Location_renamed));
                        }
                        break;
                    }
                }
            }

			PreferencesManager.setSelectedLocations(mItems);
			//SetData
			Intent i = new Intent();
			// Tells the calling activity that the location list may have changed.
			i.putExtra("DATA_CHANGE_FLAG", true);
			setResult(RESULT_OK, i);
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The delete button's parent holds the row's ViewHolder. The item is found by location id
	 * rather than by position because recycled rows move between positions. The edited names are
	 * saved first, as in drop, because the removal rebinds the rows.
	 */
	public void onClick(View v) {
		View parent = (View) v.getParent();
		ViewHolder holder = (ViewHolder) parent.getTag();	
		saveViewData();
		for(SelectedLocation sl : mItems)
			if(sl.getLocationId()==holder.location_id)
			{
				mListAdapter.remove(sl);
				break;
			}
		
	}
}
