package com.rennevo.privara.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.data.SunInfo;
import com.rennevo.privara.data.WeatherInfo;
import com.rennevo.privara.errors.SkinManagerError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Получение иконки погоды для заданной погоды.
 */
public class WeatherImageBuilder {
	
	// TODO СДЕЛАТЬ ДЛЯ ВСЕХ ФОНОВ.!!!
	// Коэффициент для обрезки фона солнца для совмещения со значком погоды.
	private static float CROP_PRESCALER = (float)0.789;
	// Коэффициент для обрезки фона магнита для совмещения со всздушными значками.
	private static float CROP_MAGNETIC = (float)0.79;
	
	/** 
	 * Используется для экранов и иконок крупным планом.
	 * @param day
	 * @param sun
	 * @return
	 */
	public static Bitmap getImageFromWeather(Context context, WeatherInfo day, SunInfo sun, int targetSize) {
		return getImageFromCode(context, getImageCodeFromWeather(day, sun), targetSize);
	}

	/** 
	 * Используется для экранов и иконок крупным планом.
	 * @param day
	 * @param sun
	 * @return
	 */
	public static String getImageCodeFromWeather(WeatherInfo day, SunInfo sun) {
		// A null part becomes empty, so the code is the four-letter weather key followed by zero
		// or more extra letters.
		String weatherKey = getWeatherKey(day, sun);
		if (weatherKey == null) weatherKey = "";
		String phenomKey = getPhenomKey(day);
		if (phenomKey == null) phenomKey = "";
		return weatherKey + phenomKey;
	}

	/**
	 * Получение карты погоды на заданную дату (!важно - время должно совпадать!!!).
	 * @param context
	 * @param monitorWeather
	 * @param date
	 * @param targetSize
	 * @return
	 */
	public Bitmap getImageFromWeather(Context context, LocationWeatherInfo monitorWeather, Date date, int targetSize, int scale) {
		
		if (monitorWeather == null) {return null;}
		
		ArrayList<WeatherInfo> forecast = monitorWeather.getForecast();
		ArrayList<SunInfo> sunInfo = monitorWeather.getSunInfoData();
		if (forecast == null) {return null;} 
		
		WeatherInfo day = null;
		for (int i = 0; i < forecast.size(); i++) {
			// Dates are compared by their time, so any Date of the forecast's time matches.
			if (date.equals(forecast.get(i).getTime())) {
				day = forecast.get(i);
				break;
			}
		}
		if (day == null) {
			return null;
		}
		SunInfo sun = null;
		if (sunInfo != null) {
			for (int i = 0; i < sunInfo.size(); i++) {
				// Sun data is matched by day of month only, so the first entry with the same day
				// number is used.
				if (sunInfo.get(i).getTime().getDate() == date.getDate()) {
					sun = sunInfo.get(i);
					break;
				}
			}
		}
		return (getImageFromWeather(context, day, sun, targetSize));
	}
	
	/**
	 * Получение кода карты погоды на заданную дату (!важно - время должно совпадать!!!).
	 * @param monitorWeather
	 * @param date
	 * @return
	 */
	public static String getImageCodeFromWeather(LocationWeatherInfo monitorWeather, Date date) {
		// "X" is the code for missing data and is drawn as the "ic_na" icon.
		if (monitorWeather == null) {return "X";}
		
		ArrayList<WeatherInfo> forecast = monitorWeather.getForecast();
		ArrayList<SunInfo> sunInfo = monitorWeather.getSunInfoData();
		if (forecast == null) {return "X";} 
		
		WeatherInfo day = null;
		for (int i = 0; i < forecast.size(); i++) {
			if (date.equals(forecast.get(i).getTime())) {
				day = forecast.get(i);
				break;
			}
		}
		if (day == null) {
			return "X";
		}
		SunInfo sun = null;
		if (sunInfo != null) {
			for (int i = 0; i < sunInfo.size(); i++) {
				if (sunInfo.get(i).getTime().getDate() == date.getDate()) {
					sun = sunInfo.get(i);
					break;
				}
			}
		}
		return getImageCodeFromWeather(day, sun);
	}
	
