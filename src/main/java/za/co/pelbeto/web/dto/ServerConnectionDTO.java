/*
 * Serializable grader server connection with chained Lombok accessors, pairing the server's id
 * with the COM port it uses.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The COM port a grader server is connected on.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class ServerConnectionDTO implements INgDataType<ServerConnectionDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Boxed, so null means no port has been given.
     */
    private Integer comPort;
}
