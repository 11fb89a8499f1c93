/*
 * Turns edge panel lifecycle callbacks and one custom update broadcast into queued work for
 * PrivaraInformService, and records enable, disable and view events as analytics user actions.
 * onEnabled and the UPDATE_REQ_EDGE broadcast both go through updateWidget to enqueue an
 * UPDATE_WIDGET intent; they differ only in the update type they pass. onDisabled enqueues a
 * REMOVE_WIDGET intent instead. Every intent carries WIDGET_EDGE_ID as the widget id, whatever
 * cocktail ids the platform supplies. onEnabled, onDisabled and onVisibilityChanged call the
 * superclass after their own work, while onUpdate only logs.
 */
package com.rennevo.privara.widget.edge;

import android.content.Context;
import android.content.Intent;

import com.rennevo.privara.service.PrivaraInformService;
import com.privara.client.R;
import com.rennevo.privara.utils.GMGoogleAnalytics;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

import ru.privara.gmlog.GMLog;

/**
 * Edge panel provider; every update request is handed to PrivaraInformService as queued work
 * instead of being built here.
 */
public class PrivaraWidgetEdge extends SlookCocktailProvider {

	/**
	 * Fixed id put under ARG_WIDGET_ID in every intent this provider enqueues; the cocktailIds
	 * passed to onUpdate and onVisibilityChanged are never used.
	 */
	public static final int WIDGET_EDGE_ID = -10;
	public static final String REMOVE_WIDGET = "com.privara.widget.REMOVE_WIDGET";
	public static final String UPDATE_WIDGET = "com.privara.widget.UPDATE_WIDGET";	
	
    public static final String UPDATE_REQ_EDGE = "com.privara.widget.edge.UPDATE";
	
	public static final String ARG_LOCATION_ID = "LOCATION_ID";
	public static final String ARG_WIDGET_ID = "WIDGET_ID";

	@Override
	public void onUpdate(Context context, SlookCocktailManager cocktailBarManager, int[] cocktailIds) {		
		GMLog.send_d("Widget EDGE", "onUpdate");
	}	

	@Override
	public void onReceive(Context context, Intent intent) {
		GMLog.send_d("Widget EDGE", intent.getAction());
		String action = intent.getAction();
		// The match ignores case; every other action goes to the superclass unchanged.
		if (action.equalsIgnoreCase(UPDATE_REQ_EDGE)) {
			// Same request that onEnabled sends, but with the USER update type and no location
			// (-1).
			updateWidget(context, WIDGET_EDGE_ID, -1, PrivaraInformService.WIDGET_UPDATE_TYPE_USER);
		} else {
			super.onReceive(context, intent);
		}
	}
	
	@Override
	public void onEnabled(Context context) {		
		GMLog.send_d("Widget EDGE", "OnEnabled");		
		sendGAInfo(context, context.getResources().getString(R.string.Action_EdgeScreenWidget), context.getResources().getString(R.string.Label_ESW_Enabled));		
		// Queues a REGISTER-type update before the superclass runs, so the service is asked for
		// content as soon as the panel is enabled.
		updateWidget(context, WIDGET_EDGE_ID, -1, PrivaraInformService.WIDGET_UPDATE_TYPE_REGISTER);
		super.onEnabled(context);
	}
	
	@Override
	public void onDisabled(Context context) {
		GMLog.send_d("Widget EDGE", "onDisabled");
		sendGAInfo(context, context.getResources().getString(R.string.Action_EdgeScreenWidget), context.getResources().getString(R.string.Label_ESW_Disabled));						

        // Removal uses the same queued service path as updates and is keyed only by
        // WIDGET_EDGE_ID; no location id is sent.
        Intent intent = new Intent(context, PrivaraInformService.class);
        intent.setAction(REMOVE_WIDGET);
        intent.putExtra(ARG_WIDGET_ID, WIDGET_EDGE_ID);
        PrivaraInformService.enqueueWork(context, intent);		

		super.onDisabled(context);
	}
	
    @Override
    public void onVisibilityChanged(Context context, int cocktailId, int visibility) {
		GMLog.send_d("Widget EDGE", "onVisibilityChanged");
    	
		// 1: the edge panel became visible
		if (visibility == 1) {
			// Only the visible case is counted; any other value just reaches the superclass.
			sendGAInfo(context, context.getResources().getString(R.string.Action_EdgeScreenWidgetViewed), context.getResources().getString(R.string.Label_ESW_ViewsCount));
		}
		
		super.onVisibilityChanged(context, cocktailId, visibility);
    }	
	
	/**
	 * Both callers pass WIDGET_EDGE_ID and -1. The update-type key is the literal
	 * "WIDGET_UPDATE_TYPE", not a constant, so the receiving side must use the same string.
	 * ARG_TYPE_ID is always "widgetShort" here.
	 */
	private void updateWidget(Context context, int appWidgetId, int citiId, int updateType) {
		Intent intent = new Intent(context, PrivaraInformService.class);
	    intent.setAction(UPDATE_WIDGET);
	    intent.putExtra("WIDGET_UPDATE_TYPE", updateType);
	    intent.putExtra(ARG_WIDGET_ID, appWidgetId);
	    intent.putExtra(ARG_LOCATION_ID, citiId);
	    intent.putExtra(PrivaraInformService.ARG_TYPE_ID, "widgetShort");
        PrivaraInformService.enqueueWork(context, intent);				
	}
	
	/**
	 * The category is always Category_Widgets; callers supply the action and label as resource
	 * strings.
	 */
	private void sendGAInfo(Context context, String action, String label) {
		GMGoogleAnalytics.getInstance().sendGAUserAction(context.getResources().getString(R.string.Category_Widgets), action, label);
	}	

}
