package za.co.pelbeto.server.services;

/**
 * Service contract for the materials of a farm. The tree calls no member of it.
 */
public interface IMaterialsService<J extends IMaterialsService<J>>
{
}
