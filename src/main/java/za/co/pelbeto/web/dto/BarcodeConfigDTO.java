/*
 * Serializable data holder for a packing shed's label printing: the layout to use and the
 * directory printed files are saved to. Lombok supplies getters and setters that return the object
 * for chaining.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How a packing shed prints box labels.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class BarcodeConfigDTO implements INgDataType<BarcodeConfigDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    private String layoutId;
    private String printSaveDirectory;
}
