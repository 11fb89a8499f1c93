package com.rennevo.privara.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the timer broadcast and hands the intent on unchanged, so the service decides which
 * data row to refresh.
 */
public class OnAlarmReceiver extends BroadcastReceiver {
	
	
	/** 
	 *  Вызывается по завершении таймера.
	 *  @param context - контекст.
	 *  @param intent - интент оповещателя. с посылкой указывающей на
	 *  необходимую строку с данными для обновления.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		PrivaraInformService.handleAlarmExpired(context, intent);
	}
}
