/*
 * PieUtils draws a three-slice pie into a bitmap, and the test checks the bitmap's size and how
 * its pixels split among the slice colours. NATIVE graphics mode is needed so the bitmap holds
 * real rendered pixels that getPixel can read back.
 */
package com.velveria.tdlink.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.velveria.tdlink.tm.util.PieUtils;
import com.velveria.tdlink.tm.view.PieDetailsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Issue 7: the pie is drawn into a bitmap with one slice per item in its share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PieTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void slicesTakeTheirShares() {
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		List<PieDetailsItem> items = new ArrayList<PieDetailsItem>();
		items.add(new PieDetailsItem(50, colors[0]));
		items.add(new PieDetailsItem(30, colors[1]));
		items.add(new PieDetailsItem(20, colors[2]));

		// With 100 passed as the size, the bitmap is expected to be 112 px square.
		Bitmap pie = PieUtils.drawPie(RuntimeEnvironment.getApplication(), 100, items, 100, false, true);

		assertEquals(112, pie.getWidth());
		assertEquals(112, pie.getHeight());
		int[] counts = new int[3];
		for (int x = 0; x < pie.getWidth(); x++) {
			for (int y = 0; y < pie.getHeight(); y++) {
				for (int i = 0; i < 3; i++) {
					// Only exact colour matches are counted, so blended anti-aliased edge pixels
					// belong to no slice.
					if (pie.getPixel(x, y) == colors[i]) {
						counts[i]++;
					}
				}
			}
		}
		int total = counts[0] + counts[1] + counts[2];
		// A 100 px circle holds about 7850 pixels, a few hundred of them on anti-aliased edges
		assertTrue("pixels " + total, total > 7000);
		double[] shares = { 0.5, 0.3, 0.2 };
		for (int i = 0; i < 3; i++) {
			// A tolerance of 0.02 means the first slice passes with any share from 0.48 to 0.52 of
			// the counted pixels.
			assertEquals("share of slice " + i, shares[i], counts[i] / (double) total, 0.02);
		}
	}
}
