package ru.privara.gmgraphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

import ru.privara.gmgraphics.svg.GMSVGManager;
import ru.privara.gmlog.GMLog;

/**
 * Кэш иконок, хранящей результат исполнения {@link ru.privara.gmgraphics.svg.GMSVGManager}
 *
 */

public class GMImageCache {

	/** Папка с SVG изображениями для прогноза погоды */
	private static final String SVG_WEATHER_DIRECTORY = "svg_weather";

	/** Папка с SVG изображениями для индикаторов */
	private static final String SVG_WEATHER_INDICATOR_DIRECTORY = "svg_indicator";

	/** Папка с PNG изображениями, полученными из SVG */
	private static final String IMAGE_DIRECTORY = "/png";

	/** тэг для лога **/
	private static final String LOG_TAG ="GMGrafics.GMImageCache";

	@ImageAling
	public static final int ALIGN_TOP = 0;
	public static final int ALIGN_CENTER = 1;

	@Retention(RetentionPolicy.SOURCE)
	public @interface ImageAling {}


	private static GMImageCache mGMImageCache;	// Единственный объект класса
    private String mBaseImagePath = "";
    private final AssetManager mAssetManager; // ассет менеджер

	/**
	 * Определяем базовый путь к файлам и получаем ассет менеджер
	 */
	@SuppressLint("NewApi")
    private GMImageCache(Context context) {
		File storage;
		// From API 23 the PNG cache lives in the no-backup directory so generated files are not
		// included in backups.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            storage = context.getNoBackupFilesDir();
        } else {
			storage = context.getFilesDir();
		}

        // If no storage directory is returned, the base path stays empty and file paths start at
        // "/png".
        if (storage != null) {
			mBaseImagePath = storage.getAbsolutePath();
        }

