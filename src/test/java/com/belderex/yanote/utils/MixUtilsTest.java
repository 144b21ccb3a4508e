package com.belderex.yanote.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MixUtilsTest {

	/** Radius scale of the map's seek bar: 50 m to 50 km, and getPointsFromExp inverts getExpFromPoints. */
	@Test
	public void radiusScaleIsInvertible() {
		assertEquals(50, MixUtils.getExpFromPoints(0), 1e-9);
		assertEquals(50000, MixUtils.getExpFromPoints(100), 1e-6);
		for (int p = 0; p <= 100; p++) {
			assertEquals(p, MixUtils.getPointsFromExp(MixUtils.getExpFromPoints(p)));
		}
	}

	/** Picture file helpers give null for a null, empty or missing path and for a null bitmap or Base64 string. */
	@Test
	public void pictureHelpersGiveNullForNothing() {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		assertNull(MixUtils.getBase64StringFromFile(null));
		assertNull(MixUtils.getBase64StringFromFile(""));
		assertNull(MixUtils.getBase64StringFromFile(new File(dir, "missing.jpg").getPath()));
		assertNull(MixUtils.getSavedBitmapFileName(dir, null));
		assertNull(MixUtils.getSavedBase64TempFileName(dir, null));
		assertEquals(0, dir.list((d, name) -> name.startsWith("picture_")).length);
	}
}
