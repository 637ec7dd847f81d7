/*
 * Serializable pair of calendar days with chained Lombok accessors. It is used as the valid range
 * in FullCalendarDynamicOptionsDTO.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A range of days of the calendar.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class FullCalendarDynamicOptionsVisibleRangeDTO implements INgDataType<FullCalendarDynamicOptionsVisibleRangeDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Plain LocalDate values carry no time or zone, so each bound is a whole day.
     */
    private LocalDate start;
    private LocalDate end;
}
