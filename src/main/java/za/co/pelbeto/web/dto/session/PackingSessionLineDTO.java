/*
 * Serializable session line with chained Lombok accessors. It holds the line's instruction group
 * and instructions, its stations, the graders missing data, and four separate ResultsDTO totals:
 * overall, scale, barcode and waste.
 */
package za.co.pelbeto.web.dto.session;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.web.dto.GraderDTO;
import za.co.pelbeto.web.dto.PackInstructionDTO;
import za.co.pelbeto.web.dto.PackingSessionStationDTO;

/**
 * A line of a packing session with its instructions, stations and totals.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class PackingSessionLineDTO implements INgDataType<PackingSessionLineDTO>, Serializable
{

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private PackInstructionGroupDTO packInstructionGroupDTO;
	/**
	 * These lists start null, so readers must check before iterating.
	 */
	private List<PackInstructionDTO> instructions;
	private List<PackingSessionStationDTO> stations;
	private List<GraderDTO> missingGraders;
	/**
	 * The four results are independent objects; nothing here adds the scale, barcode or waste
	 * totals into the overall one.
	 */
	private ResultsDTO<?> results;
	private ResultsDTO<?> scaleResults;
	private ResultsDTO<?> barcodeResults;
	private ResultsDTO<?> wasteResults;
}
