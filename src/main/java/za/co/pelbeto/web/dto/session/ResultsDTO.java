/*
 * Mutable totals holder with chained Lombok accessors, typed by J so that add returns the caller's
 * own subtype. add merges another result into this one in place, using the two sum overloads and
 * earlier for nulls and times. It then recomputes the four percentages from the merged weights.
 * packingSessionId and both per-hour maps are never touched by add.
 */
package za.co.pelbeto.web.dto.session;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.TreeMap;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The totals of a session, line, station or pack instruction as the web client shows them:
 * scanned (barcode), weighed (scale) and waste figures, with per-hour breakdowns.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class ResultsDTO<J extends ResultsDTO<J>> implements INgDataType<J>, Serializable
{

	private static final long serialVersionUID = 1L;

	private String packingSessionId;
	private Double target;
	private Integer scannedUnits;
	private Double scannedBoxes;
	private Double scannedPallets;
	private Double scannedBonusEkw;
	private Double scannedEkwCount;
	private Double scannedEkwEquivalent;
	private Double scannedBonusCents;
	private Integer weighedUnits;
	private Double weighedBoxes;
	private Double weighedPallets;
	private Double weighedBonusEkw;
	private Double weighedEkwCount;
	private Double weighedEkwEquivalent;
	private Double weighedBonusCents;
	private Integer totalScannedCount;
	private Double totalScannedWeight;
	private Integer totalWeighedCount;
	private Double totalWeighedWeight;
	private Integer totalWasteCount;
	private Double totalWasteWeight;
	private Integer locks;
	private Double wastePercentageVsScale;
	private Double wastePercentageBarcode;
	private Double weightPercentageScale;
	private Double weightPercentageBarcode;
	private LocalDateTime timeOfFirstWeighedTransaction;
	private LocalDateTime timeOfFirstScannedTransaction;
	/**
	 * TreeMap keeps the hours in time order; its values are raw ResultsDTO. add does not merge
	 * these maps, so a merged result keeps only this object's breakdown.
	 */
	private TreeMap<LocalDateTime, ResultsDTO> perHourWeighedTotals;
	private TreeMap<LocalDateTime, ResultsDTO> perHourScannedTotals;

	/**
	 * Adds another result into this one, as when the figures of several pack instructions make one
	 * hour. Counts, weights, EKW and bonus figures are summed, the earlier first times kept, and the
	 * percentages worked out again from the summed weights. The target stays this one's unless it
	 * has none.
	 */
	public J add(ResultsDTO<?> other)
	{
		// A null other leaves every field as it was, percentages included.
		if (other == null)
		{
			return (J) this;
		}
		// Each sum treats null as absent: null plus 3 gives 3, and only null plus null stays null,
		// so a figure missing on both sides is never turned into zero.
		scannedUnits = sum(scannedUnits, other.scannedUnits);
		scannedBoxes = sum(scannedBoxes, other.scannedBoxes);
		scannedPallets = sum(scannedPallets, other.scannedPallets);
		scannedBonusEkw = sum(scannedBonusEkw, other.scannedBonusEkw);
		scannedEkwCount = sum(scannedEkwCount, other.scannedEkwCount);
		scannedEkwEquivalent = sum(scannedEkwEquivalent, other.scannedEkwEquivalent);
		scannedBonusCents = sum(scannedBonusCents, other.scannedBonusCents);
		weighedUnits = sum(weighedUnits, other.weighedUnits);
		weighedBoxes = sum(weighedBoxes, other.weighedBoxes);
		weighedPallets = sum(weighedPallets, other.weighedPallets);
		weighedBonusEkw = sum(weighedBonusEkw, other.weighedBonusEkw);
		weighedEkwCount = sum(weighedEkwCount, other.weighedEkwCount);
		weighedEkwEquivalent = sum(weighedEkwEquivalent, other.weighedEkwEquivalent);
		weighedBonusCents = sum(weighedBonusCents, other.weighedBonusCents);
		totalScannedCount = sum(totalScannedCount, other.totalScannedCount);
		totalScannedWeight = sum(totalScannedWeight, other.totalScannedWeight);
		totalWeighedCount = sum(totalWeighedCount, other.totalWeighedCount);
		totalWeighedWeight = sum(totalWeighedWeight, other.totalWeighedWeight);
		totalWasteCount = sum(totalWasteCount, other.totalWasteCount);
		totalWasteWeight = sum(totalWasteWeight, other.totalWasteWeight);
		locks = sum(locks, other.locks);
		// Targets are never added together: merging a target of 50 with one of 40 keeps 50, and
		// only a null target takes the other's.
		if (target == null)
		{
			target = other.target;
		}
		// Merging 08:15 with 07:50 keeps 07:50; a null time takes the other side's value.
		timeOfFirstWeighedTransaction = earlier(timeOfFirstWeighedTransaction, other.timeOfFirstWeighedTransaction);
		timeOfFirstScannedTransaction = earlier(timeOfFirstScannedTransaction, other.timeOfFirstScannedTransaction);
		// Missing waste counts as 0. Example: weighed 90 and waste 10 give 10 / 100 × 100 = 10%
		// waste and 90 / 100 × 100 = 90% weight, so each pair sums to 100.
		double waste = totalWasteWeight == null ? 0 : totalWasteWeight;
		// A null or zero weighed weight skips the recompute and leaves the scale percentages as
		// they were; this also avoids 0 / 0 when waste is zero too.
		if (totalWeighedWeight != null && totalWeighedWeight != 0)
		{
			wastePercentageVsScale = waste / (totalWeighedWeight + waste) * 100.0;
			weightPercentageScale = totalWeighedWeight / (totalWeighedWeight + waste) * 100.0;
		}
		// The same computation against scanned weight. It is checked on its own, so one pair can
		// be recomputed while the other keeps its earlier values.
		if (totalScannedWeight != null && totalScannedWeight != 0)
		{
			wastePercentageBarcode = waste / (totalScannedWeight + waste) * 100.0;
			weightPercentageBarcode = totalScannedWeight / (totalScannedWeight + waste) * 100.0;
		}
		// Returns this object cast to J, so calls can chain; the cast is unchecked and assumes J
		// is this object's own type.
		return (J) this;
	}

	private static Double sum(Double a, Double b)
	{
		// A null on either side returns the other side unchanged; only two values produce a new
		// Double.
		return a == null ? b : b == null ? a : Double.valueOf(a + b);
	}

	private static Integer sum(Integer a, Integer b)
	{
		// a + b is int addition, so a total past Integer.MAX_VALUE wraps to a negative number.
		return a == null ? b : b == null ? a : Integer.valueOf(a + b);
	}

	private static LocalDateTime earlier(LocalDateTime a, LocalDateTime b)
	{
		// Null loses to any time. On equal times isBefore is false and b is returned, which is the
		// same instant.
		return a == null ? b : b == null || a.isBefore(b) ? a : b;
	}
}
