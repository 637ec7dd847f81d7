/*
 * Carries the state of one station in a packing session: its station and grader numbers, staff
 * count, names, status, results and groupings. The setters return the instance so calls can be
 * chained.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.web.dto.session.BlockGroupDTO;
import za.co.pelbeto.web.dto.session.PackInstructionGroupDTO;
import za.co.pelbeto.web.dto.session.PackingSessionDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

@Setter
@Getter
@NgDataType
@Accessors(chain = true)
public class PackingSessionStationDTO implements INgDataType<PackingSessionDTO>
{
    @NotNull
    private UUID id;
    @NotNull
    private PackInstructionGroupDTO packInstructionGroup;
    @NotNull
    private Integer stationNumber;
    @NotNull
    private Integer graderNumber;
    @NotNull
    private Integer staffCountAtStation;
    @NotNull
    private String status;
    @NotNull
    private String stationFullName;
    @NotNull
    private String stationShortName;
    @NotNull
    private ResultsDTO results;
    private List<GraderDTO> missingInstructions;
    private List<GraderDTO> missingGraders;
    private List<GraderDTO> missingStaff;
    /**
     * Primitive booleans default to false when never set.
     */
    @NotNull
    private boolean selected;
    @NotNull
    private boolean intake;
    /**
     * Unlike packInstructionGroup, the block group may be left null.
     */
    private BlockGroupDTO blockGroup;
}
