package com.rennevo.privara.service;

import android.content.Context;

import com.rennevo.privara.util.GMLog;
import com.rennevo.privara.utils.PreferencesManager;

import java.util.Calendar;

/**
 * Класс проверяет таймер последнего обновления прогноза, и при необходимости инициирует обновление.
 * 
 */
public class WeatherUpdater {
	
	private final static int FORECAST_UPDATE_TIMEOUT_MINS = 5;	// пять минут игнорировать запрос обновления прогноза

	// проверка требует ли каталог прогноз обновления и если да то обновление запускается
	// force_update - принудительное обновление без проверки таймаута
	// возвращает true, если обновление не было запущено по таймауту.
	public static boolean updateForecastData(Context  context, boolean  force_update){
		return updateForecastData( context,  force_update, false);
	}
	public static boolean updateForecastData(Context  context, boolean  force_update, boolean full_info_update){
		
		boolean   in_timeout_flag = false;
		
		if (force_update ) {
			PrivaraInformService.requestForecastUpdate(context, true, full_info_update );
		} else {
			// проверка таймаута обновления списка 
			long current_time_mins = Calendar.getInstance().getTimeInMillis()/60000;
			// Both times are cut to whole minutes before subtracting, so 12:00:59 against 12:01:00
			// gives a diff of 1.
			long update_time_mins = PreferencesManager.readTimestamp().getTime()/60000;
			
			long  diff = current_time_mins - update_time_mins;
			GMLog.send_d("WeatherUpdater", "Update time diff = "+diff);
			
			// The diff of at least zero check means a stored timestamp in the future, e.g. after a
			// clock change, does not block updates. A diff of 0 to 5 minutes skips the request and
			// returns true.
			if (diff<=FORECAST_UPDATE_TIMEOUT_MINS && diff>=0) {
				in_timeout_flag = true;
			} else {
				// Timed-out requests never pass full_info_update, so a full info update happens
				// only through force_update.
				PrivaraInformService.requestForecastUpdate(context, false, false);
			}
		}
		return in_timeout_flag;
	}
}
