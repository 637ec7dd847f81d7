/*
 * Serializable pack instruction with chained Lombok accessors. It holds the weight and size
 * limits, bonus and token rates, the per-box and per-pallet counts with their warnings, and three
 * material images. It also carries the graders that lack its checksum and label totals, overall
 * and per day.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A pack instruction as the web client edits it. The file number travels as text.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class PackInstructionDTO implements INgDataType<PackInstructionDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    private UUID id;
    private String name;
    private String description;
    private String fileNumber;
    private Boolean deleted;
    private Double berryWeight;
    private Double berrySizeLow;
    private Double berrySizeHigh;
    private Double lowLimit;
    private Double highLimit;
    private Double unitWeight;
    private Integer unitsPerPallet;
    private Integer unitsPerBox;
    private Double centsBonusPerStaffMember;
    private Double tokenRating;
    private Double tokenEkwRate;
    private Double tareLowLimit;
    private Double tareHighLimit;
    private Double lockoutLowLimit;
    private Double lockoutDelay;
    private Integer checksum;
    /**
     * A count kept apart from missingGraderInformation; nothing in this class keeps the two in
     * step.
     */
    private Integer missingGraders;
    /**
     * Starts as an empty list, so callers can add rows without a null check unless a setter
     * replaces it with null.
     */
    private List<InstructionMissingGraderDetailsDTO> missingGraderInformation = new ArrayList<>();
    private MaterialDTO image1;
    private MaterialDTO image2;
    private MaterialDTO image3;
    private Integer boxCountWarning;
    private Integer boxCountReached;
    private Integer palletCountWarning;
    private Integer palletCountReached;
    private Integer totalPrinted;
    private Integer totalScanned;
    private BarcodeBatchSummaryDTO summary;
    /**
     * LinkedHashMap keeps days in the order they were put, not sorted by date, so the client sees
     * insertion order.
     */
    private Map<LocalDate, BarcodeBatchSummaryDTO> dailySummaries = new LinkedHashMap<>();
}
