/*
 * Creates the staff timesheet classifications and resource types for the GraderSystem, then adds
 * an "Unallocated" placeholder timesheet to each station of each visited packing session that has
 * no timesheets. update first resolves the system and its identity token. It then creates four
 * classifications followed by the four matching resource types. Only after that does it walk
 * system farms, then packing sheds, then session metadata, then sessions, then stations. At each
 * level the Unis are collected in a list and folded with chain, so they run one after another on
 * the single Mutiny.Session, which must not carry concurrent operations. Any failure that escapes
 * is logged at the end of update, and the update still returns true.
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

import jakarta.persistence.NoResultException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;
import za.co.pelbeto.staff.server.StaffService;

@SortedUpdate(sortOrder = 740, taskCount = 5, force = false)
@Log4j2
public class StaffTimeSheetsUpdater implements ISystemUpdate, IUWESystem
{
	/**
	 * Used only in update to load the configured system farm; processStaffTimesheets fetches its
	 * own IFarmService from IGuiceContext instead.
	 */
	@Inject
	private IFarmService<?> farmService;
	@Inject
	private IResourceItemService<?> resourceItemService;
	@Inject
	private IClassificationService<?> classificationService;
	/**
	 * Supplies the per-packing-shed session metadata that decides which packing sessions are
	 * visited.
	 */
	@Inject
	private ISessionMetaDataService sessionMetaDataService;

	@Override
	public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		log.info("🚀 Starting Staff Time Sheets Updater with session: {}", session.hashCode());
		logProgress("Staff TimeSheets System", "Running V7 Update...");

		// The system and its identity token are fetched one after the other, and both are passed
		// to every service call below.
		return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
				.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
						.chain(identityToken -> {
							log.debug("📋 Creating staff timesheet classifications and resource types with session: {}", session.hashCode());
							// Without a configured system farm the update ends here with true and
							// creates no classifications, types or timesheets.
							if (getSystemFarmId() == null)
					        {
						        return Uni.createFrom().item(true);
					        }
							return farmService.getFarm(session, getSystemFarmId(), system, identityToken)
									.chain(farm -> {
										IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
										log.info("Loading Farm Staff....");
										// Staff are loaded before any classification is created,
										// so a failing staff load aborts the update before
										// anything is written.
										return staffService.getAllStaff(session, farm, system, identityToken)
												.chain(list -> createClassifications(session, system, identityToken)
														.chain(() -> createResourceTypes(session, system, identityToken))
														.onItemOrFailure()
														.call((result, err) -> {
															// onItemOrFailure().call forwards the original item
															// or failure once its callback completes. A failure
															// in creating classifications or types therefore
															// still reaches the final recovery, and the
															// timesheet pass runs only when both succeeded.
															if (err == null) {
																// The inner call also forwards a failure from the
																// timesheet pass, so the completion log below fires
																// only when everything succeeded.
																return processStaffTimesheets(session, system, identityToken)
																		.onItemOrFailure()
																		.call((tResult, tErr) -> Uni.createFrom().item(true));
															}
															return Uni.createFrom().item(true);
														})
														.invoke(() -> {
															log.info("✅ Staff Time Sheets Updater completed successfully");
															logProgress("System Update", "Finished Updating Staff Timesheets Information...");
														})
														.replaceWith(true)
												);
									});
						})
				)
				.onFailure()
				.recoverWithItem(err -> {
					// A failure anywhere in the chain is logged here and turned into true, so the
					// caller never receives a failed Uni from this update.
					log.error("Unable to perform update - StaffTimeSheetsUpdater", err);
					return true;
				});
	}

	/**
	 * Creates the four timesheet classifications, each under the StaffTimeSheetsClassifications
	 * parent, strictly one after another; the first failure skips the remaining ones.
	 */
	private Uni<Void> createClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		log.debug("📋 Creating staff timesheet classifications with session: {}", session.hashCode());
		return classificationService.create(session, StaffClassifications.StaffTimesheetStationSnapshot, system,
						StaffClassifications.StaffTimeSheetsClassifications, identityToken)
				.chain(() -> classificationService.create(session, StaffClassifications.StaffTimesheetScaleResults, system,
						StaffClassifications.StaffTimeSheetsClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.StaffTimesheetBarcodeResults, system,
						StaffClassifications.StaffTimeSheetsClassifications, identityToken))
				.chain(() -> classificationService.create(session, StaffClassifications.StaffTimesheetWasteResults, system,
						StaffClassifications.StaffTimeSheetsClassifications, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Registers one resource type per classification, named by the same enum constant's name(), so
	 * types and classifications pair up one to one. The types are created in the same fixed order,
	 * and the first failure stops the rest.
	 */
	private Uni<Void> createResourceTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		log.debug("📋 Creating staff timesheet resource types with session: {}", session.hashCode());
		return resourceItemService.createType(session, StaffClassifications.StaffTimesheetStationSnapshot.name(),
						"Timesheet Station Snapshot", system, identityToken)
				.chain(() -> resourceItemService.createType(session, StaffClassifications.StaffTimesheetScaleResults.name(),
						"Scale results for a Timesheet Entry", system, identityToken))
				.chain(() -> resourceItemService.createType(session, StaffClassifications.StaffTimesheetBarcodeResults.name(),
						"Barcode results for a timesheet entry", system, identityToken))
				.chain(() -> resourceItemService.createType(session, StaffClassifications.StaffTimesheetWasteResults.name(),
						"The waste allocation for a timesheet entry", system, identityToken))
				.replaceWithVoid();
	}

	/**
	 * Visits every farm from farmIdToNameMap and, for system farms only, processes each packing
	 * shed in turn. The shared no-staff member is passed down for use when placeholder timesheets
	 * are created.
	 */
	private Uni<Void> processStaffTimesheets(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
	{
		log.debug("👥 Processing staff timesheets with session: {}", session.hashCode());
		IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
		IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
		IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
		IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
		logProgress("Staff TimeSheets System", "Loading System Farm");

		// A NoResultException from the farm lookup is read as having no farms. The empty map folds
		// to the bare voidItem seed, so the method completes without doing any work.
		return farmService.farmIdToNameMap(session)
				.onFailure(NoResultException.class).recoverWithItem(Collections::emptyMap)
				.chain(uuidStringMap -> {
					// Create a list of processing unis for each farm
					List<Uni<Void>> farmProcessingUnis = new ArrayList<>();

					for (Map.Entry<UUID, String> entry : uuidStringMap.entrySet())
					{
						UUID farmId = entry.getKey();
						String farmName = entry.getValue();

						// The Uni is only assembled here; getFarm does not run until the fold
						// below subscribes to it after the previous farm has finished.
						Uni<Void> farmProcessingUni = farmService.getFarm(session, farmId, system, identityToken)
								.chain(farm -> {
									if (farm == null)
									{
										log.debug("⚠️ Farm not found for ID: {}", farmId);
										return Uni.createFrom().voidItem();
									}

									if (!farm.isSystem())
									{
										log.debug("⏩ Skipping non-system farm: {}", farmName);
										return Uni.createFrom().voidItem();
									}

									log.debug("🏡 Processing system farm: {}", farmName);
									return staffService.getNoStaffMember(session)
											.chain(noStaffMember -> {
												// A missing no-staff member fails this farm's Uni.
												// That breaks the sequential fold and skips every
												// later farm, and the failure travels up to update's
												// final recovery.
												if (noStaffMember == null)
												{
													log.error("❌ No staff member not found");
													return Uni.createFrom().failure(
															new IllegalStateException("No staff member not found"));
												}

												// Create processing unis for each packing shed
												List<Uni<Void>> packingShedProcessingUnis = new ArrayList<>();
												// A farm without packing sheds folds to the voidItem
												// seed and finishes at once.
												for (PackingShed<?> packingShed : farm.getPackingSheds())
												{
													Uni<Void> packingShedProcessingUni = processPackingShed(
															session, farm, packingShed, noStaffMember,
															staffTimesheetService, packingSessionService,
															system, identityToken);
													packingShedProcessingUnis.add(packingShedProcessingUni);
												}

												// Chain all packing shed processing unis sequentially
												return packingShedProcessingUnis.stream()
														.reduce(Uni.createFrom().voidItem(),
																(previous, current) -> previous.chain(() -> current));
											});
								});

						farmProcessingUnis.add(farmProcessingUni);
					}

					// Chain all farm processing unis sequentially
					return farmProcessingUnis.stream()
							.reduce(Uni.createFrom().voidItem(),
									(previous, current) -> previous.chain(() -> current));
				});
	}

	/**
	 * Processes packing sheds.
	 */
	private Uni<Void> processPackingShed(Mutiny.Session session, Farm<?> farm, PackingShed<?> packingShed,
	                                     PackingStaff noStaffMember, IStaffTimesheetService<?> staffTimesheetService,
	                                     IPackingSessionService<?> packingSessionService, ISystems<?, ?> system, UUID identityToken)
	{
		log.debug("🏢 Processing packing shed: {} for farm: {}", packingShed.getName(), farm.getName());
		// A NoResultException and a null or empty list are all treated as a shed with no sessions.
		return sessionMetaDataService.getPackingShedSessionMetaData(session, packingShed)
				.onFailure(NoResultException.class).recoverWithItem(Collections::emptyList)
				.chain(metadataList -> {
					if (metadataList == null || metadataList.isEmpty())
					{
						log.debug("⚠️ No session metadata found for packing shed: {}", packingShed.getName());
						return Uni.createFrom().voidItem();
					}

					// Create processing unis for each session metadata
					List<Uni<Void>> sessionMetadataProcessingUnis = new ArrayList<>();
					// Each metadata entry names one packing session, and entries are handled in
					// list order. A failure in one of them stops the rest of this shed and every
					// later shed and farm.
					for (PackingSessionMetaDataDTO metadata : metadataList)
					{
						Uni<Void> sessionMetadataProcessingUni = processSessionMetadata(session, farm, packingShed,
								metadata, noStaffMember, staffTimesheetService, packingSessionService, system, identityToken);
						sessionMetadataProcessingUnis.add(sessionMetadataProcessingUni);
					}

					// Chain all session metadata processing unis sequentially
					return sessionMetadataProcessingUnis.stream()
							.reduce(Uni.createFrom().voidItem(),
									(previous, current) -> previous.chain(() -> current));
				});
	}

	/**
	 * Processes session metadata.
	 */
	private Uni<Void> processSessionMetadata(Mutiny.Session session, Farm<?> farm, PackingShed<?> packingShed,
	                                         PackingSessionMetaDataDTO metadata, PackingStaff noStaffMember,
	                                         IStaffTimesheetService<?> staffTimesheetService,
	                                         IPackingSessionService<?> packingSessionService, ISystems<?, ?> system, UUID identityToken)
	{
		log.debug("📊 Processing session metadata for session ID: {}", metadata.getPackingSessionId());
		// A NoResultException is mapped to null, so a missing session is skipped by the null check
		// below instead of failing the walk.
		return packingSessionService.getSession(session, metadata.getPackingSessionId())
				.onFailure(NoResultException.class).recoverWithItem(() ->
				{
					log.warn("Skipping session {} due to missing state ID", metadata.getPackingSessionId());
					return null;
				})
				.chain(packingSession -> {
					if (packingSession == null)
					{
						log.debug("⚠️ Packing session not found for ID: {}", metadata.getPackingSessionId());
						return Uni.createFrom().voidItem();
					}

					// Sessions without a state id are left untouched.
					if (packingSession.getStateId() == null)
					{
						log.warn("Skipping session {} due to missing state ID", metadata.getPackingSessionId());
						return Uni.createFrom().voidItem();
					}

					// A session without a timesheets resource first gets one created and is then
					// read again with getSession, so the Uni yields a session that carries the new
					// id. A creation failure is wrapped in IllegalStateException and stops the
					// walk.
					Uni<PackingSession<?>> ensuredSessionUni = packingSession.getTimeSheetsResourceId() != null
							? Uni.createFrom().item(packingSession)
							: packingSessionService.createNewSessionAssignedTimesheets(session,
									packingSession, system, identityToken)
							.onItemOrFailure().transformToUni((ignored, creationErr) -> {
								if (creationErr != null)
								{
									log.error("❌ Unable to create timesheets resource for session: {}",
											packingSession.getId(), creationErr);
									return Uni.createFrom().failure(new IllegalStateException(
											"Unable to create timesheets resource for session: " + packingSession.getId(),
											creationErr));
								}
								return packingSessionService.getSession(session, packingSession.getId());
							});

					// The timesheets are loaded once. On NoResultException the resource is
					// created, the session is read again and the load is retried a single time; a
					// second NoResultException becomes an IllegalStateException.
					return ensuredSessionUni.chain(ensuredSession -> staffTimesheetService.getSessionTimeSheetsMap(session,
										ensuredSession.getId())
								.onFailure(NoResultException.class).recoverWithUni(err -> {
									log.warn("❌ Failed to load timesheets for session: {} — attempting to create missing resource", ensuredSession.getId(), err);
									return packingSessionService.createNewSessionAssignedTimesheets(session, ensuredSession, system, identityToken)
											.onItemOrFailure().transformToUni((ignored, creationErr) -> {
												if (creationErr != null)
												{
													log.error("❌ Unable to create timesheets resource for session: {}", ensuredSession.getId(), creationErr);
													return Uni.createFrom().failure(new IllegalStateException(
															"Unable to create timesheets resource for session: " + ensuredSession.getId(),
															creationErr));
												}
												return packingSessionService.getSession(session, ensuredSession.getId())
														.chain(refreshed -> staffTimesheetService.getSessionTimeSheetsMap(session, refreshed.getId()))
														.onFailure(NoResultException.class)
														.transform(retryErr -> new IllegalStateException("Timesheets reload failed after creating resource for session: " + ensuredSession.getId(), retryErr));
											});
								}))
							.chain(sessionTimesheets -> {
								logProgress("Staff TimeSheets System", "Checking stations for unallocated on session " + packingSession.getReportName());
								// Create processing unis for each station
								List<Uni<Void>> stationProcessingUnis = new ArrayList<>();
								// Stations are taken from the session as first loaded, not from
								// the re-read one, and are processed one at a time.
								for (Station<?> station : packingSession.getStations())
								{
									Uni<Void> stationProcessingUni = processStation(session, farm, packingSession,
											station, noStaffMember, sessionTimesheets,
											staffTimesheetService, system, identityToken);
									stationProcessingUnis.add(stationProcessingUni);
								}

								// Chain all station processing unis sequentially
								return stationProcessingUnis.stream()
										.reduce(Uni.createFrom().voidItem(),
												(previous, current) -> previous.chain(() -> current));
							});
				});
	}

	/**
	 * Processes individual stations.
	 */
	private Uni<Void> processStation(Mutiny.Session session, Farm<?> farm, PackingSession<?> packingSession,
	                                 Station<?> station, PackingStaff noStaffMember,
	                                 List<PackingStaffTimesheet> sessionTimesheets,
	                                 IStaffTimesheetService<?> staffTimesheetService, ISystems<?, ?> system, UUID identityToken)
	{
		log.debug("🔧 Processing station: {} for session: {}", station.getStationNumber(),
				packingSession.getReportName());
		// The station's existing timesheets are looked up, and an empty result is the only case in
		// which anything is written.
		return staffTimesheetService.getStaffTimeSheets(session,
						packingSession.getId(), station.getStationNumber(), true)
				.chain(staffTimeSheets -> {
					if (staffTimeSheets.isEmpty())
					{
						log.info("ℹ️ Station {} requires unallocated timesheet", station.getStationNumber());

						// Create unallocated timesheet
						PackingStaffTimesheet pst = new PackingStaffTimesheet();
						pst.setPackingStaffName("Unallocated");
						pst.setStationNumber(station.getStationNumber());
						// A closed session bounds the placeholder at its end date. An active
						// session has no end yet, so the end is set one year past the planning
						// date to keep the entry open.
						if (!packingSession.isSessionActive())
						{
							pst.setEndDateTime(packingSession.getEndDate());
						}
						else
						{
							pst.setEndDateTime(packingSession.getPlanningDate().plusYears(1));
						}
						pst.setStartDateTime(packingSession.getPlanningDate());
						pst.setPackingStaffName("Unallocated");
						pst.setStaffMemberNumber(StaffService.UnallocatedStaffNumber);
						// The placeholder copies the scale, barcode and waste results from the
						// session's station with the same number.
						pst.setScaleResults(packingSession.getStation(station.getStationNumber()).getScaleResults());
						pst.setBarcodeResults(packingSession.getStation(station.getStationNumber()).getBarcodeResults());
						pst.setWasteResults(packingSession.getStation(station.getStationNumber()).getWasteResults());
						// A failure to create the placeholder is logged and then replaced with
						// void, so one failing station does not stop the remaining stations,
						// sessions or farms.
						return staffTimesheetService.createTimesheet(session, farm,
										noStaffMember, station, packingSession, pst, null, system, identityToken)
								.onItem().invoke(() -> log.debug("✅ Created unallocated timesheet for station: {}",
										station.getStationNumber()))
								.onFailure().invoke(err -> log.error("❌ Failed to create unallocated timesheet for station: {}",
										station.getStationNumber(), err))
								.replaceWithVoid()
								.onFailure().recoverWithUni(() -> Uni.createFrom().voidItem());
					}
					else
					{
						// Stations that already have timesheets are only reported in the progress
						// log, and nothing is changed for them.
						logProgress("Staff TimeSheets System", "Migrating station [" + station.getStationNumber() + "] time sheets into new V7 Structure on " + packingSession.getReportName());
						return Uni.createFrom().voidItem();
					}
				});
	}
}