	/** 
	 * Используется для экранов и иконок крупным планом.
	 * Используется для монитора (там другая ЗАДАЧА, потому дублирование метода).
	 * @param day
	 * @param sunInfoData
	 * @return
	 */
	public static Bitmap getImageFromWeather(Context context, WeatherInfo day, ArrayList<SunInfo> sunInfoData, int targetSize) {
		if (day == null) {return getImageFromCode(context, "X", targetSize); }
		
		SunInfo sun = null;
		Date date = day.getTime();
		if (sunInfoData != null) {
			for (int i = 0; i < sunInfoData.size(); i++) {
				// The first entry with the same year, month and day of month is used.
				if (
						sunInfoData.get(i).getTime().getYear() == date.getYear()&&
						sunInfoData.get(i).getTime().getMonth() == date.getMonth()&&
						sunInfoData.get(i).getTime().getDate() == date.getDate()
						) {
					sun = sunInfoData.get(i);
					break;
				}
			}
		}
		return getImageFromWeather(context, day, sun, targetSize);
	}
	
	/** 
	 * Используется для экранов и иконок крупным планом.
	 * Солнце считается всегда над горизонтом.
	 * @param day
	 * @return
	 */
	public static Bitmap getImageFromWeatherOnlySun(Context context, WeatherInfo day, int targetSize) {
		if (day == null) {return getImageFromCode(context, "X", targetSize); }
		
		SunInfo sun = new SunInfo();
		// A 24*60 = 1440 minute day makes IsDay return true before any offset is read.
		sun.setDayDurationMinutes(24 * 60);
		sun.setRiseMinutesOffset(0);
		sun.setRiseMinutesOffset(24 * 60);
		return getImageFromWeather(context, day, sun, targetSize);
	}
	
	/** 
	 * Используется для экранов и иконок крупным планом.
	 * Используется для монитора (там другая ЗАДАЧА, потому дублирование метода).
	 * @param day
	 * @param sunInfoData
	 * @return
	 */
	public static String getImageCodeFromWeather(WeatherInfo day, ArrayList<SunInfo> sunInfoData) {
		if (day == null) {return "X"; }
		
		SunInfo sun = null;
		Date date = day.getTime();
		if (sunInfoData != null) {
			for (int i = 0; i < sunInfoData.size(); i++) {
				if (sunInfoData.get(i).getTime().getDate() == date.getDate()) {
					sun = sunInfoData.get(i);
					break;
				}
			}
		}
		
		return getImageCodeFromWeather(day, sun);
	}
	
	/**
	 * Метод получения кода значка погоды.
	 * @param day
	 * @return
	 */
	private static String getPhenomKey(WeatherInfo day) {
		String child = "";
		
		if (day == null) return null;
		
		
		// A phenomenon code of -1 or lower means none, so fog and hail letters are added only for
		// known codes.
		if (day.getCurrentWeatherCode() > -1) {
			if (PhenomenonsHelper.getIsFogForPhenomenon(day.getCurrentWeatherCode())) {
				child += "F";
			}
			if (PhenomenonsHelper.getIsHailForPhenomenon(day.getCurrentWeatherCode())) {
				child += "G";
			}
		}
		// Each letter is added on its own, so several can stack. For example, wind 9 and
		// temperature 31 give "WH".
		boolean windy = (day.getWindSpeed() >= 8);
		
		if (windy) child += "W";
		if (day.getTemperature() >= 30) child += "H";
		if (day.getTemperature() <= -30) child += "C";
		// Grade 3 or higher adds "M", drawn as the magnet icon.
		if (day.getGrade() >= 3) child += "M";
		return child;
	}
	
