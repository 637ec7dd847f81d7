/*
 * Exports a season's session reports twice under one year and checks that only the second export
 * is kept, then removes the year and checks that no report is left.
 */
package za.co.pelbeto.web.dto;

import org.junit.jupiter.api.Test;
import za.co.pelbeto.web.dto.reports.SeasonReportDTO;
import za.co.pelbeto.web.dto.reports.SessionReportDTO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import static org.junit.jupiter.api.Assertions.*;

class DataExporterTest
{
	private static SessionReportDTO session(String name)
	{
		// Whole seconds, with the plan time one hour before the start and an empty
		// scale-or-barcode list.
		LocalDateTime start = LocalDateTime.now().withNano(0);
		return new SessionReportDTO().setId(UUID.randomUUID())
		                             .setSessionName(name)
		                             .setSessionPlanTime(start.minusHours(1))
		                             .setSessionStartTime(start)
		                             .setScaleOrBarcode(new ArrayList<>());
	}

	@Test
	void aSecondExportOfASeasonReplacesTheFirst()
	{
		DataExporter exporter = new DataExporter();
		// a year of its own, the database is shared
		int year = ThreadLocalRandom.current().nextInt(100_000, 1_000_000);
		try
		{
			// Each export reports true, and the second, holding only Wednesday, replaces Monday
			// and Tuesday.
			assertTrue(exporter.exportSeasonResults(year, List.of(session("Monday"), session("Tuesday"))).await().indefinitely());
			assertTrue(exporter.exportSeasonResults(year, List.of(session("Wednesday"))).await().indefinitely());
			SeasonReportDTO season = exporter.getSeasonReport(year).await().indefinitely();
			assertEquals(year, season.getYear());
			assertEquals(List.of("Wednesday"), season.getSessionReports().stream().map(SessionReportDTO::getSessionName).toList());
		}
		finally
		{
			// Removal runs in finally, so a failed assertion still leaves the shared database
			// without this year.
			assertTrue(exporter.removeSeasonResults(year).await().indefinitely());
		}
		// Once removed, the year's report reads back as null.
		assertNull(exporter.getSeasonReport(year).await().indefinitely());
	}
}
