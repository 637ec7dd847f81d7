/*
 * Serializable grader row with chained Lombok accessors. It is used for the missing-grader lists
 * of session lines. The id travels as text, and the numbers and flag are boxed, so any of them may
 * be null.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A grader as the web client lists it under its server.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class GraderDTO implements INgDataType<GraderDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Integer graderNumber;
    private Integer stationNumber;
    private Boolean enabled;
    private String status;
}
