/*
 * Serializable scanner settings with chained Lombok accessors: a port number and a flow-control
 * setting held as text.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A barcode scanner of a packing shed: its COM port and flow control.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class ScannerDTO implements INgDataType<ScannerDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so a scanner with no port set carries null rather than 0.
     */
    private Integer comPort;
    private String flow;
}
