/*
 * Checks how ForecastHandler places and shapes forecast values. Using a zone, holidays and
 * business hours, it skips weekend days and hours outside the working day when it lays out future
 * timestamps. It then checks the value options: negatives suppressed and integer reporting,
 * percentage reporting, and refusal of count and percentage together. Each call builds 72 hourly
 * points that end at a fixed Friday afternoon in UTC.
 */
package com.norvatia.ml.timeseries.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.IntToDoubleFunction;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ForecastShapingTest {

	private static final ZoneId UTC = ZoneId.of("UTC");
	/** The last point: Friday 2026-12-11 14:00 UTC. */
	private static final ZonedDateTime LAST = ZonedDateTime.of(2026, 12, 11, 14, 0, 0, 0, UTC);

	private static JSONObject forecast(IntToDoubleFunction shape, ForecastParameters parameters) throws MLException {
		ArrayList<Long> timestamps = new ArrayList<>();
		ArrayList<Double> series = new ArrayList<>();
		for (int t = 0; t < 72; t++) {
			// Point t lies 71 - t hours before LAST, so the last point sits at LAST and the
			// forecast starts in the following hour.
			timestamps.add(LAST.minusHours(71 - t).toInstant().toEpochMilli());
			series.add(shape.applyAsDouble(t));
		}
		return new ForecastHandler().forecast(timestamps, series, parameters).getForecast();
	}

	private static List<String> instants(JSONObject forecast) {
		List<String> instants = new ArrayList<>();
		// Millisecond keys here all have the same number of digits, so the string order of the
		// TreeSet is also the time order.
		for (String timestamp : new TreeSet<>(forecast.keySet())) {
			ZonedDateTime instant = ZonedDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(timestamp)), UTC);
			// Each instant is written as the first three letters of the day and the hour, such as
			// "FRI 15".
			instants.add(instant.getDayOfWeek().toString().substring(0, 3) + " " + instant.getHour());
		}
		return instants;
	}

	@Test
	void skipsHolidaysAndHoursOutsideBusinessHoursAndShapesValues() throws Exception {
		IntToDoubleFunction seasonal = ForecastHandlerTest.SEASONAL;
		ForecastParameters businessDays = new ForecastParameters().setForecast(10).setZoneId(UTC).setHolidays("saturday,sunday");

		// Hour 17 is still included, then Saturday and Sunday are skipped and Monday resumes at 9.
		assertEquals(List.of("FRI 15", "FRI 16", "FRI 17", "MON 9", "MON 10", "MON 11", "MON 12", "MON 13", "MON 14", "MON 15"),
				instants(forecast(seasonal, new ForecastParameters().setForecast(10).setZoneId(UTC)
						.setHolidays("saturday,sunday").setBusinessHours("0900-1700"))));
		// With holidays but no business hours, every Friday hour up to 23 is kept and Monday
		// starts at 0.
		assertEquals(List.of("FRI 15", "FRI 16", "FRI 17", "FRI 18", "FRI 19", "FRI 20", "FRI 21", "FRI 22", "FRI 23", "MON 0"),
				instants(forecast(seasonal, businessDays)));

		IntToDoubleFunction falling = t -> 150 - 4 * t;
		for (Object value : forecast(falling, new ForecastParameters().setForecast(5).setSuppressNegatives(true).setReportAsInteger(true)).toMap().values()) {
			double number = ((Number) value).doubleValue();
			assertTrue(number >= 0 && number == Math.rint(number), "non-negative integer: " + number);
		}
		for (Object value : forecast(t -> 90 + 2 * t, new ForecastParameters().setForecast(5).setAsPercentage(true)).toMap().values()) {
			// Every value is reported as 100, even though the line keeps rising.
			assertEquals(100, ((Number) value).doubleValue(), 1e-9);
		}
		MLException both = assertThrows(MLException.class,
				() -> forecast(falling, new ForecastParameters().setAsCount(true).setAsPercentage(true)));
		// Count and percentage together are refused with code 4126.
		assertTrue(both.getMessage().startsWith("4126"));
	}
}
