/*
 * Marker type with no fields and no Lombok accessors. Only its type and serialization identity
 * exist on the server side.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

/**
 * A display screen of a packing shed. The web client keeps its settings; no field of it is read
 * on the server.
 */
@NgDataType
public class MonitorDTO implements INgDataType<MonitorDTO>, Serializable {

    private static final long serialVersionUID = 1L;
}
