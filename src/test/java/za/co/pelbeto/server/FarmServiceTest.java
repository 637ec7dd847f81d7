/*
 * Checks the farm service and the packing shed service against storage, going through
 * GraderSystemCalls.call for each call. The reload helper drops a farm from the service cache and
 * fetches it again, so what the tests then read is what was stored, not the object they hold. The
 * tests cover creating and updating a farm, a pack instruction whose packing material must point
 * at the farm's material again after loading, and a shed whose scanners are added and removed.
 */
package za.co.pelbeto.server;

import com.guicedee.client.IGuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackingMaterial;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingShedService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.server.GraderSystemCalls.call;
import static za.co.pelbeto.server.GraderSystemCalls.newFarm;

class FarmServiceTest
{
	/**
	 * One service instance from the injector, shared by the tests of this class.
	 */
	private final IFarmService<?> farms = IGuiceContext.get(IFarmService.class);

	private Farm<?> reload(UUID id)
	{
		// Clearing the cache first forces getFarm to read the stored farm.
		call((s, system, token) -> farms.removeCache(s, id, system, token));
		return call((s, system, token) -> farms.getFarm(s, id, system, token));
	}

	@Test
	void farmCreatedIsFoundAgainAfterTheCacheIsCleared()
	{
		String name = "farm-" + UUID.randomUUID();
		Farm<?> farm = new Farm();
		// Only name, printer and PPLB flag are set, so the script number and report server are
		// left unset.
		farm.setId(UUID.randomUUID()).setName(name).setPrinterPPLB(true).setPrinterName("Zebra");
		Farm<?> created = call((s, system, token) -> farms.createFarm(s, name, farm, system, token));
		created.setProjectorMessageDuration(90);
		// The update must reach storage, since the reload below reads projectorMessageDuration 90
		// from there.
		call((s, system, token) -> farms.updateFarm(s, created.getId(), created, system, token));

		Farm<?> found = reload(created.getId());
		// A different instance proves the farm was read again rather than handed back from the
		// cache.
		assertNotSame(created, found);
		// the script number and report server it was made without come back as their defaults
		assertEquals(List.of(name, "Zebra", 90, true, 41, "ReportServer"),
		             List.of(found.getName(), found.getPrinterName(), found.getProjectorMessageDuration(), found.isPrinterPPLB(), found.getDatabaseScriptNumber(), found.getReportServerURL()));
		// The id-to-name map and the name lookup must both agree with the stored name.
		assertEquals(name, call((s, system, token) -> farms.farmIdToNameMap(s)).get(created.getId()));
		assertEquals(name, call((s, system, token) -> farms.getFarmName(s, created.getId(), system, token)));
		// an unknown farm is not made up
		assertThrows(RuntimeException.class, () -> call((s, system, token) -> farms.getFarm(s, UUID.randomUUID(), system, token)));
	}

	@Test
	void packInstructionWithOnePackingMaterialIsRelinkedWhenTheFarmIsLoaded()
	{
		Farm<?> farm = newFarm();
		Material<?> box = new Material<>().setId(UUID.randomUUID()).setName("Box");
		// The category holds the same Material instance the instruction uses, so both point at one
		// id.
		farm.getMaterialCategories().add(new MaterialCategory().setId(UUID.randomUUID()).setName("Boxes").setMaterials(List.of(box)));
		PackInstruction instruction = new PackInstruction().setId(UUID.randomUUID()).setName("Loose").setFileNumber(3)
		                                                   .setPackingMaterialsMap(new HashMap<>(Map.of(0, new PackingMaterial().setMaterial(box))));
		farm.getPackInstructions().add(instruction);
		// The farm is written only through updateCache; reload clears the cache first, so the
		// check below passes only if this call also stores it.
		call((s, system, token) -> farms.updateCache(s, farm.getId(), farm, system, token));

		// After loading, the material is reached through the instruction and still carries the
		// name Box.
		assertEquals("Box", reload(farm.getId()).getPackInstruction(instruction.getId()).getPackingMaterialsMap().get(0).getMaterial().getName());
	}

	@Test
	void packingShedWithItsScannersIsKeptInItsFarm()
	{
		Farm<?> farm = newFarm();
		IPackingShedService<?> sheds = IGuiceContext.get(IPackingShedService.class);
		PackingShed<?> shed = new PackingShed<>();
		call((s, system, token) -> sheds.createPackshed(s, farm.getId(), "Main shed", shed, system, token));
		call((s, system, token) -> sheds.addScanner(s, farm.getId(), "Main shed", shed, 7, system, token));
		call((s, system, token) -> sheds.addScanner(s, farm.getId(), "Main shed", shed, 8, system, token));
		// Adding ports 7 and 8 and then removing 7 should leave port 8 alone.
		call((s, system, token) -> sheds.removeScanner(s, farm.getId(), "Main shed", shed, 7, system, token));

		// The shed is found by name in the reloaded farm, still with its original id.
		PackingShed<?> found = reload(farm.getId()).getPackShed("Main shed");
		assertEquals(shed.getId(), found.getId());
		assertEquals(List.of(8), found.getScanners().stream().map(scanner -> scanner.getComPort()).toList());
		// With one shed on the farm, findPackshed by farm id alone returns it.
		assertEquals(shed.getId(), call((s, system, token) -> sheds.findPackshed(s, farm.getId(), system, token)).getId());
		// a shed the farm does not hold is refused
		assertThrows(IllegalArgumentException.class, () -> call((s, system, token) -> sheds.addScanner(s, farm.getId(), "Other", new PackingShed<>().setId(UUID.randomUUID()), 9, system, token)));
	}
}
