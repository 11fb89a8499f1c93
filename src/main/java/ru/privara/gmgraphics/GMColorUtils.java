package ru.privara.gmgraphics;

import android.graphics.Color;

import com.rennevo.privara.service.PrivaraInformService;

/**
 * Temperature to colour, on the app's own scale (PrivaraInformService.getTemperatureColor, in °C).
 */
public class GMColorUtils {

	public static int getColorByCelsiusTemperature(int temperature) {
		return PrivaraInformService.getTemperatureColor(temperature);
	}

	/**
	 * @param alphaPercent opacity from 0 to 100
	 */
	public static int getColorByCelsiusTemperature(int temperature, int alphaPercent) {
		int color = getColorByCelsiusTemperature(temperature);
		// The integer division drops the fraction: 50 gives alpha 127, 100 gives 255. Values
		// outside 0..100 are not clamped.
		return Color.argb(alphaPercent * 255 / 100, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * The value is brought to whole °C first; for example 68 becomes 20.
	 */
	public static int getColorByFahrenheitTemperature(int temperature) {
		// Math.round on a float: 0 becomes -17.78 and then -18, and 33 becomes 0.56 and then 1.
		return getColorByCelsiusTemperature(Math.round((temperature - 32) / 1.8f));
	}

	public static int getColorByFahrenheitTemperature(int temperature, int alphaPercent) {
		// The same conversion as the single-argument form, then the alpha is applied.
		return getColorByCelsiusTemperature(Math.round((temperature - 32) / 1.8f), alphaPercent);
	}
}
