/*
 * Serializable calendar resource row with chained Lombok accessors. It carries an id, the group it
 * sits under and its label.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A station as a row (resource) of the web client's timesheet calendar, grouped by line.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class SessionTimeSheetResourceDTO implements INgDataType<SessionTimeSheetResourceDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * StaffTimesheetDTO.resourceId refers to this id to place an event on this row.
     */
    private String id;
    private String groupName;
    private String title;
}
