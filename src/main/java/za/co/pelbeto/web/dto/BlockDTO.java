/*
 * Holds one block's planting details, its cultivar link and its weight and limit settings as a
 * serializable data object for the client. Lombok generates a getter and a setter for each field,
 * and each setter returns this so calls chain.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class BlockDTO implements INgDataType<BlockDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The NotNull marks take effect only when the object goes through Bean Validation; the plain
     * setters accept null.
     */
    @NotNull
    private UUID id;
    @NotNull
    private String blockNumber;
    private String name;
    @NotNull
    private Integer plantYear;
    @NotNull
    private Integer year;
    private String variety;
    private String rootStock;
    private Double betweenRow;
    private Double inRow;
    private Integer totalStocks;
    private Double area;
    private String wateringSystem;
    private String shade;

    private UUID cultivarId;
    private String cultivarName;

    /**
     * Nothing here checks that each low value sits below its high partner, such as berrySizeLow
     * against berrySizeHigh.
     */
    @NotNull
    private Double berryWeight;
    @NotNull
    private Double berrySizeLow;
    @NotNull
    private Double berrySizeHigh;
    @NotNull
    private Double lowLimit;
    @NotNull
    private Double highLimit;
    @NotNull
    private Double tareLowLimit;
    @NotNull
    private Double tareHighLimit;
    @NotNull
    private Double lockoutLowLimit;
    @NotNull
    private Double lockoutDelay;
    private Integer fileNumber;
    private Integer checksum;
    private Boolean deleted;
    /**
     * This count is set on its own and is not derived from the size of the list below.
     */
    private Integer missingGraders;
    private List<InstructionMissingGraderDetailsDTO> missingGraderInformation = new ArrayList<>();

    private LocalDateTime lastModified;
}
