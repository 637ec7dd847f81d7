/*
 * Carries three strings, name, oldName and newName, each with a Lombok getter and a chaining
 * setter. It is marked as a JWebMP Angular data type and implements GuicedEE's JSON representation
 * interface. None of the fields is validated or defaulted, so each starts null.
 */
package za.co.pelbeto.web.dto;

import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;
import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@NgDataType
@Getter
@Setter
@Accessors(chain = true)
public class WateringSystemDTO implements INgDataType<WateringSystemDTO>, IJsonRepresentation<WateringSystemDTO>, Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String oldName;
	private String newName;
}
