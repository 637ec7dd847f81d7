/*
 * Describes one grader reported as missing, by id, grader number and station number plus a
 * message, with chainable Lombok accessors.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class CultivarMissingGraderDetailsDTO implements INgDataType<CultivarMissingGraderDetailsDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No field carries a validation constraint, so any of them may be null.
     */
    private UUID graderId;
    private Integer graderNumber;
    private Integer stationNumber;
    private String message;
}
