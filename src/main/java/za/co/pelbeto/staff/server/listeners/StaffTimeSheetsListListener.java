/*
 * Handles the "StaffTimeSheetsListDataFetch" event-bus message by opening an activity-master
 * session, loading the farm and the packing session named in the message, and fetching that
 * session's timesheets. Each timesheet is reset and flagged for scale or barcode rendering, then
 * mapped to a DTO. Each DTO is coloured from its source timesheet's counts and bonus. The incoming
 * message object is reused as the outgoing one: its data map is replaced with the DTO list and
 * sent through the DataToWebClient publisher. The caller gets "success" once that chain completes,
 * or a 500 failure otherwise.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.SessionUtils;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;
import com.jwebmp.webawesome.components.ColourIntensity;
import com.jwebmp.webawesome.components.Variant;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;
import za.co.pelbeto.staff.server.StaffService;

/**
 * Listener for StaffTimeSheetsListListener events
 */
public class StaffTimeSheetsListListener extends DefaultStaffListener {
    private static final Logger log = LogManager.getLogger(StaffTimeSheetsListListener.class);

    /**
     * Entry point for the event: withActivityMaster supplies a tuple whose first item is the
     * Mutiny session passed to consume. Only after the returned Uni emits does the sender get the
     * "success" reply.
     */
    @VertxEventDefinition(value = "StaffTimeSheetsListDataFetch",
            options = @VertxEventOptions(worker = false, workerPool = "staff-timesheet-list-data-fetch-worker-pool", workerPoolSize = 10))
    public Uni<Void> handleStaffTimeSheetsListDataFetch(Message<UWEServerMessage> message) {
        log.trace("🔔 Staff timesheets list data fetch event received");

        // Get session factory from Guice context
        Mutiny.SessionFactory emf = IGuiceContext.get(Mutiny.SessionFactory.class);

        return SessionUtils.withActivityMaster(BootConfigServer.applicationName, "GraderSystem", tuple -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🏛️ Processing staff timesheets list with session: {}", tuple.getItem1().hashCode());
                    return consume(tuple.getItem1(), serverMessage);
                })
                .onItem().invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process staff timesheets list data fetch event", err);
                    // The failure text is prefixed with the event name so the sender can tell
                    // which handler failed; the code is always 500 whatever the cause.
                    message.fail(500, "StaffTimeSheetsListDataFetch - " + err.getMessage());
                });
    }

    /**
     * Filled by Guice field injection, so it is only set on instances Guice creates; consume sends
     * the rebuilt message through it.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
        log.trace("📋 Processing staff timesheets list for farm ID: {}", message.getFarmId());
        // The "scaleOrBarcode" key must be present: a missing value throws a NullPointerException
        // here, before any Uni is built.
        String scaleOrBarcode = message.getData().get("scaleOrBarcode").toString();
        // Only the exact, case-sensitive text "Scale" selects scale mode; "Barcode", "scale" or
        // any other value all give barcode = true.
        boolean barcode = !"Scale".equals(scaleOrBarcode);
        IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
        return getFarmWithEnterpriseChain(session, message)
                .chain(farm -> {
                    farm.getPackingShed(message.getPackshedId());
                    // The packing session is loaded by the id in the message, and its own id is
                    // then used to fetch the timesheets, so the two lookups run one after the
                    // other in the same session.
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> staffTimesheetService.getSessionTimeSheetsMap(session, packingSession.getId())
                                    .map(sessionTimeSheets -> {
                                        log.trace("📊 Processing {} timesheets", sessionTimeSheets.size());

                                        // Process the timesheets to mark them as barcode or scale
                                        List<PackingStaffTimesheet> workables = sessionTimeSheets.stream()
                                                .filter(Objects::nonNull)
                                                .map(timesheet -> processTimesheet(timesheet, barcode, scaleOrBarcode))
                                                .collect(Collectors.toList());

                                        // Convert to DTOs
                                        List<StaffTimesheetDTO> outcome = TypeMappings.INSTANCE.toStaffTimeSheetEventDTOs(workables);

                                        // Apply styling based on barcode or scale counters
                                        for (StaffTimesheetDTO staffTimesheetDTO : outcome) {
                                            Map<String, String> additionalValues = new HashMap<>();

                                            // Find the corresponding original timesheet with renderValues data
                                            PackingStaffTimesheet original = null;
                                            // Linear search pairs each DTO with its source
                                            // timesheet by comparing the entity id's string form
                                            // to the DTO id. With n timesheets this costs up to
                                            // n×n comparisons.
                                            for (PackingStaffTimesheet t : workables) {
                                                if (t.getId().toString().equals(staffTimesheetDTO.getId())) {
                                                    original = t;
                                                    break;
                                                }
                                            }

                                            // A DTO whose id matches no source timesheet is left
                                            // without any colours rather than failing the whole
                                            // list.
                                            if (original != null) {
                                                // The DTO's staff member number must not be null, or
                                                // equals throws and the whole fetch fails.
                                                boolean isUnallocatedStaff = staffTimesheetDTO.getStaffMemberNumber().equals(StaffService.UnallocatedStaffNumber);

                                                // Branches on the raw string with the same test as
                                                // the barcode flag, so the styling mode always
                                                // agrees with the render flag set earlier.
                                                if ("Scale".equals(scaleOrBarcode)) {
                                                    // Scale Styling
                                                    applyScaleStyling(staffTimesheetDTO, original, isUnallocatedStaff);
                                                } else {
                                                    // Barcode Styling
                                                    applyBarcodeStyling(staffTimesheetDTO, original, isUnallocatedStaff);
                                                }
                                            }
                                        }

                                        log.trace("✅ Converted {} timesheets to DTOs", outcome.size());

                                        // Send timesheet data to web client
                                        message.setSuccess(true);
                                        // Replacing the map drops every incoming key, including
                                        // "scaleOrBarcode", which is why that value is read at the
                                        // start of consume. On this fresh map the putIfAbsent
                                        // calls below always insert.
                                        message.setData(new HashMap<>());
                                        message.getData().putIfAbsent("socketId", message.getSocketId());
                                        message.getData().putIfAbsent("listener-name", "sessionTimesheets");
                                        // Only the styled DTO list goes out under "data"; the
                                        // entity objects stay on the server.
                                        message.getData().put("data", outcome);

                                        log.trace("📤 Publishing {} timesheets to web client", outcome.size());
                                        // Use the dataToWebClientPublisher to send the message
                                        dataToWebClientPublisher.send(message);
                                        // The map step yields null because the chain is Void; the
                                        // reply to the original sender comes from the handler once
                                        // this Uni completes.
                                        return null;
                                    })
                            );
                })
                .onItem().invoke(() -> log.trace("✅ Successfully processed staff timesheets list"))
                .onFailure().invoke(err -> log.error("❌ Error processing staff timesheets list", err))
                .replaceWithVoid();
    }

    /**
     * Mutates the timesheet entity in place and returns the same instance so it can sit in a
     * stream map step. Clearing applied classes first keeps styling from an earlier fetch from
     * carrying over.
     */
    private PackingStaffTimesheet processTimesheet(PackingStaffTimesheet timesheet, boolean useBarcode, String scaleOrBarcode) {
        // Reset classes for clean state
        timesheet.clearAppliedClasses();

        // Mark the timesheet with its source (barcode or scale)
        timesheet.setRenderValues(true);
        timesheet.setRenderForBarcode(useBarcode);

        return timesheet;
    }

    /**
     * Apply Scale-specific styling using Web Awesome colour variables
     */
    private void applyScaleStyling(StaffTimesheetDTO timesheet, PackingStaffTimesheet original, boolean isUnallocatedStaff) {
        // Picks one of five colour sets from the weighed bonus, the unallocated flag and the
        // weighed count. For example, an allocated row with bonus 0 and 12 weighed gets a neutral
        // fill with a warning border and text.
        var quiet = ColourIntensity.Quiet;

        // Each string is a CSS var() reference built from the enums' string forms, so renaming an
        // enum constant changes the variable name the browser looks up.
        String ciNeutralFill = "var(--wa-color-" + Variant.Neutral + "-fill-" + quiet + ")";
        String ciNeutralOn = "var(--wa-color-" + Variant.Neutral + "-on-" + quiet + ")";
        String ciWarningFill = "var(--wa-color-" + Variant.Warning + "-fill-" + quiet + ")";
        String ciWarningOn = "var(--wa-color-" + Variant.Warning + "-on-" + quiet + ")";
        String ciDangerFill = "var(--wa-color-" + Variant.Danger + "-fill-" + quiet + ")";
        String ciDangerOn = "var(--wa-color-" + Variant.Danger + "-on-" + quiet + ")";
        String ciSuccessFill = "var(--wa-color-" + Variant.Success + "-fill-" + quiet + ")";
        String ciSuccessOn = "var(--wa-color-" + Variant.Success + "-on-" + quiet + ")";
        // The count is widened to double and tested with exact == 0, so only a true zero counts as
        // nothing weighed.
        double weighedCount = original.getTotalWeighedCount();
        double bonus = original.getWeighedBonusCents();
        // A bonus wins over every other state: an unallocated row with a bonus of 5 cents is still
        // green.
        if (bonus > 0) {
            // Bonus (green) styling
            timesheet.setBackgroundColor(ciSuccessFill).setBorderColor(ciSuccessOn).setTextColor(ciSuccessOn);
        } else {
            // Without a bonus, the unallocated staff row is neutral-filled with danger text when
            // nothing is weighed, and fully danger-coloured once it has weighed items.
            if (isUnallocatedStaff) {
                if (weighedCount == 0) {
                    // Free Change (grey) styling
                    timesheet.setBackgroundColor(ciNeutralFill).setBorderColor(ciDangerOn).setTextColor(ciDangerOn);
                } else {
                    // Unallocated (red) styling
                    timesheet.setBackgroundColor(ciDangerFill).setBorderColor(ciDangerOn).setTextColor(ciDangerOn);
                }
            } else {
                // An allocated row with no weighed items gets the full warning set. Once it has
                // weighed items, only the fill changes to neutral.
                if (weighedCount == 0) {
                    // New (orange) styling
                    timesheet.setBackgroundColor(ciWarningFill).setBorderColor(ciWarningOn).setTextColor(ciWarningOn);
                } else {
                    // Weighed (grey) styling
                    timesheet.setBackgroundColor(ciNeutralFill).setBorderColor(ciWarningOn).setTextColor(ciWarningOn);
                }
            }
        }
    }

    /**
     * Apply Barcode-specific styling using Web Awesome colour variables
     */
    private void applyBarcodeStyling(StaffTimesheetDTO timesheet, PackingStaffTimesheet original, boolean isUnallocatedStaff) {
        // Same decision table as the scale styling, but driven by the scanned count and scanned
        // bonus instead of the weighed values.
        var quiet = ColourIntensity.Quiet;

        String ciNeutralFill = "var(--wa-color-" + Variant.Neutral + "-fill-" + quiet + ")";
        String ciWarningFill = "var(--wa-color-" + Variant.Warning + "-fill-" + quiet + ")";
        String ciWarningOn = "var(--wa-color-" + Variant.Warning + "-on-" + quiet + ")";
        String ciDangerFill = "var(--wa-color-" + Variant.Danger + "-fill-" + quiet + ")";
        String ciDangerOn = "var(--wa-color-" + Variant.Danger + "-on-" + quiet + ")";
        String ciSuccessFill = "var(--wa-color-" + Variant.Success + "-fill-" + quiet + ")";
        String ciSuccessOn = "var(--wa-color-" + Variant.Success + "-on-" + quiet + ")";

        // For barcode, use scan count
        int scanCount = original.getTotalScannedCount();
        // Only the scanned bonus is checked here; a weighed bonus on the same timesheet has no
        // effect in barcode mode.
        double bonus = original.getScannedBonusCents();

        // Any positive scanned bonus overrides the unallocated and zero-count cases.
        if (bonus > 0) {
            // Good scan count (bonus) - green styling
            timesheet.setBackgroundColor(ciSuccessFill).setBorderColor(ciSuccessOn).setTextColor(ciSuccessOn);
        } else {
            // With no bonus, an unallocated row with 0 scans gets a neutral fill and danger text.
            // With 3 scans it gets the full danger set.
            if (isUnallocatedStaff) {
                if (scanCount == 0) {
                    // Free Change (grey) styling
                    timesheet.setBackgroundColor(ciNeutralFill).setBorderColor(ciDangerOn).setTextColor(ciDangerOn);
                } else {
                    // Unallocated (red) styling
                    timesheet.setBackgroundColor(ciDangerFill).setBorderColor(ciDangerOn).setTextColor(ciDangerOn);
                }
            } else {
                if (scanCount == 0) {
                    // New (orange) styling
                    timesheet.setBackgroundColor(ciWarningFill).setBorderColor(ciWarningOn).setTextColor(ciWarningOn);
                } else {
                    // Some scans (orange border) - neutral background
                    timesheet.setBackgroundColor(ciNeutralFill).setBorderColor(ciWarningOn).setTextColor(ciWarningOn);
                }
            }
        }
    }
}
