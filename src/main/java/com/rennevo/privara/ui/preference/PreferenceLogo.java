/*
 * Custom preference row that, when bound, fills in the fixed version label and makes the logo open
 * the URL from CommonUtils.getPrivaraUrl in a viewing app.
 */
package com.rennevo.privara.ui.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.rennevo.privara.utils.CommonUtils;
import com.privara.client.R;

public class PreferenceLogo extends Preference{

	public PreferenceLogo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PreferenceLogo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PreferenceLogo(Context context) {
		super(context);
	}

	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView tvVersion = (TextView)view.findViewById(R.id.tvVersionName);
		tvVersion.setText("1.1.6");

		// The click listener is set again on every bind, since the row view can be recreated or
		// reused.
		view.findViewById(R.id.img_Logo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes -1 to getPrivaraUrl, the same argument used by the logo in
				// PreferencesActivity.
				String linkUrl = CommonUtils.getPrivaraUrl(-1);
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setData(Uri.parse(linkUrl));
				// Starts the viewer from the preference's own context, since the row has no
				// activity reference.
				getContext().startActivity(viewIntent);
			}
		});
		
		
	}
}
