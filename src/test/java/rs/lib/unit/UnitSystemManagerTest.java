/*
 * Checks that UnitSystemManager converts values from the "cwf" units into the current system's
 * units and formats them, and that its changed event reaches a listener once for two unit changes.
 */
package rs.lib.unit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class UnitSystemManagerTest {
	// values come in the "cwf" units: c, mps, mbar, mm
	@Test
	public void formatsInEachSystem() {
		UnitSystemManager manager = new UnitSystemManager();

		manager.setCurrentSystem("us");
		// 20 °C is 20 × 9/5 + 32 = 68 °F; 10 m/s is about 22.4 mph, shown as 22; 1013.25 mbar ÷
		// 33.864 gives 29.92 inches.
		assertEquals("68.0\u00B0F", manager.format("temperature", 20f, true));
		assertEquals("22 mph", manager.format("wind_speed", 10f, true));
		assertEquals("29.92\"", manager.format("pressure", 1013.25f, true));

		manager.setCurrentSystem("metric");
		assertEquals("20.0\u00B0C", manager.format("temperature", 20f, true));
		// Both 0.04 and -0.04 °C round to one decimal and must show as 0.0, not as -0.0.
		assertEquals("0.0\u00B0C", manager.format("temperature", 0.04f, true));
		assertEquals("0.0\u00B0C", manager.format("temperature", -0.04f, true));
		// 10 m/s × 3.6 = 36 km/h; pressure in hPa drops its fraction, but the trend keeps one
		// decimal.
		assertEquals("36 km/h", manager.format("wind_speed", 10f, true));
		assertEquals("1013 hPa", manager.format("pressure", 1013.25f, true));
		assertEquals("-1.5 hPa", manager.format("pressure_trend", -1.5f, true));

		manager.setCurrentSystem("uk");
		assertEquals("22 mph", manager.format("wind_speed", 10f, true));
		assertEquals("1013 mbar", manager.format("pressure", 1013.25f, true));

		// a custom system holds what the settings screen stored: strings that are not literals
		UnitSystem custom = manager.setCurrentSystem("custom");
		// These expectations hold only if names are matched by content, not by reference: -20 °C
		// gives -20 × 1.8 + 32 = -4 °F, and 5 mm is 0.5 cm.
		custom.setUnit("temperature", new String("f"));
		custom.setUnit("pressure", new String("in"));
		custom.setUnit("rain_rate", new String("cm"));
		assertEquals("-4.0\u00B0F", manager.format(new String("temperature"), -20f, true));
		assertEquals("29.92\"", manager.format("pressure", 1013.25f, true));
		assertEquals("0.5 cm", manager.format("rain_rate", 5f, true));
	}

	@Test
	public void changeOfTheFirstSystemReachesTheManager() {
		UnitSystemManager manager = new UnitSystemManager();
		final List<Object> events = new ArrayList<>();
		manager.changed.add(new EventListener<Object>() {
			@Override
			public void onEvent(Object e) {
				events.add(e);
			}
		});
		manager.getCurrentSystem().setUnit("temperature", "c");
		manager.getCurrentSystem().setUnit("wind_speed", "kph");
		// The main looper runs before counting, so a change posted to it arrives; the two setUnit
		// calls must yield exactly one event.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, events.size());
	}
}
