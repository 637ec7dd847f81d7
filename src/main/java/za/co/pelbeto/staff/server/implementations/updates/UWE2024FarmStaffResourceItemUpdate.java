/*
 * Stores a serialised snapshot of each farm's staff as a resource item and records the new item's
 * id on the farm. update resolves the GraderSystem and its identity token, then creates the
 * FarmStaffResourceItem classification and resource type. It then visits each farm in turn through
 * runSequentially. Farms that already carry a staff resource item id are skipped, so a rerun only
 * touches farms without one. Failures are logged and passed on to the caller rather than turned
 * into a result.
 */
package za.co.pelbeto.staff.server.implementations.updates;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IStaffService;

@SortedUpdate(sortOrder = 803, taskCount = 5, force = false)
@Log4j2
public class UWE2024FarmStaffResourceItemUpdate implements ISystemUpdate, IUWESystem
{
	@Inject
	private IResourceItemService<?> resourceItemService;
	@Inject
	private IClassificationService<?> classificationService;

	/**
	 * Folds the tasks into one chain in list order, and each task is subscribed only after the
	 * previous one completes. This keeps all work on the shared session strictly serial, and the
	 * first failure skips the rest. A null or empty list yields a completed void Uni.
	 */
	private Uni<Void> runSequentially(List<Uni<Void>> tasks) {
		if (tasks == null || tasks.isEmpty()) {
			log.debug("Nothing to run – empty task list for sequential execution");
			return Uni.createFrom().voidItem();
		}

		Uni<Void> chain = Uni.createFrom().voidItem();
		for (Uni<Void> task : tasks) {
			chain = chain.chain(() -> task);
		}
		return chain;
	}

	@Override
	public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		log.info("🚀 Starting Farm Staff Resource Item Update with session: {}", session.hashCode());
		logProgress("Staff Update", "Create Staff Resource Item.....");

		// The steps run in a fixed order: classification, then resource type, then the farm pass.
		// The farm pass therefore starts only after the type has been created.
		return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
				.chain(system ->
						IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
								.chain(identityToken ->
								{
									log.debug("📋 Creating staff resource item classifications and types with session: {}", session.hashCode());

									// Get services
									IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
									IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

									// Create classifications sequentially
									return createClassifications(session, system, identityToken)
											.chain(() -> createResourceTypes(session, system, identityToken))
											.chain(() -> processFarms(session, farmService, staffService, system, identityToken))
											.onItem().invoke(() -> {
												// Runs only on success. The failure path below logs
												// on its own and keeps the failure, because this
												// chain has no recovery.
												log.info("✅ Farm Staff Resource Item Update completed successfully");
												logProgress("Staff Update", "Finished caching the farms staff members into a resource item");
											})
											.onFailure().invoke(err -> log.error("❌ Error in Farm Staff Resource Item Update", err))
											.replaceWith(true);
								})
				);
	}

	/**
	 * Creates required classifications for staff resource items.
	 */
	private Uni<Void> createClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		log.debug("📋 Creating staff resource item classifications with session: {}", session.hashCode());
		// This classification sits under the same StaffTimeSheetsClassifications parent as the
		// timesheet classifications.
		return classificationService.create(session, StaffClassifications.FarmStaffResourceItem, system,
						StaffClassifications.StaffTimeSheetsClassifications, identityToken)
				.replaceWithVoid();
	}

	private Uni<Void> createResourceTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		log.debug("📋 Creating staff resource item types with session: {}", session.hashCode());
		// The type name is the enum constant's name(), the same value later passed to
		// resourceItemService.create for each farm.
		return resourceItemService.createType(session, StaffClassifications.FarmStaffResourceItem.name(),
						"Staff Resource Item for a Farm", system, identityToken)
				.replaceWithVoid();
	}

	/**
	 * Processes all farms and creates staff resource items for those that have none.
	 */
	private Uni<Void> processFarms(Mutiny.Session session, IFarmService<?> farmService,
	                               IStaffService<?> staffService, ISystems<?,?> system, UUID identityToken)
	{
		log.debug("🏡 Processing farms with session: {}", session.hashCode());
		// There is no NoResultException recovery here, so a failed farm lookup fails the whole
		// update.
		return farmService.farmIdToNameMap(session)
				.chain(uuidStringMap -> {
					// Create a list of processing unis for each farm
					List<Uni<Void>> farmProcessingUnis = new ArrayList<>();

					for (Map.Entry<UUID, String> entry : uuidStringMap.entrySet())
					{
						UUID farmId = entry.getKey();
						String farmName = entry.getValue();

						// For each farm, create a uni that will process it
						Uni<Void> farmProcessingUni = farmService.getFarm(session, farmId, system, identityToken)
								.chain(farm -> {
									if (farm == null)
									{
										log.debug("⚠️ Farm not found for ID: {}", farmId);
										return Uni.createFrom().voidItem();
									}

									// A stored staff resource item id marks the farm as done,
									// which is what lets a rerun skip it.
									if (farm.getStaffResourceItemId() != null)
									{
										log.debug("⏩ Farm already has staff resource item: {}", farmName);
										return Uni.createFrom().voidItem();
									}

									log.debug("🏡 Processing farm: {}", farmName);
									logProgress("Staff Update", "Farm [" + farm.getName() + "] Needs Staff Resource Item.....");
									// All staff members of the farm are loaded and handed on as
									// one set to be serialised.
									return staffService.getAllStaff(session, farm, system, identityToken)
											.chain(allStaff -> processStaffData(session, farm, allStaff,
													farmService, resourceItemService, system, identityToken));
								});

						farmProcessingUnis.add(farmProcessingUni);
					}

					// Chain all farm processing unis sequentially
					if (farmProcessingUnis.isEmpty()) {
						return Uni.createFrom().voidItem();
					}

					return runSequentially(farmProcessingUnis);
				});
	}

	private Uni<Void> processStaffData(Mutiny.Session session, Farm<?> farm,
	                                   Set<PackingStaff> allStaff, IFarmService<?> farmService,
	                                   IResourceItemService<?> resourceItemService,
	                                   ISystems<?, ?> system, UUID identityToken)
	{
		log.debug("👥 Processing staff data for farm: {}", farm.getName());
		// The whole staff set becomes a single JSON byte array, which is stored as the resource
		// item's data.
		byte[] json = writeValueAsBytes(allStaff);
		// A new random id is generated on every call, so each farm processed gets its own resource
		// item. The id is stored on the farm, so a rerun skips the farm.
		UUID staffResourceItemId = UUID.randomUUID();

		// The resource item is created first, and the farm cache is updated only afterwards. A
		// failed create therefore leaves the farm without an id, so the farm is tried again on the
		// next run.
		return resourceItemService.create(session, StaffClassifications.FarmStaffResourceItem.name(),
						staffResourceItemId,
						"SetOfStaff", json, system, identityToken)
				.chain(() -> farmService.updateCache(session, farm.getId(), farm.setStaffResourceItemId(staffResourceItemId), system, identityToken))
				.replaceWithVoid();
	}

}