        mAssetManager = context.getAssets();

    }

	/**
	 * Возвращает единственный экземпляр класса {@link ru.privara.gmgraphics.GMImageCache}.
	 * @param context контекст приложения.
	 * @return экземпляр кэша.
	 */
	public static GMImageCache getInstance(Context context) {
		// The first call fixes the context; later calls ignore their argument. There is no
		// locking, so two threads can each create an instance.
		if (mGMImageCache == null) {
			mGMImageCache = new GMImageCache(context);
		}
		return mGMImageCache;
	}

    /**
     * Метод для получения иконки.
     *
     * @param iconName - имя файла ресурса.
     * @param iconSize - размер иконки.
     * @return - отрисованное изображение.
     */
    public Bitmap getWeatherIcon(final String iconName, final int iconSize) {
        return getBitmap(SVG_WEATHER_DIRECTORY, iconName, iconSize, 0);
    }

	/**
	 * Метод для получения иконок индикаторов.
	 *
	 * @param iconName - имя файла ресурса.
	 * @param iconSize - размер иконки.
	 * @param rotate - угол поворота иконки.
     * @return - отрисованное изображение.
	 */
	public Bitmap getIndicatorIcon(final String iconName, final int iconSize, final int rotate) {
			return getBitmap(SVG_WEATHER_INDICATOR_DIRECTORY, iconName, iconSize, rotate);
	}

    /**
     * Метод для получения иконок в квадратном формате.
     *
     * @param iconName - имя файла ресурса.
     * @param iconSize - размер иконки.
	 * @return - отрисованное изображение.
     */
    public Bitmap getSquareWeatherIcon(final String iconName, final int iconSize) {
        return getSquareWeatherIcon(iconName, iconSize, ALIGN_TOP);
    }

    /**
     * Метод для получения иконок в квадратном формате.
     *
     * @param iconName   - имя файла ресурса.
     * @param iconSize   - размер иконки.
     * @param imageAling - выравнивание по центру -  ALIGN_CENTER, по верхней границе - ALIGN_TOP.
	 * @return - отрисованное изображение.
     */
    public Bitmap getSquareWeatherIcon(final String iconName, final int iconSize, @ImageAling final int imageAling) {
        Bitmap iconBitmap;

        if (mCachedImages== null) {
            mCachedImages = new HashMap<String, Bitmap>();
        }

        // The square key differs from the plain key built in getBitmap, so the square PNG and the
        // source icon are stored as separate files. It names the alignment too, so a top-aligned
        // and a centred icon are kept apart.
        String key = "square_" + iconName + "_" + String.valueOf(iconSize) + "_" + String.valueOf(imageAling);
        if (!mCachedImages.containsKey(key)) {
           iconBitmap = getWeatherIcon(iconName, iconSize);

           // A null icon or one that is already square goes back to the caller without being
           // cached under the square key, so the next call repeats the lookup.
           if (iconBitmap == null || iconBitmap.getWidth() == iconBitmap.getHeight()) {
                GMLog.send_i(LOG_TAG, "Стандартная иконка квадратная: %s", iconName);
                return iconBitmap;
            }

			GMLog.send_i(LOG_TAG, "Создание квадратной иконки: %s", key);
            // The canvas is iconSize by iconSize, so an icon taller than iconSize is cropped at
            // the bottom. With ALIGN_CENTER and a 48x30 icon at size 48, the top offset is
            // (48-30)/2 = 9.
            Bitmap newIconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newIconBitmap);

            switch (imageAling) {
                // Any value other than ALIGN_CENTER falls through to top alignment.
                default:
                case ALIGN_TOP:
                    canvas.drawBitmap(iconBitmap, 0, 0, null);
                    break;
                case ALIGN_CENTER:
                    canvas.drawBitmap(iconBitmap, 0, (iconSize - iconBitmap.getHeight()) / 2, null);
                    break;
            }

            saveBitmap(newIconBitmap, getIconFilePath(key));
            mCachedImages.put(key, newIconBitmap);
        }

        return mCachedImages.get(key);
    }

	/**
	 * Метод для получения иконок.
	 *
	 * @param directory - папка с ресурсами SVG.
	 * @param iconName - имя файла ресурса.
	 * @param w - ширина ресурса.
	 * @param angle - угол поворота ресусра.
	 * @return - отрисованное изображение.
	 */
	public Bitmap getBitmap(String directory, final String iconName, final int w, final int angle) {

		if (mCachedImages == null) {
			mCachedImages = new HashMap<>();
		}

		// The key joins name, width and angle with separators, so "a1" at width 2 ("a1_2_0") and "a"
		// at width 12 ("a_12_0") stay apart.
		String key = iconName + "_" + String.valueOf(w) + "_" + String.valueOf(angle);

		if (!mCachedImages.containsKey(key)) {
			Bitmap iconBitmap;

			// The disk copy is checked before rendering SVG; a file left by an earlier run is used
			// even if the asset has since changed.
			iconBitmap = getIconFromFile(key);

			if (iconBitmap != null) {
				mCachedImages.put(key, iconBitmap);
			}

			if (iconBitmap == null) {
				try {
					String filePath = directory + '/' + iconName + ".svg";
					iconBitmap = GMSVGManager.getBitmap(mAssetManager, filePath, w);
					if (angle != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(angle);
						int w_bitmap = iconBitmap.getWidth();
						int h_bitmap = iconBitmap.getHeight();
						// Rotation grows the bitmap to fit the turned image. The second
						// createBitmap crops the centre back to the original size, e.g. a 40x40
						// icon turned 45 degrees becomes about 57x57 and is cut back to 40x40 from
						// offset (8, 8).
						Bitmap bmp_rotate = Bitmap.createBitmap(iconBitmap, 0, 0, iconBitmap.getWidth(), iconBitmap.getHeight(), matrix, true);
						iconBitmap = Bitmap.createBitmap(
								bmp_rotate,
								(bmp_rotate.getWidth() - w_bitmap) / 2,
								(bmp_rotate.getHeight() - h_bitmap) / 2,
								w_bitmap,
								h_bitmap);
					}
					// The rotated result is saved, so later calls with the same angle skip both
					// rendering and rotation.
					saveBitmap(iconBitmap, getIconFilePath(key));
				} catch (IOException e) {
					e.printStackTrace();
					// On a failed SVG read nothing is cached, so the next call tries the asset
					// again.
					iconBitmap = null;
				}
			}

			if (iconBitmap != null) {
				mCachedImages.put(key, iconBitmap);
			}
		}

		return mCachedImages.get(key);
	}

    /**
	 * Загружаем битмап из файла с путём {@code iconName}.
     *
	 * @param iconName - название иконки
     *
	 * @return - битмап
	 */
	private Bitmap getIconFromFile(String iconName) {
		String path = getIconFilePath(iconName);
        return BitmapFactory.decodeFile(path);
	}

	/**
	 * Метод формирует строку с полным путём файла.
	 *
	 * @param iconName полное наименование файла
	 *
     * @return полный путь к файлу
	 */
	private String getIconFilePath(String iconName) {
		return mBaseImagePath + IMAGE_DIRECTORY + '/' + iconName + ".png";
	}

	/**
	 * Метод сохраняет изображение на диск.
     *
	 * @param bm    - изображение, которое нужно сохранить.
	 * @param filePath - строка полного пути к файлу.
	 *
	 */
	private void saveBitmap(Bitmap bm, String filePath) {
		if (bm == null) {
			return;
		}

		File file = new File(filePath);
		// The parent directory is taken from the text before the last slash, so filePath must
		// contain one; getIconFilePath always adds it.
		File dir = new File(filePath.substring(0, filePath.lastIndexOf("/")));

		//проверяем существует ли данный путь, если нет то создаём
		if (!dir.exists()) {dir.mkdirs();}

		try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Хранилище иконок, ключ строка, состоящая из имени файла и размера,
	 * значение Bitmap.
	 */
	private HashMap<String, Bitmap> mCachedImages;

	/**
	 * Deletes cached PNG files but keeps the in-memory map, so bitmaps already loaded are still
	 * returned after this call.
	 */
	public boolean clearImageDirectory(Context context) {
		File dir = new File(mBaseImagePath + IMAGE_DIRECTORY);
		if (!dir.exists())
			return true;

		try {
			File[] files = dir.listFiles();
			// listFiles can return null; the resulting exception is caught and reported as false.
			for (File file : files) {
                file.delete();
			}
		} catch (Exception e) {
			return false;
		}

		// From API 23 the old cache under getFilesDir is also removed, including its directory.
		// Errors there are ignored and the result is still true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			File files_dir = context.getFilesDir();
            if (files_dir == null) {
                return true;
            }

			dir = new File(files_dir.getAbsolutePath() + IMAGE_DIRECTORY);
			if (!dir.exists())
				return true;
			try {
				File[] files = dir.listFiles();
                for (File file : files) {
                    file.delete();
				}
                dir.delete();
			} catch (Exception e) {}
		}
		return true;
	}

}