	/**
	 * Метод получения кода значка погоды.
	 * @param day
	 * @param sun
	 * @return
	 */
	private static String getWeatherKey(WeatherInfo day, SunInfo sun) {
		// The key is always four letters: day/night, clouds, precipitation and storm, in that
		// order. getImageFromCode reads them by position.
		if (day == null) {
			return "X"; 
		}
		String child = null;
		// Каждая строка - параметр. Состоит из одного или двух символов.
		// day / night
		if (day.getClouds() == 3) {
			child = "N";
		} else if (IsDay(sun, day.getTime())) {
			child = "S";
		} else {
			child = "M";
		}
		
		// clouds
		//Семейство значков с облаками включает все погодные условия без дополнительных значков
		//(типа грозы, дождя, снега, сильного ветра и т.п.)
		boolean storm = (day.getStorm()>0 || PhenomenonsHelper.getIsStormForPhenomenon(day.getCurrentWeatherCode()));
		// A storm or any precipitation type forces the full-cloud "C", even under light cloud.
		if ( day.getClouds() > 1 || storm || day.getPrecipitationType() != 0) {
			child += "C";
		} else if (
				day.getClouds() > 0 && 
				day.getPrecipitation() == 0 
				) {
			child += "H";
		} else if (
				day.getClouds() > 0 || day.getPrecipitation() > 0
				) {
			child += "S";
		} else {
			child += "N";
		}

		// rain/snow/none
		if (day.getPrecipitationType() == 1) { //дождь
			// More than 2 counts as a downpour. For example, 3 gives "F", or "D" with wind, while
			// 1 gives "R" or "W".
			if (day.getPrecipitation() > PRECIPITATION_L_MAX) { //ливень
				if (isWind(day.getWindSpeed())) { // ветер
					child += "D";
				} else {
					child += "F";
				}
			} else if (day.getPrecipitation() > 0) { //дождь
				if (isWind(day.getWindSpeed())) { // ветер
					child += "W";
				} else {
					child += "R";
				}
			} else {
				child += "N";
			}
		} else if (day.getPrecipitationType() == 2) { //снег
			if (day.getPrecipitation() > PRECIPITATION_L_MAX) { //снегопад
				if (isWind(day.getWindSpeed())) { // ветер
					child += "Z";
				} else {
					child += "O";
				}
			} else if (day.getPrecipitation() > 0) { //снег
				if (isWind(day.getWindSpeed())) { // ветер
					child += "A";
				} else {
					child += "S";
				}
			} else {
				child += "N";
			}
		} else {
			child += "N";
		}
		
		if (storm) {
			child += "S";
		} else {
			child += "N";
		}
		return child;
	}
	
	// Гранить для осадков, при которых считается, что это ливень.
	private static final int PRECIPITATION_L_MAX = 2; //TODO настроить значения 
	
	/**
	 * Определение ветреной ли погоды (если ветер - значок ветра должен быть дорисован, если есть место).
	 * @param windMs
	 * @return
	 */
	private static boolean isWind(double windMs) {
		// The speed is rounded first, so 2.5 counts as wind and 2.4 does not.
		return (Math.round(windMs) >= 3);
	}

	/**
	 * Находится ли в данный момент солнце над горизонтом.
	 * @param sun
	 * @param date
	 * @return
	 */
	private static boolean IsDay(SunInfo sun, Date date) {
		if (sun == null ) {
			return false;
		}
		if (sun.getDayDurationMinutes() == 0) {
			return false;
		}
		if (sun.getDayDurationMinutes() == 1440) {
			return true;
		}
		
		// cl is the current time shifted by the location's timezone offset, read as GMT fields.
		Calendar cl = Calendar.getInstance(TimeZone.getTimeZone( "GMT"));
		cl.add(Calendar.MINUTE, sun.getTimezoneOffset());
		Calendar cl2 = Calendar.getInstance(TimeZone.getTimeZone( "GMT"));
		
		cl2.setTimeInMillis(date.getTime()); 
		// The later of the shifted current time and the given date is used, so a past date is
		// judged at the present time.
		if (cl.getTime().getTime() > cl2.getTime().getTime()) {
			cl2 = cl;
		}
		
		// Minutes since midnight. For example, 06:30 gives 390.
		int min = cl2.get(Calendar.MINUTE) + cl2.get(Calendar.HOUR_OF_DAY) * 60;
		// If rise is after set, the day spans midnight. Day is then before set or after rise.
		if (sun.getRiseMinutesOffset() > sun.getSetMinutesOffset()) {
			
			return (
					(min < sun.getSetMinutesOffset()) ||
					(min >= sun.getRiseMinutesOffset()) 
					);
			
		} else {
			
			return (
					(min >= sun.getRiseMinutesOffset()) &&
					(min < sun.getSetMinutesOffset()) ||
					(sun.getRiseMinutesOffset() - 24 * 60 >= min) //возможно где-то неправильно считается
					);
			
		}
	}

