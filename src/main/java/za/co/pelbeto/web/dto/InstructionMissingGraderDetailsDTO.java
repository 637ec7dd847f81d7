/*
 * Serializable row naming one grader that lacks an instruction's current checksum. It carries the
 * grader's line and a status and note, and PackInstructionDTO holds a list of these.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A grader that lacks the current checksum of a block or pack instruction.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class InstructionMissingGraderDetailsDTO implements INgDataType<InstructionMissingGraderDetailsDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A UUID here, where GraderDTO carries its grader id as text.
     */
    private UUID graderId;
    private Integer graderNumber;
    private Integer stationNumber;
    private UUID lineId;
    private String lineName;
    private String status;
    private String note;
}
