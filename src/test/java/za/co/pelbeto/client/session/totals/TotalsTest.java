/*
 * Checks the totals kept per station and per session for weighings, using plain objects with no
 * server behind them. Weighings go into a station's ScaleTotalsType for a pack instruction, and
 * every weighing carries file number 7, the instruction's own. The station sums them into counts,
 * EKW, boxes, bonus and waste share, bucketed by quarter-hour. The first test also round-trips the
 * totals through the JSON mapper; the second adds a weighing to SessionTotals and then deducts it
 * again.
 */
package za.co.pelbeto.client.session.totals;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class TotalsTest
{
	/**
	 * Weighings added to a station's totals for a pack instruction give its counts, EKW and bonus,
	 * split into quarter-hours, and the totals read back the same from their stored JSON.
	 */
	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	void stationTotalsAndBonus() throws Exception
	{
		PackingSession<?> session = new PackingSession();
		// These settings give the target of 2 EKW that the bonus asserts below count from, at 50
		// cents per EKW above it.
		session.getBonusStructure().setTargetReachEKW(4.5).setNumberOfUnitsOfTargetReachEKW(2).setPayTheStaffMemberCentsPerEKWThereafter(50);
		PackInstruction pi = new PackInstruction().setId(UUID.randomUUID()).setName("Blue").setFileNumber(7)
		                                          .setUnitWeight(1.5).setUnitsPerBox(6).setUnitsPerPallet(60);
		Station<?> station = new Station<>().setStationNumber(3);

		// The totals object the station holds for this session and instruction; adding to it
		// changes the station sums read below.
		ScaleTotalsType scale = station.getScaleResult(session, pi);
		scale.addMeasurementUnit(unit(9, 13.5, OffsetDateTime.parse("2026-01-05T10:37:42+02:00")));
		scale.addMeasurementUnit(unit(3, 4.5, OffsetDateTime.parse("2026-01-05T10:50:00+02:00")));
		// Waste goes to a separate result, so it stays out of the scale count of 12 but enters the
		// waste share.
		station.getWasteResult().addMeasurementUnit(unit(1, 1.5, OffsetDateTime.parse("2026-01-05T10:51:00+02:00")));

		// 12 units of 1.5 kg are 4 EKW; 2 above the target of 2 pay 50 cents each.
		assertEquals(12, station.getScaleTotalCount());
		assertEquals(4.0, station.getScaleTotalEkwCount(), 1e-9);
		// 12 units at 6 per box make 2 boxes.
		assertEquals(2.0, station.getScaleTotalBoxes(), 1e-9);
		assertEquals(2.0, station.getScaleTotalBonusEkw(), 1e-9);
		assertEquals(2.0, scale.getScaleBonusEKW(session), 1e-9);
		// 2 bonus EKW at 50 cents each give 100 cents.
		assertEquals(100.0, station.getScaleTotalBonusCents(), 1e-9);
		// Waste share is waste kg over all kg: 1.5 / (13.5 + 4.5 + 1.5) × 100, about 7.69 percent.
		assertEquals(1.5 / 19.5 * 100, station.getScaleWastePercentage(), 1e-9);
		// 10:37:42 falls in the 10:30 bucket and 10:50 in the 10:45 bucket, so there are two
		// buckets.
		assertEquals(2, scale.getPerHourTotals().size());
		assertEquals(9, scale.getPerHourTotals().get(OffsetDateTime.parse("2026-01-05T10:30:00+02:00")).getUnitCount());

		ObjectMapper mapper = IJsonRepresentation.getObjectMapper();
		// The whole map, keyed by pack instruction id, is written and read back; the TypeReference
		// keeps ScaleTotalsType as the value type so its fields can be read.
		Map<UUID, ScaleTotalsType> read = mapper.readValue(mapper.writeValueAsBytes(station.getScaleResults()), new TypeReference<Map<UUID, ScaleTotalsType>>() {});
		ScaleTotalsType back = read.get(pi.getId());
		assertEquals(12, back.getUnitCount());
		assertEquals(100.0, back.getBonusCents(), 1e-9);
		// The 10:45 bucket and the first weighing time survive the round trip; isEqual compares
		// instants, not offsets.
		assertEquals(3, back.getPerHourTotals().get(OffsetDateTime.parse("2026-01-05T10:45:00+02:00")).getUnitCount());
		assertTrue(back.getTimeOfFirstWeighedTransaction().isEqual(OffsetDateTime.parse("2026-01-05T10:37:42+02:00")));

		// A unit without a created date is counted in the current quarter-hour.
		scale.addMeasurementUnit(unit(6, 9.0, null));
		assertEquals(3, scale.getPerHourTotals().size());
		// The current bucket starts at most 15 minutes before now, so its key is later than 16
		// minutes ago.
		assertTrue(scale.getPerHourTotals().lastKey().isAfter(OffsetDateTime.now().minusMinutes(16)));
		// The 12 earlier units plus these 6 make 18.
		assertEquals(18, station.getScaleTotalCount());
	}

	/**
	 * A weighing taken back out of a session's totals when the bonus is paid per instruction unit.
	 */
	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	void deductionWhenPaidPerInstructionUnit()
	{
		PackingSession<?> session = new PackingSession();
		session.getBonusStructure().setTargetReachEKW(4.5).setPayPerInstructionUnit(true);
		Farm<?> farm = new Farm();
		// The instruction has file number 7, like every unit the helper builds.
		farm.getPackInstructions().add(new PackInstruction().setId(UUID.randomUUID()).setFileNumber(7).setUnitWeight(1.5).setUnitsPerBox(6).setUnitsPerPallet(60));
		SessionTotals<?> totals = new SessionTotals();
		totals.updateTotals(unit(9, 13.5, OffsetDateTime.now()), session, farm, 1);
		totals.deduct(unit(9, 13.5, OffsetDateTime.now()), farm, session);
		// After the same weighing is deducted, both count and EKW are back at zero.
		assertEquals(List.of(0, 0.0), List.of(totals.getTotalWeighedCount(), totals.getWeighedEkwCount()));
	}

	/**
	 * Every unit gets file number 7, so it belongs to the instruction each test builds with that
	 * number.
	 */
	private static PackingMeasurementUnit unit(int count, double kgs, OffsetDateTime created)
	{
		return new PackingMeasurementUnit().setCount(count).setKgs(kgs).setCreatedDate(created).setPackInstructionFileNumber(7);
	}
}
