/*
 * Marker type with no fields and no accessors. Only its presence in
 * PackingSessionMetaDataDTO.steps matters on the server.
 */
package za.co.pelbeto.web.dto.session;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

/**
 * The set-up steps of a packing session the web client has marked done. It keeps them itself;
 * the server only makes sure the metadata carries one.
 */
@NgDataType
public class PackingSessionCompletedStepsDTO implements INgDataType<PackingSessionCompletedStepsDTO>, Serializable
{

	private static final long serialVersionUID = 1L;
}
