/*
 * Serializable station row with chained Lombok accessors. It holds grader and station numbers, the
 * staff count, the line name and the instruction group. It also holds the station's weighed,
 * scanned and waste figures and the times of its last transactions.
 */
package za.co.pelbeto.web.dto.session;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A station's details and totals within a packing session, with its pack instruction group.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class StationDetailsDTO implements INgDataType<StationDetailsDTO>, Serializable
{

	private static final long serialVersionUID = 1L;

	private String id;
	private Integer graderNumber;
	private Integer stationNumber;
	private Integer staffCountAtStation;
	private String lineName;
	private PackInstructionGroupDTO packInstructionGroupDTO;
	private Double weighedBoxes;
	private Double weighedPallets;
	private Double weighedEkwCount;
	private Double weighedEkwEquivalent;
	private Double scannedBoxes;
	private Double scannedPallets;
	private Double scannedEkwCount;
	private Double scannedEkwEquivalent;
	private Double wastePercentageScale;
	private Double wastePercentageBarcode;
	/**
	 * Counts are Double here, where ResultsDTO holds the matching counts as Integer.
	 */
	private Double totalWeighedCount;
	private Double totalWeighedWeight;
	private Double totalScannedCount;
	private Double totalScannedWeight;
	private Double totalWasteCount;
	private Double totalWasteWeight;
	/**
	 * OffsetDateTime here, where ResultsDTO's first-transaction times are LocalDateTime with no
	 * offset.
	 */
	private OffsetDateTime timeOfLastWeighedTransaction;
	private OffsetDateTime timeOfLateScannedTransaction;
}
