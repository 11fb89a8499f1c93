/*
 * Renders SVG files from the app assets into ARGB_8888 bitmaps through AndroidSVG. The first
 * getBitmap draws onto a square canvas sized from the requested width, enlarged for tall
 * documents, stretches the document into it, then crops the result back to the document's aspect
 * ratio. A missing file there falls back to nodata.svg in the same folder. The second getBitmap
 * renders at an exact size over a solid colour. Parse errors are logged and yield null, while
 * other I/O errors reach the caller.
 */
package ru.privara.gmgraphics.svg;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.FileNotFoundException;
import java.io.IOException;

import ru.privara.gmlog.GMLog;

public class GMSVGManager {

    private static final String LOG_TAG = "GMSVGManager";

    public static Bitmap getBitmap(AssetManager am, String file, int bitmapWidth) throws IOException {
        Bitmap bitmap = null;

        try {
            SVG svg = null;
            try {
                // The fallback path keeps everything up to the last "/", so "icons/a.svg" becomes
                // "icons/nodata.svg"; with no slash, lastIndexOf gives -1 and the asset root is
                // used.
                svg = SVG.getFromAsset(am, file);
            } catch (FileNotFoundException e) {
                // файл не найден - используем заглушку из той же папки
                svg = SVG.getFromAsset(am, file.substring(0, file.lastIndexOf("/") + 1) + "nodata.svg");
            }
            float aspectRatio = svg.getDocumentAspectRatio();
            float docHeight = svg.getDocumentHeight();
            float docWidth = svg.getDocumentWidth();

            // The square side is the requested width, or for a tall document its height at the
            // same scale: a 100x200 document with width 50 gives factor 0.5 and side 100.
            int initWH = bitmapWidth;
            if(docHeight > docWidth){
                float koef = ((float)bitmapWidth) / docWidth;
                initWH = (int) (docHeight * koef);
            }
            bitmap = Bitmap.createBitmap(initWH, initWH, Bitmap.Config.ARGB_8888);
            Canvas bmcanvas = new Canvas(bitmap);
            svg.setDocumentHeight(initWH);
            svg.setDocumentWidth(initWH);

            svg.renderToCanvas(bmcanvas, new RectF(0, 0, initWH, initWH));
            if(aspectRatio != 1f){
                if(aspectRatio > 1f) {
                    // Wide documents lose equal bands at the top and bottom: side 100 with ratio 2
                    // gives indent 25 and a 100x50 result.
                    int indent = (int) Math.abs((initWH - (initWH / aspectRatio))/2);
                    bitmap = Bitmap.createBitmap(bitmap, 0, indent, initWH, (initWH - indent * 2));
                }else if(aspectRatio < 1f) {
                    // Tall documents are cut back to the requested width around the centre: side
                    // 100 with width 50 gives indent 25 and a 50x100 result.
                    int indent = Math.abs((initWH - (bitmapWidth))/2);
                    bitmap = Bitmap.createBitmap(bitmap, indent, 0, (bitmapWidth), initWH);
                }
            }

        } catch (SVGParseException e) {
            GMLog.send_e(LOG_TAG, e.getMessage());
        }
        return bitmap;
    }

    public static Bitmap getBitmap(AssetManager am, String file, int width, int height, int color) throws IOException {
        Bitmap bitmap = null;

        try {
            SVG svg = SVG.getFromAsset(am, file);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas bmcanvas = new Canvas(bitmap);
            // The background is filled before rendering so transparent parts of the SVG show this
            // colour.
            bmcanvas.drawColor(color);
            svg.setDocumentHeight(height);
            svg.setDocumentWidth(width);
            svg.renderToCanvas(bmcanvas, new RectF(0, 0, width, height));
        } catch (SVGParseException e) {
            GMLog.send_e(LOG_TAG, e.getMessage());
        }
        return bitmap;
    }
}
