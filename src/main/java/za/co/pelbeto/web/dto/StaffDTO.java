/*
 * Serializable staff member with chained Lombok accessors. It holds identity, contact details, the
 * RFID tag as number and text, and its starting, current and previous stations. It also holds the
 * enabled flag, last change time, current shed name and the count of graders missing the record.
 */
package za.co.pelbeto.web.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A staff member as the web client edits it, with the fields of PackingStaff; the id is the
 * staff member's UUID as text.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class StaffDTO implements INgDataType<StaffDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * JsonAlias makes Jackson also accept a "staffID" property when reading, while writing still
     * uses "staffId".
     */
    @JsonAlias({"staffID"})
    private Integer staffId;
    private String title;
    private String firstName;
    private String lastName;
    private String userName;
    private String gender;
    /**
     * The tag as a number; the text form beside it is a separate field, and nothing here keeps the
     * two in step.
     */
    private Integer rfid;
    private String rfTagString;
    private Integer startingStationNumber;
    private Integer currentStationNumber;
    private Integer previousStationNumber;
    private String idNumber;
    private String contactNumber;
    private String emergencyContactNumber;
    private Boolean enabled;
    /**
     * LocalDateTime carries no offset, so the client reads it as a wall-clock time.
     */
    private LocalDateTime lastModifiedDate;
    private String currentPackshedName;
    private Integer missingGraders;
}