	/**
	 * Получение иконки для напрмер таблицы. Это собственно основной метод.
	 * @param context
	 * @param code
	 * @return
	 */
	public static Bitmap getImageFromCode(Context context, String code, int targetSize) {
		return getImageFromCode(context, code, targetSize, true);
	}
	
	/**
	 * Получение иконки погоды.
	 * @param context
	 * @param code
	 * @return
	 */
	public static Bitmap getImageFromCode(Context context, String code, int dpHeight, boolean first) {
		
		// A null or empty code has no icon and returns null, not "ic_na".
		if (code == null || code.equals("")) {
			return null;
		}
		SkinManager skinManager;
		try {
			skinManager = new SkinManager(context, context.getResources(), first);
		} catch (SkinManagerError e) {
			e.printStackTrace();
			return null;
		}
	
		if (code.equals("X")) {
			return skinManager.getBitmap(context, "ic_na", dpHeight);
		}
		float prescaler = 1;
		// The sun or moon is cropped by CROP_PRESCALER only when clouds are none, small or
		// changeable, so it fits beside the smaller cloud. Full cloud "C" keeps it at full scale.
		if (code.charAt(0) != 'N' 
				&& 
				(
					code.charAt(1) == 'N' ||  // no clouds
					code.charAt(1) == 'S' ||  // small clouds
					code.charAt(1) == 'H' // changeable clouds
				)
			) {
			prescaler = CROP_PRESCALER;
		}
		Bitmap bitmapResult = null; // должна возвращаться
		Canvas canvasResult = null; // Только если bitmapNewest успешно создан (> null).
		Bitmap bitmapNewest = null; // Могут быть null.
		
		// day / night
		switch (code.charAt(0)) {
		case 'S': // Day
			bitmapNewest = skinManager.getBitmap(context, "ic_sun", dpHeight, prescaler);
			break;
		case 'M': // Night
			bitmapNewest = skinManager.getBitmap(context, "ic_moon", dpHeight, prescaler);
			break;
			// ошибкой не считается - например при отсутствии данных.
		case 'N': break; // N
		default : break;
		}
		if (bitmapNewest != null) {
			// The skin bitmap is copied as mutable so the Canvas can draw over it without changing
			// the skin's own bitmap.
			bitmapResult = bitmapNewest.copy(bitmapNewest.getConfig(), true);
			if (bitmapResult == null) {
				return skinManager.getBitmap(context, "ic_na", dpHeight);
			}
			bitmapNewest = null;
			 canvasResult = new Canvas(bitmapResult);
		}
		
		// rain/snow/none
		if (code.charAt(1) == 'S') {
			// rain / snow
			switch (code.charAt(2)) {
				case 'R':
					bitmapNewest = skinManager.getBitmap(context, "ic_rain_small", dpHeight);
					break;
				case 'S':
					bitmapNewest = skinManager.getBitmap(context, "ic_snow_small", dpHeight);
					break;
				case 'O':
					bitmapNewest = skinManager.getBitmap(context, "ic_snowfall_small", dpHeight);
					break;
				case 'W':
					bitmapNewest = skinManager.getBitmap(context, "ic_rain_wind_small", dpHeight);
					break;
				case 'Z': // Сильный снегопад потом.
					bitmapNewest = skinManager.getBitmap(context, "ic_snowfall_wind_small", dpHeight);
					break;
				case 'A':
					bitmapNewest = skinManager.getBitmap(context, "ic_snow_wind_small", dpHeight);
					break;
				case 'F':
					bitmapNewest = skinManager.getBitmap(context, "ic_rainfall_small", dpHeight);
					break;
				case 'D': // Сильный ливень потом.
					bitmapNewest = skinManager.getBitmap(context, "ic_rainfall_wind_small", dpHeight);
					break;
				case 'N': break;
				default : break;
			}
		} else {
			// rain / snow
			switch (code.charAt(2)) {
			case 'R':
				bitmapNewest = skinManager.getBitmap(context, "ic_rain", dpHeight);
				break;
			case 'S':
				bitmapNewest = skinManager.getBitmap(context, "ic_snow", dpHeight);
				break;
			case 'O':
				bitmapNewest = skinManager.getBitmap(context, "ic_snowfall", dpHeight);
				break;
			case 'W':
				bitmapNewest = skinManager.getBitmap(context, "ic_rain_wind", dpHeight);
				break;
			case 'Z': // Сильный снегопад потом.
				bitmapNewest = skinManager.getBitmap(context, "ic_snowfall_wind", dpHeight);
				break;
			case 'A':
				bitmapNewest = skinManager.getBitmap(context, "ic_snow_wind", dpHeight);
				break;
			case 'F':
				bitmapNewest = skinManager.getBitmap(context, "ic_rainfall", dpHeight);
				break;
			case 'D': // Сильный ливень потом.
				bitmapNewest = skinManager.getBitmap(context, "ic_rainfall_wind", dpHeight);
				break;
			case 'N': break;
			default : break;
			}
		}
		// Layers are drawn in order: sun or moon, then precipitation, then clouds, then lightning,
		// then extras. The first bitmap found becomes the base copy.
		if (bitmapNewest != null) {
			if (canvasResult == null) {
				bitmapResult = bitmapNewest.copy(bitmapNewest.getConfig(), true);
				canvasResult = new Canvas(bitmapResult);
				bitmapNewest = null;
			} else {
				canvasResult.drawBitmap(bitmapNewest, 0, 0, null);
				bitmapNewest = null;
			}
		}

		// clouds
		switch (code.charAt(1)) {
			case 'S': 
				bitmapNewest = skinManager.getBitmap(context, "ic_cloud_small", dpHeight);
				break;
			case 'C':  
				bitmapNewest = skinManager.getBitmap(context, "ic_cloud", dpHeight);
				break;
			case 'H': 
				// разступивишиеся облака
				bitmapNewest = skinManager.getBitmap(context, "ic_cloud_changeable", dpHeight);  
				break;
			case 'N': break; // N
			default : break;
		}
		if (bitmapNewest != null) {
			if (canvasResult == null) {
				bitmapResult = bitmapNewest.copy(bitmapNewest.getConfig(), true);
				canvasResult = new Canvas(bitmapResult);
				bitmapNewest = null;
			} else {
				canvasResult.drawBitmap(bitmapNewest, 0, 0, null);
				bitmapNewest = null;
			}
		}
		
		// storm
		if (bitmapResult == null) {
			return null;
		}
		switch (code.charAt(3)) {
			case 'N': break;// nothing
			// lightning
			case 'S': 
				bitmapNewest = skinManager.getBitmap(context, "ic_lightning", dpHeight);
				break;  
			default : break;
		}
		
		if (bitmapNewest != null) {
			// lightning
			canvasResult.drawBitmap(bitmapNewest, 0, 0, null);
			bitmapNewest = null;
		}
		String extraCode = ""; 
		// extra data
		if (code.length() > 4) {
			extraCode = code.substring(4);
		}
		
		// строка начиная с 5-го символа - дополнительные картинки
		if (extraCode != null) {
			// The extra letters H, C and G draw nothing here. They only change how the magnet is
			// cropped.
			for (int i = 0; i < extraCode.length(); i++) {
				switch (extraCode.charAt(i)) {
					case 'H': break;// nothing
					case 'C': break;// nothing
					case 'W': 
						bitmapNewest = skinManager.getBitmap(context, "ic_wind", dpHeight);
						if (bitmapNewest != null) {
							canvasResult.drawBitmap(bitmapNewest, 0, 0, null);
						}
					break;
					case 'F': 
						bitmapNewest = skinManager.getBitmap(context, "ic_fog", dpHeight);
						if (bitmapNewest != null) {
							canvasResult.drawBitmap(bitmapNewest, 0, 0, null);
						}
					break;
					case 'M':
						if (extraCode.contains("H") || extraCode.contains("C") || extraCode.contains("G")) {
							bitmapNewest = skinManager.getBitmap(context, "ic_magnet", dpHeight);
						} else {
							// The magnet is cropped only when no H, C or G letter is present.
							bitmapNewest = skinManager.getBitmap(context, "ic_magnet", dpHeight, CROP_MAGNETIC);
						}
						if (bitmapNewest != null) {
							canvasResult.drawBitmap(bitmapNewest, 0, 0, null);
						}
					break;
					default : break;
				}
			}
		}
		return bitmapResult;
	}
	
}
