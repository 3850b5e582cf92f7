/*
 * Checks cycle bounds for a day-8 reference with offset 1: the month's cycle ends on the 8th of
 * the next month and starts on the 9th, the day after the previous cycle ends.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FinancialCycleTest {
    @Test public void aDayCycleEndingNextMonthStartsTheDayAfterThePreviousCycleEnds() {
        JSONObject state = Engine.blank();
        Engine.put(Engine.map(state, "settings"), "forecastReference", Engine.obj("mode", "day", "day", 8, "offset", 1));
        FinancialCycle.Report report = FinancialCycle.report(state, "2026-12", LocalDate.of(2026, 12, 15));
        assertEquals(LocalDate.of(2026, 12, 9), report.start);
        assertEquals(LocalDate.of(2027, 1, 8), report.end);
    }
}
