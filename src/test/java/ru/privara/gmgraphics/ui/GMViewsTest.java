package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.View.MeasureSpec;

import com.rennevo.privara.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the gmgraphics views draw for the values and settings they are given. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GMViewsTest {

	@Test
	public void histogramSettersReachThePaints() {
		GMHistogram view = new GMHistogram(context());
		// The values print as the integers looked up below, such as "20" and "10".
		view.setValues(new ArrayList<>(Arrays.asList(20f, 25f)), new ArrayList<>(Arrays.asList(10f, 12f)), 1);
		view.setMaxValueTextSize(30);
		view.setMinValueTextSize(24);
		view.setWidthLine(8);
		Drawn drawn = draw(measure(view));
		// Texts are keyed by the string drawn, so this holds only while 20f is drawn as "20".
		assertEquals(30f, drawn.texts.get("20"), 0);
		assertEquals(24f, drawn.texts.get("10"), 0);
		// Without this check the loop below would pass with no lines drawn.
		assertFalse(drawn.lines.isEmpty());
		for (float width : drawn.lines) {
			assertEquals(8f, width, 0);
		}
	}

	@Test
	public void histogramGivenOneRowAfterTwoDrawsOnlyThatRow() {
		GMHistogram view = new GMHistogram(context());
		view.setValues(new ArrayList<>(Arrays.asList(20f, 25f)), new ArrayList<>(Arrays.asList(10f, 12f)), 1);
		// One row given after a max and min pair must clear the earlier min row, so its "10" is
		// not drawn.
		view.setValues(new ArrayList<>(Arrays.asList(21f, 22f, 23f)), 1);
		Drawn drawn = draw(measure(view));
		assertTrue(drawn.texts.containsKey("23"));
		assertFalse(drawn.texts.containsKey("10"));

		view.setValues(new ArrayList<>(Arrays.asList(20f, 25f)), new ArrayList<>(Arrays.asList(10f, 12f)), 1);
		// The overload without the last argument must clear the min row too.
		view.setValues(new ArrayList<>(Arrays.asList(21f, 22f, 23f)));
		assertFalse(draw(measure(view)).texts.containsKey("10"));
	}

	@Test
	public void sunProgressGivenAfterMeasureDrawsItsArc() {
		// Measured before setInfo, so the arc has to be sized from info that arrives after the
		// size is known.
		GMSunProgress view = measure(new GMSunProgress(context()));
		view.setInfo(0.5f, GMSunProgress.SHOW_MODE_DAY, 20, "\u00B0C");
		assertTrue(draw(view).arcs.get(0).width() > 0);
	}

	/** Each text drawn with its paint's size, each line's stroke width and each arc's oval. */
	static class Drawn extends Canvas {
		final Map<String, Float> texts = new HashMap<>();
		final List<Float> lines = new ArrayList<>();
		final List<RectF> arcs = new ArrayList<>();

		Drawn() {
			super(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// A text drawn twice keeps the size of its last drawing.
			texts.put(text, paint.getTextSize());
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			lines.add(paint.getStrokeWidth());
		}

		@Override
		public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
			// Copied, so a RectF the view reuses for later arcs does not change what was recorded.
			arcs.add(new RectF(oval));
		}
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static <V extends View> V measure(V view) {
		// Width fixed at 400 px; the height is left for the view to choose.
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return view;
	}

	private static Drawn draw(View view) {
		Drawn canvas = new Drawn();
		view.draw(canvas);
		return canvas;
	}
}
