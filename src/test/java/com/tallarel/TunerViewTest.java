/*
 * Checks TunerView on its own, built from the application context: its scale setters reject zero
 * and negative values, and measuring gives a half-circle shape, width twice the height.
 */
package com.tallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TunerViewTest {

    @Test
    public void rejectsNonPositiveScales() {
        TunerView gauge = new TunerView(RuntimeEnvironment.getApplication());
        assertThrows(IllegalArgumentException.class, () -> gauge.setMaxCent(0));
        assertThrows(IllegalArgumentException.class, () -> gauge.setMajorTickStep(-10));
    }

    @Test
    public void measuresAHalfCircle() {
        TunerView gauge = new TunerView(RuntimeEnvironment.getApplication());
        // An exact 800 by 600 spec gives 600 by 300; the 2:1 ratio wins over the spec.
        gauge.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        assertEquals(600, gauge.getMeasuredWidth());
        assertEquals(300, gauge.getMeasuredHeight());
        // With no width limit and at most 200 high, the width is derived as 2 × 200 = 400.
        gauge.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertEquals(400, gauge.getMeasuredWidth());
        assertEquals(200, gauge.getMeasuredHeight());
        // With no limit on either side, the width comes out 0.
        gauge.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(0, gauge.getMeasuredWidth());
    }
}
