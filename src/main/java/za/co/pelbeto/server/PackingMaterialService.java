package za.co.pelbeto.server;

import com.google.inject.Singleton;

import za.co.pelbeto.server.services.IPackingMaterialService;

/**
 * The packing materials of a pack instruction. The pack instruction keeps them in the farm's state
 * (PackInstruction.getPackingMaterialsMap), and the tree calls no member of this service.
 */
@Singleton
public class PackingMaterialService implements IPackingMaterialService<PackingMaterialService>
{
}
