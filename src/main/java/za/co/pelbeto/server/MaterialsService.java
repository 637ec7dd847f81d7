package za.co.pelbeto.server;

import com.google.inject.Singleton;

import za.co.pelbeto.server.services.IMaterialsService;

/**
 * The materials of a farm. The farm keeps its material categories and materials in its own state
 * (Farm.getMaterialCategories), and the tree calls no member of this service.
 */
@Singleton
public class MaterialsService implements IMaterialsService<MaterialsService>
{
}
