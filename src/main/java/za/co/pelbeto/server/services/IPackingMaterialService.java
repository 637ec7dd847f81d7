package za.co.pelbeto.server.services;

/**
 * Service contract for the packing materials of a pack instruction. The tree calls no member of
 * it.
 */
public interface IPackingMaterialService<J extends IPackingMaterialService<J>>
{
}
