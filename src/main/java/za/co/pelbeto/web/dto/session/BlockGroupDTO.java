package za.co.pelbeto.web.dto.session;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

import lombok.Generated;

import za.co.pelbeto.web.dto.BlockDTO;

/**
 * This represents blocks at a station and their contained quantities when created
 */
@NgDataType
public class BlockGroupDTO
		implements INgDataType<BlockGroupDTO>, Serializable
{
	private static final long serialVersionUID = 1L;
	
	private BlockDTO block1;
	private BlockDTO block2;
	private BlockDTO block3;
	private BlockDTO block4;
	private BlockDTO block5;
	
	public BlockGroupDTO()
	{
	
	}
	
	@Generated
	public BlockDTO getBlock1()
	{
		return block1;
	}
	
	@Generated
	public BlockDTO getBlock2()
	{
		return block2;
	}
	
	@Generated
	public BlockDTO getBlock3()
	{
		return block3;
	}
	
	@Generated
	public BlockDTO getBlock4()
	{
		return block4;
	}
	
	@Generated
	public BlockDTO getBlock5()
	{
		return block5;
	}
	
	@Generated
	public BlockGroupDTO setBlock1(BlockDTO block1)
	{
		this.block1 = block1;
		return this;
	}
	
	@Generated
	public BlockGroupDTO setBlock2(BlockDTO block2)
	{
		this.block2 = block2;
		return this;
	}
	
	@Generated
	public BlockGroupDTO setBlock3(BlockDTO block3)
	{
		this.block3 = block3;
		return this;
	}
	
	@Generated
	public BlockGroupDTO setBlock4(BlockDTO block4)
	{
		this.block4 = block4;
		return this;
	}
	
	@Generated
	public BlockGroupDTO setBlock5(BlockDTO block5)
	{
		this.block5 = block5;
		return this;
	}
}
