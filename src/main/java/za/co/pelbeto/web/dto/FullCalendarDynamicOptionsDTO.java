/*
 * Serializable calendar options holder with chained Lombok accessors, marked with NgDataType for
 * the web client. It pairs a day range with a scroll time.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Calendar settings sent with a session's timesheets: the days it may show and where it scrolls to.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class FullCalendarDynamicOptionsDTO implements INgDataType<FullCalendarDynamicOptionsDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A start and end day pair, as held by FullCalendarDynamicOptionsVisibleRangeDTO.
     */
    private FullCalendarDynamicOptionsVisibleRangeDTO validRange;
    /**
     * A full date and time, although only its time part matters for scrolling within a day.
     */
    private LocalDateTime scrollTime;
}
