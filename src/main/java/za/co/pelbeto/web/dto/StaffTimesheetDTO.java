/*
 * Serializable calendar event with chained Lombok accessors. Its resource id ties it to a
 * SessionTimeSheetResourceDTO row, and it carries the staff number, title, start and end times,
 * and three colour strings.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A timesheet as an event of the web client's calendar: the station is its resource, and the
 * colours show how the staff member is doing.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class StaffTimesheetDTO implements INgDataType<StaffTimesheetDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String resourceId;
    private Integer staffMemberNumber;
    private String title;
    /**
     * OffsetDateTime keeps the offset, so start and end name an exact instant whatever zone the
     * client runs in.
     */
    private OffsetDateTime start;
    private OffsetDateTime end;
    private String backgroundColor;
    private String borderColor;
    private String textColor;
}
