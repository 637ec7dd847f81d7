/*
 * Describes one watering record tied to a farm by farmId. Lombok generates a getter and a chaining
 * setter for every field. The Jakarta constraints require id and farmId to be non-null and name to
 * be non-blank, but they take effect only when a Validator checks the object.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@NgDataType
@Getter
@Setter
@Accessors(chain = true)
public class WateringDTO implements INgDataType<WateringDTO>, Serializable
{
	private static final long serialVersionUID = 1L;

	@NotNull
	private UUID id;
	@NotNull
	private UUID farmId;
	@NotBlank
	private String name;
	/**
	 * A new instance starts as active, unless setActive changes it, including to null.
	 */
	private Boolean active = true;
	private String notes;
}
