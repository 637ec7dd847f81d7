/*
 * Serializable group of pack instructions with chained Lombok accessors. It has an id, a name and
 * the group's checksum, and it is referenced from lines and from station details.
 */
package za.co.pelbeto.web.dto.session;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.web.dto.PackInstructionDTO;

/**
 * The five pack instructions a line or station packs, with the group's checksum.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class PackInstructionGroupDTO implements INgDataType<PackInstructionGroupDTO>, Serializable
{

	private static final long serialVersionUID = 1L;

	private UUID id;
	private String name;
	private Integer checksum;
	/**
	 * Five fixed slots rather than a list; a slot never set stays null.
	 */
	private PackInstructionDTO instruction1;
	private PackInstructionDTO instruction2;
	private PackInstructionDTO instruction3;
	private PackInstructionDTO instruction4;
	private PackInstructionDTO instruction5;
}
