/*
 * Turns one packing session, its staff timesheets, the shed's default dashboard settings and the
 * known pack instructions into a SessionReportDTO tree, and wraps finished session reports into a
 * season report. toSessionReportDTO builds three source nodes in the order Scale, Intake, Barcode.
 * Each node holds a session total with hourly buckets and one report per active pack instruction,
 * and under each instruction a line, station, staff and timesheet breakdown from
 * buildLinesForType. Every figure starts from newReportWithDefaults, is filled by a
 * reportFrom*Totals converter and is summed upward with addInto. All methods are static and share
 * no state between calls.
 */
package za.co.pelbeto.server.reporting;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.web.dto.DashboardConfigDTO;
import za.co.pelbeto.web.dto.reports.PackInstructionReportDTO;
import za.co.pelbeto.web.dto.reports.ReportDTO;
import za.co.pelbeto.web.dto.reports.ScaleOrBarcodeDTO;
import za.co.pelbeto.web.dto.reports.SeasonReportDTO;
import za.co.pelbeto.web.dto.reports.SessionLineReportDTO;
import za.co.pelbeto.web.dto.reports.SessionReportDTO;
import za.co.pelbeto.web.dto.reports.SessionStationReportDTO;
import za.co.pelbeto.web.dto.reports.SessionStationStaffReportDTO;
import za.co.pelbeto.web.dto.reports.SessionStationStaffTimesheetReportDTO;
import za.co.pelbeto.web.dto.reports.TimeReportDTO;

/**
 * Holds only static methods; callers use toSessionReportDTO and toSeasonReportDTO, and every other
 * method is a private step of those two.
 */
@SuppressWarnings("unchecked")
public final class SessionReportBuilder
{


    /**
     * The private constructor prevents instances, since every member is static.
     */
    private SessionReportBuilder()
    {
    }

    // Build the season DTO from the year and its session reports
    public static SeasonReportDTO toSeasonReportDTO(int year, List<SessionReportDTO> sessionReports)
    {
        // A null list is skipped, which leaves the session list at whatever SeasonReportDTO starts
        // with.
        SeasonReportDTO out = new SeasonReportDTO();
        out.setYear(year);
        if (sessionReports != null)
        {
            out.setSessionReports(sessionReports);
        }
        return out;
    }

    /**
     * Returns null for a null session, and then no node builder runs. Otherwise the scaleOrBarcode
     * list always has exactly three entries in the order Scale, Intake, Barcode, so anything that
     * reads this list by position depends on that order. The timesheets and the instruction list
     * go unchanged to each node builder, which does its own filtering.
     */
    public static SessionReportDTO toSessionReportDTO(PackingSession<?> session,
                                                      UUID packingSessionId,
                                                      List<? extends PackingStaffTimesheet> timesheets,
                                                      PackingShed<?> packingShed,
                                                      List<PackInstruction> availablePackInstructions)
    {
        if (session == null) return null;
        SessionReportDTO out = new SessionReportDTO();
        out.setId(session.getId());
        out.setSessionName(session.getReportName());
        // OffsetDateTime.toLocalDateTime keeps the wall-clock time at the stored offset and drops
        // the offset, so times recorded at different offsets are not brought onto one clock. Each
        // of the three dates stays null when the session has none.
        LocalDateTime plan = session.getPlanningDate() != null ? session.getPlanningDate().toLocalDateTime() : null;
        LocalDateTime start = session.getStartDate() != null ? session.getStartDate().toLocalDateTime() : null;
        LocalDateTime end = session.getEndDate() != null ? session.getEndDate().toLocalDateTime() : null;
        out.setSessionPlanTime(plan);
        out.setSessionStartTime(start);
        out.setSessionEndTime(end);

        // Set bonus structure for config
        out.setConfig(session.getBonusStructure());

        // Map packing shed default config onto report DTO (full dashboard config)
        try
        {
            // The null checks and the catch both fall back to an empty DashboardConfigDTO, so a
            // missing or unconvertible shed config gives an empty config instead of an error.
            // toDashboardConfigDTO repeats the checks and has its own catch.
            if (packingShed != null && packingShed.getDefaultConfig() != null)
            {
                out.setDashboardConfig(toDashboardConfigDTO(packingShed));
            } else
            {
                out.setDashboardConfig(new DashboardConfigDTO());
            }
        } catch (Exception ignore)
        {
            out.setDashboardConfig(new DashboardConfigDTO());
        }

        // Capacity 3 matches the three nodes added below. The order of these calls sets the order
        // of the nodes in the output list.
        List<ScaleOrBarcodeDTO> sobList = new ArrayList<>(3);
        sobList.add(buildScaleNode(session, availablePackInstructions, timesheets));
        sobList.add(buildIntakeNode(session, availablePackInstructions, timesheets));
        sobList.add(buildBarcodeNode(session, availablePackInstructions, timesheets));
        out.setScaleOrBarcode(sobList);
        return out;
    }

    // Map PackingShed default config to DashboardConfigDTO using Jackson binder
    private static DashboardConfigDTO toDashboardConfigDTO(PackingShed<?> packingShed)
    {
        // Gets the application's default ObjectMapper from the Guice context and lets Jackson
        // convertValue map the shed's default config onto DashboardConfigDTO by property name. Any
        // failure, such as a missing mapper binding or a property that cannot be converted,
        // returns an empty DTO instead of an exception.
        if (packingShed == null || packingShed.getDefaultConfig() == null)
        {
            return new DashboardConfigDTO();
        }
        try
        {
            ObjectMapper om = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
            return om.convertValue(packingShed.getDefaultConfig(), DashboardConfigDTO.class);
        } catch (Exception e)
        {
            // If conversion fails, return empty default DTO (not null)
            return new DashboardConfigDTO();
        }
    }


    /**
     * Builds the Scale node in three phases: session totals, a set of active pack instruction ids
     * gathered from the session and from every timesheet, then one report for each active id. The
     * output lists instructions in availablePackInstructions order first, then the remaining
     * active session keys in the session map's iteration order, then the null key if it is active
     * and not yet listed.
     */
    private static ScaleOrBarcodeDTO buildScaleNode(PackingSession<?> session,
                                                    List<PackInstruction> availablePackInstructions,
                                                    List<? extends PackingStaffTimesheet> timesheets)
    {
        ScaleOrBarcodeDTO sob = new ScaleOrBarcodeDTO();
        sob.setId("Scale");

        // Session-level aggregates from session's ScaleTotalsType structures
        ReportDTO totals = buildScaleSessionReport(session);
        sob.setSessionReport(totals);

        List<PackInstructionReportDTO> pirList = new ArrayList<>();

        // If there is no scale data at all, return a placeholder PackInstruction with an empty report
        if (noScaleData(session))
        {
            // The emptiness check reads only the session map, so scale data held only on
            // timesheets still leads to this placeholder. Its lines are built with a null
            // instruction id, so stations show whatever their maps hold under the null key, and
            // staff rows appear only where timesheets have data under that key.
            PackInstructionReportDTO dummy = new PackInstructionReportDTO();
            dummy.setId(null);
            dummy.setName("No Instruction");
            dummy.setFileNumber("");
            dummy.setDeleted(false);
            dummy.setDescription("");
            dummy.setUnitsPerPallet(0);
            dummy.setUnitsPerBox(0);
            dummy.setCentsBonusPerStaffMember(0.0);
            // Provide empty report structure; line reports are still built
            dummy.setReport(newReportWithDefaults());
            dummy.setLineReports(buildLinesForType(session, null, "Scale", timesheets));
            pirList.add(dummy);
            sob.setPerInstructionReports(pirList);
            return sob;
        }

        // Only include PackInstructions that have recorded activity in ScaleTotalsType source structures
        Set<UUID> activePiIds = new HashSet<>();
        // An id counts as active when its weighed count or weight is above zero; EKW alone does
        // not qualify, unlike in noScaleData, which also adds EKW. Example: count 0 with weight
        // 1.2 kg is active, while count 0 with weight 0.0 is not. Null values in the map are
        // skipped.
        if (session.getScaleResults() != null)
        {
            for (Map.Entry<UUID, ScaleTotalsType> e : session.getScaleResults().entrySet())
            {
                if (e.getValue() != null && (e.getValue().getTotalWeighedCount() > 0 || e.getValue().getTotalWeighedWeight() > 0))
                {
                    activePiIds.add(e.getKey());
                }
            }
        }
        // Timesheet maps add ids as well, so an instruction weighed only on a timesheet is still
        // active. Such an id gets a report only if it appears in availablePackInstructions or is
        // the null key, because the second loop below walks the session map alone.
        if (timesheets != null)
        {
            for (PackingStaffTimesheet ts : timesheets)
            {
                if (ts.getScaleResults() != null)
                {
                    for (Map.Entry<UUID, ScaleTotalsType> e : ts.getScaleResults().entrySet())
                    {
                        if (e.getValue() != null && (e.getValue().getTotalWeighedCount() > 0 || e.getValue().getTotalWeighedWeight() > 0))
                        {
                            activePiIds.add(e.getKey());
                        }
                    }
                }
            }
        }

        // An insertion-ordered record of the ids already reported, so an id that is both in the
        // instruction list and in the session map appears once. It accepts null, and the final
        // block checks for it.
        Set<UUID> handled = new LinkedHashSet<>();
        // Instructions listed in session, filtered by activity
        if (availablePackInstructions != null && !availablePackInstructions.isEmpty())
        {
            for (PackInstruction pi : availablePackInstructions)
            {
                UUID piId = pi.getId();
                if (!activePiIds.contains(piId)) continue;
                // An active id with no session entry, meaning it is active only through
                // timesheets, gets null totals. reportFromScaleTotals turns those into an all-zero
                // report, while its line reports can still show timesheet data.
                ScaleTotalsType val = session.getScaleResults() != null ? session.getScaleResults().get(piId) : null;
                pirList.add(toPackInstructionReportWithLinesScale(session, piId, availablePackInstructions, val, timesheets));
                handled.add(piId);
            }
        }
        // Any session-level keys not covered (still guard by activity)
        if (session.getScaleResults() != null)
        {
            // Covers active ids that the session recorded but the caller's instruction list lacks.
            // findPackInstruction returns null for these, so their name and other instruction
            // fields are blank. A null key met here is also marked handled, so the final block
            // skips it.
            for (Map.Entry<UUID, ScaleTotalsType> e : session.getScaleResults().entrySet())
            {
                UUID piId = e.getKey();
                if (handled.contains(piId)) continue;
                if (!activePiIds.contains(piId)) continue;
                ScaleTotalsType val = e.getValue();
                pirList.add(toPackInstructionReportWithLinesScale(session, piId, availablePackInstructions, val, timesheets));
                handled.add(piId);
            }
        }
        // null-key aggregate (no instruction selected) if active
        if (!handled.contains(null) && activePiIds.contains(null))
        {
            ScaleTotalsType val = session.getScaleResults() != null ? session.getScaleResults().get(null) : null;
            pirList.add(toPackInstructionReportWithLinesScale(session, null, availablePackInstructions, val, timesheets));
        }

        sob.setPerInstructionReports(pirList);
        return sob;
    }

    /**
     * Works like buildScaleNode but for scanned data: the same placeholder, the same activity rule
     * (scanned count or weight above zero) and the same three-pass ordering. It reads the session
     * and timesheet barcode maps and builds each instruction's lines through the Barcode branch of
     * buildLinesForType.
     */
    private static ScaleOrBarcodeDTO buildBarcodeNode(PackingSession<?> session,
                                                      List<PackInstruction> availablePackInstructions,
                                                      List<? extends PackingStaffTimesheet> timesheets)
    {
        ScaleOrBarcodeDTO sob = new ScaleOrBarcodeDTO();
        sob.setId("Barcode");

        // Session-level aggregates from session's BarcodeTotalsType structures
        ReportDTO totals = buildBarcodeSessionReport(session);
        sob.setSessionReport(totals);

        List<PackInstructionReportDTO> pirList = new ArrayList<>();

        // If there is no barcode data at all, return a placeholder PackInstruction with an empty report
        if (noBarcodeData(session))
        {
            PackInstructionReportDTO dummy = new PackInstructionReportDTO();
            dummy.setId(null);
            dummy.setName("No Instruction");
            dummy.setFileNumber("");
            dummy.setDeleted(false);
            dummy.setDescription("");
            dummy.setUnitsPerPallet(0);
            dummy.setUnitsPerBox(0);
            dummy.setCentsBonusPerStaffMember(0.0);
            // Provide empty report structure; line reports are still built
            dummy.setReport(newReportWithDefaults());
            dummy.setLineReports(buildLinesForType(session, null, "Barcode", timesheets));
            pirList.add(dummy);
            sob.setPerInstructionReports(pirList);
            return sob;
        }

        // Only include PackInstructions with recorded activity on source structures
        Set<UUID> activePiIds = new HashSet<>();
        // Scanned EKW alone does not make an id active, although noBarcodeData counts it. A
        // session whose barcode entries carry only EKW therefore avoids the placeholder and can
        // end up with no instruction reports unless timesheets mark ids as active.
        if (session.getBarcodeResults() != null)
        {
            for (Map.Entry<UUID, BarcodeTotalsType> e : session.getBarcodeResults().entrySet())
            {
                if (e.getValue() != null && (e.getValue().getTotalScannedCount() > 0 || e.getValue().getTotalScannedWeight() > 0))
                {
                    activePiIds.add(e.getKey());
                }
            }
        }
        if (timesheets != null)
        {
            for (PackingStaffTimesheet ts : timesheets)
            {
                if (ts.getBarcodeResults() != null)
                {
                    for (Map.Entry<UUID, BarcodeTotalsType> e : ts.getBarcodeResults().entrySet())
                    {
                        if (e.getValue() != null && (e.getValue().getTotalScannedCount() > 0 || e.getValue().getTotalScannedWeight() > 0))
                        {
                            activePiIds.add(e.getKey());
                        }
                    }
                }
            }
        }

        // As in the Scale node, the caller's instruction list decides the first entries and their
        // order, and listed ids that are not active are left out.
        Set<UUID> handled = new LinkedHashSet<>();
        if (availablePackInstructions != null && !availablePackInstructions.isEmpty())
        {
            for (PackInstruction pi : availablePackInstructions)
            {
                UUID piId = pi.getId();
                if (!activePiIds.contains(piId)) continue;
                BarcodeTotalsType val = session.getBarcodeResults() != null ? session.getBarcodeResults().get(piId) : null;
                pirList.add(toPackInstructionReportWithLinesBarcode(session, piId, availablePackInstructions, val, timesheets));
                handled.add(piId);
            }
        }
        // Next come ids recorded on the session but missing from the instruction list, with blank
        // instruction fields.
        if (session.getBarcodeResults() != null)
        {
            for (Map.Entry<UUID, BarcodeTotalsType> e : session.getBarcodeResults().entrySet())
            {
                UUID piId = e.getKey();
                if (handled.contains(piId)) continue;
                if (!activePiIds.contains(piId)) continue;
                BarcodeTotalsType val = e.getValue();
                pirList.add(toPackInstructionReportWithLinesBarcode(session, piId, availablePackInstructions, val, timesheets));
                handled.add(piId);
            }
        }
        // Adds the null-key entry last when it is active but the loops above did not report it.
        if (!handled.contains(null) && activePiIds.contains(null))
        {
            BarcodeTotalsType val = session.getBarcodeResults() != null ? session.getBarcodeResults().get(null) : null;
            pirList.add(toPackInstructionReportWithLinesBarcode(session, null, availablePackInstructions, val, timesheets));
        }

        sob.setPerInstructionReports(pirList);
        return sob;
    }

    /**
     * Merges two sources, the intake scale map and the intake barcode map, into one report per
     * instruction by adding both converted reports onto a zeroed report with addInto. An id is
     * active when either source, on the session or on any timesheet, shows count or weight above
     * zero. Ids missing from the instruction list take their name from a station block with the
     * same id, which is why blocksById is gathered first.
     */
    private static ScaleOrBarcodeDTO buildIntakeNode(PackingSession<?> session,
                                                     List<PackInstruction> availablePackInstructions,
                                                     List<? extends PackingStaffTimesheet> timesheets)
    {
        ScaleOrBarcodeDTO sob = new ScaleOrBarcodeDTO();
        sob.setId("Intake");

        // Session-level aggregates from session's *IntakeResults structures
        ReportDTO totals = buildIntakeSessionReport(session);
        sob.setSessionReport(totals);

        List<PackInstructionReportDTO> pirList = new ArrayList<>();

        // Build block map to map ids to readable names as needed
        Map<UUID, Block> blocksById = collectBlocksFromSession(session);

        // If there is no intake data at all, return a placeholder PackInstruction with an empty report
        if (noIntakeData(session))
        {
            PackInstructionReportDTO dummy = new PackInstructionReportDTO();
            dummy.setId(null);
            dummy.setName("No Instruction");
            dummy.setFileNumber("");
            dummy.setDeleted(false);
            dummy.setDescription("");
            dummy.setUnitsPerPallet(0);
            dummy.setUnitsPerBox(0);
            dummy.setCentsBonusPerStaffMember(0.0);
            // Provide empty report structure; line reports are still built
            dummy.setReport(newReportWithDefaults());
            dummy.setLineReports(buildLinesForType(session, null, "Intake", timesheets));
            pirList.add(dummy);
            sob.setPerInstructionReports(pirList);
            return sob;
        }

        // Only include PackInstructions with recorded activity in *IntakeResults structures
        Set<UUID> activePiIds = new HashSet<>();
        // Four sources feed the active set: session intake scale, session intake barcode, and the
        // same two maps on each timesheet. Example: an id with scale count 0 and weight 0 but
        // barcode count 3 is active.
        if (session.getIntakeScaleResults() != null)
        {
            for (Map.Entry<UUID, ScaleTotalsType> e : session.getIntakeScaleResults().entrySet())
            {
                if (e.getValue() != null && (e.getValue().getTotalWeighedCount() > 0 || e.getValue().getTotalWeighedWeight() > 0))
                {
                    activePiIds.add(e.getKey());
                }
            }
        }
        if (session.getIntakeBarcodeResults() != null)
        {
            for (Map.Entry<UUID, BarcodeTotalsType> e : session.getIntakeBarcodeResults().entrySet())
            {
                if (e.getValue() != null && (e.getValue().getTotalScannedCount() > 0 || e.getValue().getTotalScannedWeight() > 0))
                {
                    activePiIds.add(e.getKey());
                }
            }
        }
        if (timesheets != null)
        {
            for (PackingStaffTimesheet ts : timesheets)
            {
                if (ts.getIntakeScaleResults() != null)
                {
                    for (Map.Entry<UUID, ScaleTotalsType> e : ts.getIntakeScaleResults().entrySet())
                    {
                        if (e.getValue() != null && (e.getValue().getTotalWeighedCount() > 0 || e.getValue().getTotalWeighedWeight() > 0))
                        {
                            activePiIds.add(e.getKey());
                        }
                    }
                }
                if (ts.getIntakeBarcodeResults() != null)
                {
                    for (Map.Entry<UUID, BarcodeTotalsType> e : ts.getIntakeBarcodeResults().entrySet())
                    {
                        if (e.getValue() != null && (e.getValue().getTotalScannedCount() > 0 || e.getValue().getTotalScannedWeight() > 0))
                        {
                            activePiIds.add(e.getKey());
                        }
                    }
                }
            }
        }

        Set<UUID> handled = new LinkedHashSet<>();
        if (availablePackInstructions != null && !availablePackInstructions.isEmpty())
        {
            for (PackInstruction pi : availablePackInstructions)
            {
                UUID piId = pi.getId();
                if (!activePiIds.contains(piId)) continue;
                // Starts from zeros and adds both sources, so an id found in only one map still
                // gets a complete report. Example: scale count 10 plus barcode count 4 gives count
                // 14, countVsScale 10 and countVsBarcode 4, with countVsIntake left at 0. Targets
                // add as well: two sources with target 4 each give targetEkw 8.
                ReportDTO combined = newReportWithDefaults();
                ScaleTotalsType is = session.getIntakeScaleResults() != null ? session.getIntakeScaleResults().get(piId) : null;
                BarcodeTotalsType ib = session.getIntakeBarcodeResults() != null ? session.getIntakeBarcodeResults().get(piId) : null;
                addInto(combined, reportFromScaleTotals(is));
                addInto(combined, reportFromBarcodeTotals(ib));
                // Built inline rather than through a toPackInstructionReport overload, because
                // those overloads take a single totals object and this report merges two.
                PackInstructionReportDTO pir = new PackInstructionReportDTO();
                pir.setId(piId);
                populatePackInstructionFields(pir, pi);
                pir.setReport(combined);
                pir.setLineReports(buildLinesForType(session, piId, "Intake", timesheets));
                pirList.add(pir);
                handled.add(piId);
            }
        }
        // Process any PackInstructions only present in intake results maps
        if (session.getIntakeScaleResults() != null || session.getIntakeBarcodeResults() != null)
        {
            // The union of both intake maps' keys: scale keys first, then barcode keys not yet
            // present, so an id found in both maps is visited once.
            Set<UUID> piIds = new LinkedHashSet<>();
            if (session.getIntakeScaleResults() != null) piIds.addAll(session.getIntakeScaleResults().keySet());
            if (session.getIntakeBarcodeResults() != null) piIds.addAll(session.getIntakeBarcodeResults().keySet());
            for (UUID piId : piIds)
            {
                if (handled.contains(piId)) continue;
                if (!activePiIds.contains(piId)) continue;
                ReportDTO combined = newReportWithDefaults();
                ScaleTotalsType is = session.getIntakeScaleResults() != null ? session.getIntakeScaleResults().get(piId) : null;
                BarcodeTotalsType ib = session.getIntakeBarcodeResults() != null ? session.getIntakeBarcodeResults().get(piId) : null;
                addInto(combined, reportFromScaleTotals(is));
                addInto(combined, reportFromBarcodeTotals(ib));
                PackInstructionReportDTO pir = new PackInstructionReportDTO();
                pir.setId(piId);
                // Names fall back in order: the pack instruction from the caller's list, then a
                // session block with the same id, then blank fields when neither is found, since
                // populatePackInstructionFieldsFromBlock blanks the DTO for a null block.
                PackInstruction pi = findPackInstruction(availablePackInstructions, piId);
                if (pi != null)
                {
                    populatePackInstructionFields(pir, pi);
                } else
                {
                    Block b = blocksById.get(piId);
                    populatePackInstructionFieldsFromBlock(pir, b);
                }
                pir.setReport(combined);
                pir.setLineReports(buildLinesForType(session, piId, "Intake", timesheets));
                pirList.add(pir);
                handled.add(piId);
            }
        }
        // The null-key entry sets only id, name, report and lines. Its other instruction fields
        // stay as PackInstructionReportDTO creates them, unlike the placeholder above, which
        // zeroes them explicitly.
        if (!handled.contains(null) && activePiIds.contains(null))
        {
            ReportDTO combined = newReportWithDefaults();
            ScaleTotalsType is = session.getIntakeScaleResults() != null ? session.getIntakeScaleResults().get(null) : null;
            BarcodeTotalsType ib = session.getIntakeBarcodeResults() != null ? session.getIntakeBarcodeResults().get(null) : null;
            addInto(combined, reportFromScaleTotals(is));
            addInto(combined, reportFromBarcodeTotals(ib));
            PackInstructionReportDTO pir = new PackInstructionReportDTO();
            pir.setId(null);
            pir.setName("No Instruction");
            pir.setReport(combined);
            pir.setLineReports(buildLinesForType(session, null, "Intake", timesheets));
            pirList.add(pir);
        }

        sob.setPerInstructionReports(pirList);
        return sob;
    }

    /**
     * Builds a Waste node with exactly one instruction entry under a fixed id. buildLinesForType
     * uses the same constant to read timesheet waste, so the two must stay equal. The entry's
     * report comes from the session's single WasteTotalsType, and the node's session report comes
     * from buildWasteSessionReport.
     */
    private static ScaleOrBarcodeDTO buildWasteNode(PackingSession<?> session,
                                                    List<PackInstruction> availablePackInstructions,
                                                    List<? extends PackingStaffTimesheet> timesheets)
    {
        ScaleOrBarcodeDTO sob = new ScaleOrBarcodeDTO();
        sob.setId("Waste");

        // Session-level aggregates with time series
        ReportDTO totals = buildWasteSessionReport(session);
        sob.setSessionReport(totals);

        // Waste is tracked under the all-zero PackInstruction ID
        final UUID wastePiId = UUID.fromString("00000000-0000-0000-0000-000000000000");
        WasteTotalsType wt = session.getWasteResult();
        ReportDTO r = newReportWithDefaults();
        // Without a waste result the entry keeps the zero report. With one, only count, weight,
        // EKW count, EKW equivalent and the first and last times are copied; unlike
        // reportFromWasteTotals, no hourly list is added.
        if (wt != null)
        {
            r.setCount((double) wt.getTotalWasteCount());
            r.setWeight(wt.getTotalWasteWeight());
            r.setEkwCount(wt.getWasteEkwCount());
            r.setEkwEquivalent(wt.getUnitWeighedKgEkwEquivalent());
            LocalDateTime first = wt.getTimeOfFirstWeighedTransaction() != null ? wt.getTimeOfFirstWeighedTransaction().toLocalDateTime() : null;
            LocalDateTime last = wt.getTimeOfLastWeighedTransaction() != null ? wt.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
            r.setFirst(first);
            r.setLast(last);
        }
        PackInstructionReportDTO pir = new PackInstructionReportDTO();
        pir.setId(wastePiId);
        pir.setName("Waste");
        pir.setDescription("Waste");
        // File number is the string 0 here, while the placeholder entries use an empty string.
        pir.setFileNumber("0");
        pir.setDeleted(false);
        pir.setUnitsPerPallet(0);
        pir.setUnitsPerBox(0);
        pir.setCentsBonusPerStaffMember(0.0);
        pir.setReport(r);
        // Lines go through the fallback branch of buildLinesForType, which reads each station's
        // single waste result and each timesheet's waste map under the fixed id.
        pir.setLineReports(buildLinesForType(session, wastePiId, "Waste", timesheets));
        List<PackInstructionReportDTO> pirList = new ArrayList<>();
        pirList.add(pir);
        sob.setPerInstructionReports(pirList);
        return sob;
    }

    /**
     * Every numeric field starts at 0.0 and timed starts as an empty list, so converters and
     * addInto can add to fields directly and callers can append to getTimed. first and last are
     * not set here and stay as ReportDTO creates them. A numeric field added to ReportDTO needs a
     * line here and one in addInto, or it will not be summed.
     */
    private static ReportDTO newReportWithDefaults()
    {
        ReportDTO r = new ReportDTO();
        r.setCount(0.0);
        r.setCountVsScale(0.0);
        r.setCountVsBarcode(0.0);
        r.setCountVsIntake(0.0);
        r.setWeight(0.0);
        r.setWeightVsScale(0.0);
        r.setWeightVsBarcode(0.0);
        r.setWeightVsIntake(0.0);
        r.setUnits(0.0);
        r.setUnitsVsScale(0.0);
        r.setUnitsVsBarcode(0.0);
        r.setUnitsVsIntake(0.0);
        r.setBoxes(0.0);
        r.setBoxesVsScale(0.0);
        r.setBoxesVsBarcode(0.0);
        r.setBoxesVsIntake(0.0);
        r.setPallets(0.0);
        r.setPalletsVsScale(0.0);
        r.setPalletsVsBarcode(0.0);
        r.setPalletsVsIntake(0.0);
        r.setLocks(0.0);
        r.setLocksVsScale(0.0);
        r.setLocksVsBarcode(0.0);
        r.setLocksVsIntake(0.0);
        r.setEkwCount(0.0);
        r.setEkwCountVsScale(0.0);
        r.setEkwCountVsBarcode(0.0);
        r.setEkwCountVsIntake(0.0);
        r.setEkwEquivalent(0.0);
        r.setEkwEquivalentVsScale(0.0);
        r.setEkwEquivalentVsBarcode(0.0);
        r.setEkwEquivalentVsIntake(0.0);
        r.setBonusEkw(0.0);
        r.setBonusEkwCents(0.0);
        r.setTargetKg(0.0);
        r.setTargetEkw(0.0);
        r.setWasteCount(0.0);
        r.setWasteKg(0.0);
        r.setWasteEkw(0.0);
        r.setWastePercentageVsScale(0.0);
        r.setPackedUnderTargetEkw(0.0);
        r.setPackedBonusEkw(0.0);
        r.setWasteAsEkw(0.0);
        r.setAverageEkw(0.0);
        r.setAverageWaste(0.0);
        r.setTimed(new ArrayList<>());
        return r;
    }

    // ----- Session-level builders -----
    private static ReportDTO buildScaleSessionReport(PackingSession<?> session)
    {
        // Each headline figure is written twice, once plain and once in its VsScale column, so
        // scale figures stay separable after reports from other sources are added together with
        // addInto.
        ReportDTO r = newReportWithDefaults();
        r.setCount((double) session.getScaleTotalCount());
        r.setCountVsScale((double) session.getScaleTotalCount());
        r.setWeight(session.getScaleTotalKg());
        r.setWeightVsScale(session.getScaleTotalKg());
        r.setUnits((double) session.getScaleTotalCount());
        r.setUnitsVsScale((double) session.getScaleTotalCount());
        r.setBoxes(session.getScaleTotalBoxes());
        r.setBoxesVsScale(session.getScaleTotalBoxes());
        r.setPallets(session.getScaleTotalPallets());
        r.setPalletsVsScale(session.getScaleTotalPallets());
        // The session has no locks getter in use here, so locks are summed across every
        // instruction's scale totals. Example: two instructions with 2 and 3 locks give 5.0 for
        // both locks and locksVsScale.
        double locks = 0.0;
        for (ScaleTotalsType st : session.getScaleResults().values())
        {
            locks += st.getLocks();
        }
        r.setLocks(locks);
        r.setLocksVsScale(locks);
        r.setEkwCount(session.getScaleTotalEkwCount());
        r.setEkwCountVsScale(session.getScaleTotalEkwCount());
        r.setEkwEquivalent(session.getScaleTotalEkwEquivalent());
        r.setEkwEquivalentVsScale(session.getScaleTotalEkwEquivalent());
        r.setBonusEkw(session.getScaleTotalBonusEkw());
        r.setBonusEkwCents(session.getScaleTotalBonusCents());
        r.setTargetKg(session.getTargetKg());
        r.setTargetEkw(session.getTargetEkw());
        // The first time comes from the session already as a LocalDateTime. The last time is
        // converted from an OffsetDateTime and stays null when absent.
        LocalDateTime first = session.getTimeOfFirstWeighedTransaction();
        LocalDateTime last = session.getTimeOfLastWeighedTransaction() != null ? session.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
        r.setFirst(first);
        r.setLast(last);

        // Per-hour aggregation of totals
        TreeMap<LocalDateTime, ReportDTO> perHour = new TreeMap<>();
        // Hourly buckets from every instruction merge under their local-time key, and the TreeMap
        // keeps them in ascending time order. Example: instruction A with count 3 at 10:00 and B
        // with count 5 at 10:00 give one 10:00 bucket with count 8, and a 09:00 bucket sorts
        // before it. Keys at different offsets with the same local time share a bucket.
        for (ScaleTotalsType st : session.getScaleResults().values())
        {
            for (Map.Entry<OffsetDateTime, ScaleTotalsType> e : st.getPerHourTotals().entrySet())
            {
                LocalDateTime ldt = e.getKey().toLocalDateTime();
                ReportDTO trr = perHour.computeIfAbsent(ldt, k -> newReportWithDefaults());
                ScaleTotalsType ph = e.getValue();
                trr.setCount(trr.getCount() + ph.getTotalWeighedCount());
                trr.setCountVsScale(trr.getCountVsScale() + ph.getTotalWeighedCount());
                trr.setWeight(trr.getWeight() + ph.getTotalWeighedWeight());
                trr.setWeightVsScale(trr.getWeightVsScale() + ph.getTotalWeighedWeight());
                trr.setUnits(trr.getUnits() + ph.getWeighedUnits());
                trr.setUnitsVsScale(trr.getUnitsVsScale() + ph.getWeighedUnits());
                trr.setBoxes(trr.getBoxes() + ph.getWeighedBoxes());
                trr.setBoxesVsScale(trr.getBoxesVsScale() + ph.getWeighedBoxes());
                trr.setPallets(trr.getPallets() + ph.getWeighedPallets());
                trr.setPalletsVsScale(trr.getPalletsVsScale() + ph.getWeighedPallets());
                trr.setLocks(trr.getLocks() + ph.getLocks());
                trr.setLocksVsScale(trr.getLocksVsScale() + ph.getLocks());
                trr.setEkwCount(trr.getEkwCount() + ph.getWeighedEkwCount());
                trr.setEkwCountVsScale(trr.getEkwCountVsScale() + ph.getWeighedEkwCount());
                trr.setEkwEquivalent(trr.getEkwEquivalent() + ph.getWeighedEkwEquivalent());
                trr.setEkwEquivalentVsScale(trr.getEkwEquivalentVsScale() + ph.getWeighedEkwEquivalent());
                trr.setBonusEkw(trr.getBonusEkw() + ph.getWeighedBonusEkw());
                trr.setBonusEkwCents(trr.getBonusEkwCents() + ph.getWeighedBonusCents());
            }
        }
        // assign timed list
        for (Map.Entry<LocalDateTime, ReportDTO> e : perHour.entrySet())
        {
            // One TimeReportDTO for each merged hour, appended in ascending time order to the list
            // that newReportWithDefaults created.
            TimeReportDTO tr = new TimeReportDTO();
            tr.setDate(e.getKey());
            tr.setTimeResult(e.getValue());
            r.getTimed().add(tr);
        }
        return r;
    }

    private static ReportDTO buildBarcodeSessionReport(PackingSession<?> session)
    {
        // Has the same layout as the scale session report but uses the session's barcode totals
        // and the VsBarcode columns. No locks figure is read, so locks stay at zero.
        ReportDTO r = newReportWithDefaults();
        r.setCount((double) session.getBarcodeTotalCount());
        r.setCountVsBarcode((double) session.getBarcodeTotalCount());
        r.setWeight(session.getBarcodeTotalKg());
        r.setWeightVsBarcode(session.getBarcodeTotalKg());
        r.setUnits((double) session.getBarcodeTotalCount());
        r.setUnitsVsBarcode((double) session.getBarcodeTotalCount());
        r.setBoxes(session.getBarcodeTotalBoxes());
        r.setBoxesVsBarcode(session.getBarcodeTotalBoxes());
        r.setPallets(session.getBarcodeTotalPallets());
        r.setPalletsVsBarcode(session.getBarcodeTotalPallets());
        r.setEkwCount(session.getBarcodeTotalEkwCount());
        r.setEkwCountVsBarcode(session.getBarcodeTotalEkwCount());
        r.setEkwEquivalent(session.getBarcodeTotalEkwEquivalent());
        r.setEkwEquivalentVsBarcode(session.getBarcodeTotalEkwEquivalent());
        r.setBonusEkw(session.getBarcodeTotalBonusEkw());
        r.setBonusEkwCents(session.getBarcodeTotalBonusCents());
        r.setTargetKg(session.getTargetKg());
        r.setTargetEkw(session.getTargetEkw());
        // The last time comes from getTimeOfLateScannedTransaction, and either end can be null.
        LocalDateTime first = session.getTimeOfFirstScannedTransaction();
        LocalDateTime last = session.getTimeOfLateScannedTransaction() != null ? session.getTimeOfLateScannedTransaction().toLocalDateTime() : null;
        r.setFirst(first);
        r.setLast(last);

        // Hourly buckets merge across every instruction's barcode totals exactly as in the scale
        // report: keyed by local time and sorted ascending.
        TreeMap<LocalDateTime, ReportDTO> perHour = new TreeMap<>();
        for (BarcodeTotalsType bt : session.getBarcodeResults().values())
        {
            for (Map.Entry<OffsetDateTime, BarcodeTotalsType> e : bt.getPerHourTotals().entrySet())
            {
                LocalDateTime ldt = e.getKey().toLocalDateTime();
                ReportDTO trr = perHour.computeIfAbsent(ldt, k -> newReportWithDefaults());
                BarcodeTotalsType ph = e.getValue();
                trr.setCount(trr.getCount() + ph.getTotalScannedCount());
                trr.setCountVsBarcode(trr.getCountVsBarcode() + ph.getTotalScannedCount());
                trr.setWeight(trr.getWeight() + ph.getTotalScannedWeight());
                trr.setWeightVsBarcode(trr.getWeightVsBarcode() + ph.getTotalScannedWeight());
                trr.setUnits(trr.getUnits() + ph.getScannedUnits());
                trr.setUnitsVsBarcode(trr.getUnitsVsBarcode() + ph.getScannedUnits());
                trr.setBoxes(trr.getBoxes() + ph.getScannedBoxes());
                trr.setBoxesVsBarcode(trr.getBoxesVsBarcode() + ph.getScannedBoxes());
                trr.setPallets(trr.getPallets() + ph.getScannedPallets());
                trr.setPalletsVsBarcode(trr.getPalletsVsBarcode() + ph.getScannedPallets());
                trr.setEkwCount(trr.getEkwCount() + ph.getScannedEkwCount());
                trr.setEkwCountVsBarcode(trr.getEkwCountVsBarcode() + ph.getScannedEkwCount());
                trr.setEkwEquivalent(trr.getEkwEquivalent() + ph.getScannedEkwEquivalent());
                trr.setEkwEquivalentVsBarcode(trr.getEkwEquivalentVsBarcode() + ph.getScannedEkwEquivalent());
                trr.setBonusEkw(trr.getBonusEkw() + ph.getScannedBonusEkw());
                trr.setBonusEkwCents(trr.getBonusEkwCents() + ph.getScannedBonusCents());
            }
        }
        for (Map.Entry<LocalDateTime, ReportDTO> e : perHour.entrySet())
        {
            TimeReportDTO tr = new TimeReportDTO();
            tr.setDate(e.getKey());
            tr.setTimeResult(e.getValue());
            r.getTimed().add(tr);
        }
        return r;
    }

    private static ReportDTO buildIntakeSessionReport(PackingSession<?> session)
    {
        // The headline figures are summed here across both intake maps, and first and last become
        // the earliest first and the latest last over all entries. A null session or a null map
        // contributes nothing, so the result is a zero report rather than an error.
        ReportDTO r = newReportWithDefaults();
        // Sum intake scale and barcode totals from session-level maps
        double count = 0.0, weight = 0.0, boxes = 0.0, pallets = 0.0, locks = 0.0, ekwCount = 0.0, ekwEq = 0.0, bonusEkw = 0.0, bonusCents = 0.0;
        LocalDateTime first = null, last = null;
        if (session != null)
        {
            if (session.getIntakeScaleResults() != null)
            {
                for (ScaleTotalsType st : session.getIntakeScaleResults().values())
                {
                    count += st.getTotalWeighedCount();
                    weight += st.getTotalWeighedWeight();
                    boxes += st.getWeighedBoxes();
                    pallets += st.getWeighedPallets();
                    locks += st.getLocks();
                    ekwCount += st.getWeighedEkwCount();
                    ekwEq += st.getWeighedEkwEquivalent();
                    bonusEkw += st.getWeighedBonusEkw();
                    bonusCents += st.getWeighedBonusCents();
                    LocalDateTime f = st.getTimeOfFirstWeighedTransaction() != null ? st.getTimeOfFirstWeighedTransaction().toLocalDateTime() : null;
                    LocalDateTime l = st.getTimeOfLastWeighedTransaction() != null ? st.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
                    // Example: entries with first times 08:10 and 07:55 leave first at 07:55. Null
                    // times are skipped, so first stays null only when no entry has one.
                    if (f != null && (first == null || f.isBefore(first))) first = f;
                    if (l != null && (last == null || l.isAfter(last))) last = l;
                }
            }
            if (session.getIntakeBarcodeResults() != null)
            {
                // Barcode entries add no locks, so the intake locks total comes from the scale map
                // alone.
                for (BarcodeTotalsType bt : session.getIntakeBarcodeResults().values())
                {
                    count += bt.getTotalScannedCount();
                    weight += bt.getTotalScannedWeight();
                    boxes += bt.getScannedBoxes();
                    pallets += bt.getScannedPallets();
                    ekwCount += bt.getScannedEkwCount();
                    ekwEq += bt.getScannedEkwEquivalent();
                    bonusEkw += bt.getScannedBonusEkw();
                    bonusCents += bt.getScannedBonusCents();
                    LocalDateTime f = bt.getTimeOfFirstWeighedTransaction() != null ? bt.getTimeOfFirstWeighedTransaction().toLocalDateTime() : null;
                    LocalDateTime l = bt.getTimeOfLastWeighedTransaction() != null ? bt.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
                    if (f != null && (first == null || f.isBefore(first))) first = f;
                    if (l != null && (last == null || l.isAfter(last))) last = l;
                }
            }
        }
        r.setCount(count);
        r.setCountVsIntake(count);
        r.setWeight(weight);
        r.setWeightVsIntake(weight);
        // Units reuse the summed count, as the scale and barcode session reports also do.
        r.setUnits(count);
        r.setUnitsVsIntake(count);
        r.setBoxes(boxes);
        r.setBoxesVsIntake(boxes);
        r.setPallets(pallets);
        r.setPalletsVsIntake(pallets);
        r.setLocks(locks);
        r.setLocksVsIntake(locks);
        r.setEkwCount(ekwCount);
        r.setEkwCountVsIntake(ekwCount);
        r.setEkwEquivalent(ekwEq);
        r.setEkwEquivalentVsIntake(ekwEq);
        r.setBonusEkw(bonusEkw);
        r.setBonusEkwCents(bonusCents);
        // Targets come from the session when it exists and default to 0.0 for a null session.
        r.setTargetKg(session != null ? session.getTargetKg() : 0.0);
        r.setTargetEkw(session != null ? session.getTargetEkw() : 0.0);
        r.setFirst(first);
        r.setLast(last);

        // Hourly buckets from both intake sources share one TreeMap, so a scale bucket and a
        // barcode bucket at the same local hour add together. Example: scale count 6 and barcode
        // count 2 at 10:00 give count 8 and countVsIntake 8.
        TreeMap<LocalDateTime, ReportDTO> perHour = new TreeMap<>();
        if (session != null)
        {
            if (session.getIntakeScaleResults() != null)
            {
                for (ScaleTotalsType st : session.getIntakeScaleResults().values())
                {
                    for (Map.Entry<OffsetDateTime, ScaleTotalsType> e : st.getPerHourTotals().entrySet())
                    {
                        LocalDateTime ldt = e.getKey().toLocalDateTime();
                        ReportDTO trr = perHour.computeIfAbsent(ldt, k -> newReportWithDefaults());
                        ScaleTotalsType ph = e.getValue();
                        trr.setCount(trr.getCount() + ph.getTotalWeighedCount());
                        trr.setCountVsIntake(trr.getCountVsIntake() + ph.getTotalWeighedCount());
                        trr.setWeight(trr.getWeight() + ph.getTotalWeighedWeight());
                        trr.setWeightVsIntake(trr.getWeightVsIntake() + ph.getTotalWeighedWeight());
                        trr.setUnits(trr.getUnits() + ph.getWeighedUnits());
                        trr.setUnitsVsIntake(trr.getUnitsVsIntake() + ph.getWeighedUnits());
                        trr.setBoxes(trr.getBoxes() + ph.getWeighedBoxes());
                        trr.setBoxesVsIntake(trr.getBoxesVsIntake() + ph.getWeighedBoxes());
                        trr.setPallets(trr.getPallets() + ph.getWeighedPallets());
                        trr.setPalletsVsIntake(trr.getPalletsVsIntake() + ph.getWeighedPallets());
                        trr.setLocks(trr.getLocks() + ph.getLocks());
                        trr.setLocksVsIntake(trr.getLocksVsIntake() + ph.getLocks());
                        trr.setEkwCount(trr.getEkwCount() + ph.getWeighedEkwCount());
                        trr.setEkwCountVsIntake(trr.getEkwCountVsIntake() + ph.getWeighedEkwCount());
                        trr.setEkwEquivalent(trr.getEkwEquivalent() + ph.getWeighedEkwEquivalent());
                        trr.setEkwEquivalentVsIntake(trr.getEkwEquivalentVsIntake() + ph.getWeighedEkwEquivalent());
                        trr.setBonusEkw(trr.getBonusEkw() + ph.getWeighedBonusEkw());
                        trr.setBonusEkwCents(trr.getBonusEkwCents() + ph.getWeighedBonusCents());
                    }
                }
            }
            if (session.getIntakeBarcodeResults() != null)
            {
                for (BarcodeTotalsType bt : session.getIntakeBarcodeResults().values())
                {
                    for (Map.Entry<OffsetDateTime, BarcodeTotalsType> e : bt.getPerHourTotals().entrySet())
                    {
                        LocalDateTime ldt = e.getKey().toLocalDateTime();
                        ReportDTO trr = perHour.computeIfAbsent(ldt, k -> newReportWithDefaults());
                        BarcodeTotalsType ph = e.getValue();
                        trr.setCount(trr.getCount() + ph.getTotalScannedCount());
                        trr.setCountVsIntake(trr.getCountVsIntake() + ph.getTotalScannedCount());
                        trr.setWeight(trr.getWeight() + ph.getTotalScannedWeight());
                        trr.setWeightVsIntake(trr.getWeightVsIntake() + ph.getTotalScannedWeight());
                        trr.setUnits(trr.getUnits() + ph.getScannedUnits());
                        trr.setUnitsVsIntake(trr.getUnitsVsIntake() + ph.getScannedUnits());
                        trr.setBoxes(trr.getBoxes() + ph.getScannedBoxes());
                        trr.setBoxesVsIntake(trr.getBoxesVsIntake() + ph.getScannedBoxes());
                        trr.setPallets(trr.getPallets() + ph.getScannedPallets());
                        trr.setPalletsVsIntake(trr.getPalletsVsIntake() + ph.getScannedPallets());
                        trr.setEkwCount(trr.getEkwCount() + ph.getScannedEkwCount());
                        trr.setEkwCountVsIntake(trr.getEkwCountVsIntake() + ph.getScannedEkwCount());
                        trr.setEkwEquivalent(trr.getEkwEquivalent() + ph.getScannedEkwEquivalent());
                        trr.setEkwEquivalentVsIntake(trr.getEkwEquivalentVsIntake() + ph.getScannedEkwEquivalent());
                        trr.setBonusEkw(trr.getBonusEkw() + ph.getScannedBonusEkw());
                        trr.setBonusEkwCents(trr.getBonusEkwCents() + ph.getScannedBonusCents());
                    }
                }
            }
        }
        for (Map.Entry<LocalDateTime, ReportDTO> e : perHour.entrySet())
        {
            TimeReportDTO tr = new TimeReportDTO();
            tr.setDate(e.getKey());
            tr.setTimeResult(e.getValue());
            r.getTimed().add(tr);
        }
        return r;
    }

    private static ReportDTO buildWasteSessionReport(PackingSession<?> session)
    {
        // Count and weight come from the session's waste totals, and the EKW figures from its
        // single waste result when present. First and last reuse the session's weighed-transaction
        // times. Hourly buckets add only count and weight across all waste results, so the other
        // fields of each bucket stay at zero.
        ReportDTO r = newReportWithDefaults();
        r.setCount(session.getWasteTotalCount());
        r.setWeight(session.getWasteTotalKg());
        WasteTotalsType wt = session.getWasteResult();
        if (wt != null)
        {
            r.setEkwCount(wt.getWasteEkwCount());
            r.setEkwEquivalent(wt.getUnitWeighedKgEkwEquivalent());
        }
        LocalDateTime first = session.getTimeOfFirstWeighedTransaction();
        LocalDateTime last = session.getTimeOfLastWeighedTransaction() != null ? session.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
        r.setFirst(first);
        r.setLast(last);

        TreeMap<LocalDateTime, ReportDTO> perHour = new TreeMap<>();
        for (WasteTotalsType wt2 : session.getWasteResults().values())
        {
            for (Map.Entry<OffsetDateTime, WasteTotalsType> e : wt2.getPerHourTotals().entrySet())
            {
                LocalDateTime ldt = e.getKey().toLocalDateTime();
                ReportDTO trr = perHour.computeIfAbsent(ldt, k -> newReportWithDefaults());
                WasteTotalsType ph = e.getValue();
                trr.setCount(trr.getCount() + ph.getTotalWasteCount());
                trr.setWeight(trr.getWeight() + ph.getTotalWasteWeight());
            }
        }
        for (Map.Entry<LocalDateTime, ReportDTO> e : perHour.entrySet())
        {
            TimeReportDTO tr = new TimeReportDTO();
            tr.setDate(e.getKey());
            tr.setTimeResult(e.getValue());
            r.getTimed().add(tr);
        }
        return r;
    }

    // ----- Aggregation helpers for typed DTOs -----
    private static ReportDTO reportFromScaleTotals(ScaleTotalsType totals)
    {
        // Converts one ScaleTotalsType into plain and VsScale columns. A null input returns the
        // zeroed default, which is how a missing map entry becomes a zero row. targetEkw is the
        // totals' target and targetKg is that target times its ekw factor; for example, target 4
        // with ekw 12.5 gives targetKg 50.
        ReportDTO r = newReportWithDefaults();
        if (totals == null) return r;
        r.setCount((double) totals.getTotalWeighedCount());
        r.setCountVsScale((double) totals.getTotalWeighedCount());
        r.setWeight(totals.getTotalWeighedWeight());
        r.setWeightVsScale(totals.getTotalWeighedWeight());
        r.setUnits((double) totals.getWeighedUnits());
        r.setUnitsVsScale((double) totals.getWeighedUnits());
        r.setBoxes(totals.getWeighedBoxes());
        r.setBoxesVsScale(totals.getWeighedBoxes());
        r.setPallets(totals.getWeighedPallets());
        r.setPalletsVsScale(totals.getWeighedPallets());
        r.setLocks((double) totals.getLocks());
        r.setLocksVsScale((double) totals.getLocks());
        r.setEkwCount(totals.getWeighedEkwCount());
        r.setEkwCountVsScale(totals.getWeighedEkwCount());
        r.setEkwEquivalent(totals.getWeighedEkwEquivalent());
        r.setEkwEquivalentVsScale(totals.getWeighedEkwEquivalent());
        r.setBonusEkw(totals.getWeighedBonusEkw());
        r.setBonusEkwCents(totals.getWeighedBonusCents());
        r.setTargetEkw(totals.getTarget());
        r.setTargetKg(totals.getTarget() * totals.getEkw());
        LocalDateTime first = totals.getTimeOfFirstWeighedTransaction() != null ? totals.getTimeOfFirstWeighedTransaction().toLocalDateTime() : null;
        LocalDateTime last = totals.getTimeOfLastWeighedTransaction() != null ? totals.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
        r.setFirst(first);
        r.setLast(last);
        // Per-hour entries become the timed list
        for (Map.Entry<OffsetDateTime, ScaleTotalsType> e : totals.getPerHourTotals().entrySet())
        {
            // Each hourly entry becomes its own TimeReportDTO without merging, in the per-hour
            // map's iteration order. Hourly reports get no targets and no first or last times.
            TimeReportDTO tr = new TimeReportDTO();
            tr.setDate(e.getKey().toLocalDateTime());
            ScaleTotalsType ph = e.getValue();
            ReportDTO trr = newReportWithDefaults();
            trr.setCount((double) ph.getTotalWeighedCount());
            trr.setCountVsScale((double) ph.getTotalWeighedCount());
            trr.setWeight(ph.getTotalWeighedWeight());
            trr.setWeightVsScale(ph.getTotalWeighedWeight());
            trr.setUnits((double) ph.getWeighedUnits());
            trr.setUnitsVsScale((double) ph.getWeighedUnits());
            trr.setBoxes(ph.getWeighedBoxes());
            trr.setBoxesVsScale(ph.getWeighedBoxes());
            trr.setPallets(ph.getWeighedPallets());
            trr.setPalletsVsScale(ph.getWeighedPallets());
            trr.setLocks((double) ph.getLocks());
            trr.setLocksVsScale((double) ph.getLocks());
            trr.setEkwCount(ph.getWeighedEkwCount());
            trr.setEkwCountVsScale(ph.getWeighedEkwCount());
            trr.setEkwEquivalent(ph.getWeighedEkwEquivalent());
            trr.setEkwEquivalentVsScale(ph.getWeighedEkwEquivalent());
            trr.setBonusEkw(ph.getWeighedBonusEkw());
            trr.setBonusEkwCents(ph.getWeighedBonusCents());
            tr.setTimeResult(trr);
            r.getTimed().add(tr);
        }
        return r;
    }

    private static ReportDTO reportFromBarcodeTotals(BarcodeTotalsType totals)
    {
        // Works like reportFromScaleTotals but writes the VsBarcode columns. Locks are not set,
        // and the same target-times-ekw rule gives targetKg.
        ReportDTO r = newReportWithDefaults();
        if (totals == null) return r;
        r.setCount((double) totals.getTotalScannedCount());
        r.setCountVsBarcode((double) totals.getTotalScannedCount());
        r.setWeight(totals.getTotalScannedWeight());
        r.setWeightVsBarcode(totals.getTotalScannedWeight());
        r.setUnits((double) totals.getScannedUnits());
        r.setUnitsVsBarcode((double) totals.getScannedUnits());
        r.setBoxes(totals.getScannedBoxes());
        r.setBoxesVsBarcode(totals.getScannedBoxes());
        r.setPallets(totals.getScannedPallets());
        r.setPalletsVsBarcode(totals.getScannedPallets());
        r.setEkwCount(totals.getScannedEkwCount());
        r.setEkwCountVsBarcode(totals.getScannedEkwCount());
        r.setEkwEquivalent(totals.getScannedEkwEquivalent());
        r.setEkwEquivalentVsBarcode(totals.getScannedEkwEquivalent());
        r.setBonusEkw(totals.getScannedBonusEkw());
        r.setBonusEkwCents(totals.getScannedBonusCents());
        r.setTargetEkw(totals.getTarget());
        r.setTargetKg(totals.getTarget() * totals.getEkw());
        LocalDateTime first = totals.getTimeOfFirstWeighedTransaction() != null ? totals.getTimeOfFirstWeighedTransaction().toLocalDateTime() : null;
        LocalDateTime last = totals.getTimeOfLastWeighedTransaction() != null ? totals.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
        r.setFirst(first);
        r.setLast(last);
        for (Map.Entry<OffsetDateTime, BarcodeTotalsType> e : totals.getPerHourTotals().entrySet())
        {
            TimeReportDTO tr = new TimeReportDTO();
            tr.setDate(e.getKey().toLocalDateTime());
            BarcodeTotalsType ph = e.getValue();
            ReportDTO trr = newReportWithDefaults();
            trr.setCount((double) ph.getTotalScannedCount());
            trr.setCountVsBarcode((double) ph.getTotalScannedCount());
            trr.setWeight(ph.getTotalScannedWeight());
            trr.setWeightVsBarcode(ph.getTotalScannedWeight());
            trr.setUnits((double) ph.getScannedUnits());
            trr.setUnitsVsBarcode((double) ph.getScannedUnits());
            trr.setBoxes(ph.getScannedBoxes());
            trr.setBoxesVsBarcode(ph.getScannedBoxes());
            trr.setPallets(ph.getScannedPallets());
            trr.setPalletsVsBarcode(ph.getScannedPallets());
            trr.setEkwCount(ph.getScannedEkwCount());
            trr.setEkwCountVsBarcode(ph.getScannedEkwCount());
            trr.setEkwEquivalent(ph.getScannedEkwEquivalent());
            trr.setEkwEquivalentVsBarcode(ph.getScannedEkwEquivalent());
            trr.setBonusEkw(ph.getScannedBonusEkw());
            trr.setBonusEkwCents(ph.getScannedBonusCents());
            tr.setTimeResult(trr);
            r.getTimed().add(tr);
        }
        return r;
    }

    private static ReportDTO reportFromWasteTotals(WasteTotalsType totals)
    {
        // Waste totals fill only count, weight, EKW count and EKW equivalent, with no Vs columns
        // and no targets. Adding a waste report with addInto therefore changes only those fields
        // and the times.
        ReportDTO r = newReportWithDefaults();
        if (totals == null) return r;
        r.setCount((double) totals.getTotalWasteCount());
        r.setWeight(totals.getTotalWasteWeight());
        r.setEkwCount(totals.getWasteEkwCount());
        r.setEkwEquivalent(totals.getUnitWeighedKgEkwEquivalent());
        LocalDateTime first = totals.getTimeOfFirstWeighedTransaction() != null ? totals.getTimeOfFirstWeighedTransaction().toLocalDateTime() : null;
        LocalDateTime last = totals.getTimeOfLastWeighedTransaction() != null ? totals.getTimeOfLastWeighedTransaction().toLocalDateTime() : null;
        r.setFirst(first);
        r.setLast(last);
        for (Map.Entry<OffsetDateTime, WasteTotalsType> e : totals.getPerHourTotals().entrySet())
        {
            TimeReportDTO tr = new TimeReportDTO();
            tr.setDate(e.getKey().toLocalDateTime());
            WasteTotalsType ph = e.getValue();
            ReportDTO trr = newReportWithDefaults();
            trr.setCount((double) ph.getTotalWasteCount());
            trr.setWeight(ph.getTotalWasteWeight());
            trr.setEkwCount(ph.getWasteEkwCount());
            trr.setEkwEquivalent(ph.getUnitWeighedKgEkwEquivalent());
            tr.setTimeResult(trr);
            r.getTimed().add(tr);
        }
        return r;
    }

    private static void populatePackInstructionFields(PackInstructionReportDTO pir, PackInstruction pi)
    {
        // A null instruction blanks the text fields and zeroes the numbers, giving one shape for
        // ids that the caller's list does not contain. Otherwise a null name, file number or
        // description becomes an empty string, and the file number is turned into text with
        // String.valueOf.
        if (pir == null) return;
        if (pi == null)
        {
            pir.setName("");
            pir.setFileNumber("");
            pir.setDeleted(false);
            pir.setDescription("");
            pir.setUnitsPerPallet(0);
            pir.setUnitsPerBox(0);
            pir.setCentsBonusPerStaffMember(0.0);
            return;
        }
        // Map fields from PackInstruction into the report DTO
        pir.setName(pi.getName() != null ? pi.getName() : "");
        pir.setFileNumber(pi.getFileNumber() != null ? String.valueOf(pi.getFileNumber()) : "");
        pir.setDeleted(pi.isDeleted());
        pir.setDescription(pi.getDescription() != null ? pi.getDescription() : "");
        pir.setUnitsPerPallet(pi.getUnitsPerPallet());
        pir.setUnitsPerBox(pi.getUnitsPerBox());
        pir.setCentsBonusPerStaffMember(pi.getCentsBonusPerStaffMember());
    }

    private static void populatePackInstructionFieldsFromBlock(PackInstructionReportDTO pir, Block block)
    {
        if (pir == null) return;
        if (block == null)
        {
            pir.setName("");
            pir.setFileNumber("");
            pir.setDeleted(false);
            pir.setDescription("");
            pir.setUnitsPerPallet(0);
            pir.setUnitsPerBox(0);
            pir.setCentsBonusPerStaffMember(0.0);
            return;
        }
        // A null or blank block name falls back to the block number, and if that is null too the
        // name is an empty string. Example: name "  " with block number B12 gives name B12.
        String name = (block.getName() != null && !block.getName().isBlank()) ? block.getName() : block.getBlockNumber();
        pir.setName(name != null ? name : "");
        pir.setFileNumber(block.getFileNumber() != null ? String.valueOf(block.getFileNumber()) : "");
        pir.setDeleted(block.isDeleted());
        // Blocks supply no description, unit sizes or bonus, so these stay empty and zero.
        pir.setDescription("");
        pir.setUnitsPerPallet(0);
        pir.setUnitsPerBox(0);
        pir.setCentsBonusPerStaffMember(0.0);
    }

    private static Map<UUID, Block> collectBlocksFromSession(PackingSession<?> session)
    {
        // Walks lines, then each station's block group slots one to five, skipping null stations,
        // groups, blocks and ids. putIfAbsent keeps the first block seen for an id, so when two
        // stations share a block id, the one reached first in line and station-map order wins.
        Map<UUID, Block> out = new LinkedHashMap<>();
        if (session == null || session.getLines() == null) return out;
        for (SessionLine line : session.getLines())
        {
            if (line.getStationsMap() == null) continue;
            for (Station<?> st : line.getStationsMap().values())
            {
                if (st == null || st.getBlockGroup() == null) continue;
                // Reads all five block getters of the group; any null slot is skipped below.
                Block[] blocks = new Block[]{
                        st.getBlockGroup().getBlock1(),
                        st.getBlockGroup().getBlock2(),
                        st.getBlockGroup().getBlock3(),
                        st.getBlockGroup().getBlock4(),
                        st.getBlockGroup().getBlock5()
                };
                for (Block b : blocks)
                {
                    if (b != null && b.getId() != null)
                    {
                        out.putIfAbsent(b.getId(), b);
                    }
                }
            }
        }
        return out;
    }

    private static PackInstructionReportDTO toPackInstructionReport(UUID packInstructionId,
                                                                    List<PackInstruction> availablePackInstructions,
                                                                    int unitCount)
    {
        // Count-only variant: the report holds unitCount as its count and nothing else, and the
        // line list is empty.
        PackInstructionReportDTO pir = new PackInstructionReportDTO();
        pir.setId(packInstructionId);
        PackInstruction pi = findPackInstruction(availablePackInstructions, packInstructionId);
        populatePackInstructionFields(pir, pi);
        ReportDTO r = newReportWithDefaults();
        r.setCount((double) unitCount);
        pir.setReport(r);
        pir.setLineReports(Collections.emptyList());
        return pir;
    }

    private static PackInstructionReportDTO toPackInstructionReport(UUID packInstructionId,
                                                                    List<PackInstruction> availablePackInstructions,
                                                                    ScaleTotalsType totals)
    {
        // Instruction fields come from the caller's list, or are blank when the id is not found,
        // and the report is the converted scale totals. The empty line list is a default that the
        // WithLines variants replace.
        PackInstructionReportDTO pir = new PackInstructionReportDTO();
        pir.setId(packInstructionId);
        PackInstruction pi = findPackInstruction(availablePackInstructions, packInstructionId);
        populatePackInstructionFields(pir, pi);
        ReportDTO r = reportFromScaleTotals(totals);
        pir.setReport(r);
        pir.setLineReports(Collections.emptyList());
        return pir;
    }

    private static PackInstructionReportDTO toPackInstructionReport(UUID packInstructionId,
                                                                    List<PackInstruction> availablePackInstructions,
                                                                    BarcodeTotalsType totals)
    {
        // Same as the scale overload but converts barcode totals, so the report fills the
        // VsBarcode columns.
        PackInstructionReportDTO pir = new PackInstructionReportDTO();
        pir.setId(packInstructionId);
        PackInstruction pi = findPackInstruction(availablePackInstructions, packInstructionId);
        populatePackInstructionFields(pir, pi);
        ReportDTO r = reportFromBarcodeTotals(totals);
        pir.setReport(r);
        pir.setLineReports(Collections.emptyList());
        return pir;
    }

    // Variants that include line previews built from timesheets/stations
    private static PackInstructionReportDTO toPackInstructionReportWithLinesScale(PackingSession<?> session,
                                                                                  UUID packInstructionId,
                                                                                  List<PackInstruction> availablePackInstructions,
                                                                                  ScaleTotalsType totals,
                                                                                  List<? extends PackingStaffTimesheet> timesheets)
    {
        // Reuses the plain scale report, then replaces its empty line list with the Scale
        // breakdown for the same instruction id.
        PackInstructionReportDTO pir = toPackInstructionReport(packInstructionId, availablePackInstructions, totals);
        pir.setLineReports(buildLinesForType(session, packInstructionId, "Scale", timesheets));
        return pir;
    }

    private static PackInstructionReportDTO toPackInstructionReportWithLinesBarcode(PackingSession<?> session,
                                                                                    UUID packInstructionId,
                                                                                    List<PackInstruction> availablePackInstructions,
                                                                                    BarcodeTotalsType totals,
                                                                                    List<? extends PackingStaffTimesheet> timesheets)
    {
        // Reuses the plain barcode report, then attaches the Barcode breakdown for the same id.
        PackInstructionReportDTO pir = toPackInstructionReport(packInstructionId, availablePackInstructions, totals);
        pir.setLineReports(buildLinesForType(session, packInstructionId, "Barcode", timesheets));
        return pir;
    }

    private static PackInstructionReportDTO toPackInstructionReportWithLinesIntake(PackingSession<?> session,
                                                                                   UUID packInstructionId,
                                                                                   List<PackInstruction> availablePackInstructions,
                                                                                   ScaleTotalsType totals,
                                                                                   List<? extends PackingStaffTimesheet> timesheets)
    {
        // Uses scale totals for the intake instruction report
        PackInstructionReportDTO pir = toPackInstructionReport(packInstructionId, availablePackInstructions, totals);
        // These line reports use the Intake branch, which merges station intake scale and barcode
        // maps, while the instruction report above reflects only the scale totals passed in.
        pir.setLineReports(buildLinesForType(session, packInstructionId, "Intake", timesheets));
        return pir;
    }

    /**
     * Builds, for one instruction id and one type string, one report per session line made of its
     * station reports, and under each station per-staff totals from the timesheets. type chooses
     * the source maps: Scale, Intake and Barcode read the matching per-instruction maps, and any
     * other string is handled as waste. Each line report is the addInto sum of its station
     * reports. A null session gives an empty list.
     */
    private static List<SessionLineReportDTO> buildLinesForType(PackingSession<?> session,
                                                                UUID packInstructionId,
                                                                String type,
                                                                List<? extends PackingStaffTimesheet> timesheets)
    {
        List<SessionLineReportDTO> lineDtos = new ArrayList<>();
        if (session == null) return lineDtos;
        for (SessionLine line : session.getLines())
        {
            SessionLineReportDTO lineDto = new SessionLineReportDTO();
            lineDto.setId(line.getId());
            lineDto.setLineName(line.getName());

            List<SessionStationReportDTO> stationDtos = new ArrayList<>();
            // Accumulators
            ReportDTO lineAgg = newReportWithDefaults();
            double sumEkwForAvg = 0.0;
            int stationsWithProd = 0; // for EKW average
            double sumWasteForAvg = 0.0;
            int stationsWithWaste = 0; // for waste average
            // Determine waste-as-EKW aggregate mode per session bonus structure
            boolean wasteAsEkwMode = session != null && session.getBonusStructure() != null && session.getBonusStructure().getWasteAsEKW();
            // Falls back to 4.5 when there is no bonus structure or its target reach is zero or
            // negative.
            double targetReachEkw = (session != null && session.getBonusStructure() != null && session.getBonusStructure().getTargetReachEKW() > 0) ? session.getBonusStructure().getTargetReachEKW() : 4.5;
            // Every station on the line gets a DTO, even with all-zero results, so a line lists as
            // many stations as its stations map holds.
            for (Station<?> station : line.getStationsMap().values())
            {
                SessionStationReportDTO stationDto = new SessionStationReportDTO();
                stationDto.setId(station.getId());
                stationDto.setStationName(station.getStationNumberFormatted());
                stationDto.setIntake(station.isIntake());

                ReportDTO stationResults;
                if ("Scale".equals(type))
                {
                    // A station with no entry for this id gets a zeroed report through the null
                    // case of reportFromScaleTotals.
                    ScaleTotalsType st = station.getScaleResults().get(packInstructionId);
                    stationResults = reportFromScaleTotals(st);
                    // Compute packed-under-target and bonus EKW based on station target
                    double target = safe(stationResults.getTargetEkw());
                    double ekw = safe(stationResults.getEkwCount());
                    // Splits EKW at the station target. Example: EKW 6 with target 4 gives 4
                    // packed under target and 2 bonus; EKW 3 with target 4 gives 3 and 0.
                    stationResults.setPackedUnderTargetEkw(Math.min(ekw, target));
                    stationResults.setPackedBonusEkw(Math.max(ekw - target, 0.0));
                }
                else if ("Intake".equals(type))
                {
                    // Combine intake scale and barcode results
                    ReportDTO comb = newReportWithDefaults();
                    // Each station intake map is checked for null and both are added onto a zero
                    // report, so the station target is the sum of both sources' targets.
                    ScaleTotalsType st = station.getIntakeScaleResults() != null ? station.getIntakeScaleResults().get(packInstructionId) : null;
                    BarcodeTotalsType bt = station.getIntakeBarcodeResults() != null ? station.getIntakeBarcodeResults().get(packInstructionId) : null;
                    addInto(comb, reportFromScaleTotals(st));
                    addInto(comb, reportFromBarcodeTotals(bt));
                    stationResults = comb;
                    // Compute packed-under-target and bonus EKW based on station target
                    double target = safe(stationResults.getTargetEkw());
                    double ekw = safe(stationResults.getEkwCount());
                    stationResults.setPackedUnderTargetEkw(Math.min(ekw, target));
                    stationResults.setPackedBonusEkw(Math.max(ekw - target, 0.0));
                }
                else if ("Barcode".equals(type))
                {
                    BarcodeTotalsType bt = station.getBarcodeResults().get(packInstructionId);
                    stationResults = reportFromBarcodeTotals(bt);
                    // Compute packed-under-target and bonus EKW based on station target
                    double target = safe(stationResults.getTargetEkw());
                    double ekw = safe(stationResults.getEkwCount());
                    stationResults.setPackedUnderTargetEkw(Math.min(ekw, target));
                    stationResults.setPackedBonusEkw(Math.max(ekw - target, 0.0));
                }
                else
                {
                    // Any type other than the three names ends up here and reads the station's
                    // single waste result, whatever the instruction id.
                    WasteTotalsType wt = station.getWasteResult();
                    stationResults = reportFromWasteTotals(wt);
                    // Apply session target reach EKW as a fixed denominator for waste-as-ekw
                    double targetReach = 4.5;
                    if (session != null && session.getBonusStructure() != null && session.getBonusStructure().getTargetReachEKW() > 0)
                    {
                        targetReach = session.getBonusStructure().getTargetReachEKW();
                    }
                    stationResults.setWasteAsEkw(safe(stationResults.getWeight()) / targetReach);
                }
                // Populate waste metrics
                stationResults.setWasteCount(station.getTotalWasteCount());
                stationResults.setWasteKg(station.getTotalWasteWeight());
                // Waste EKW is summed over all of the station's waste results, whatever key they
                // are stored under, so it is the same for every instruction and type.
                double totalWasteEkw = 0.0;
                if (station.getWasteResults() != null)
                {
                    for (WasteTotalsType wt : station.getWasteResults().values())
                        totalWasteEkw += wt.getWasteEkwCount();
                }
                stationResults.setWasteEkw(totalWasteEkw);
                // Always populate wasteAsEkw from the station's total waste weight
                double targetReach = session != null && session.getBonusStructure() != null && session.getBonusStructure().getTargetReachEKW() > 0 ? session.getBonusStructure().getTargetReachEKW() : 4.5;
                // Example: 9 kg of station waste over a target reach of 4.5 gives 2.0. For the
                // waste type this replaces the value set in its branch above.
                stationResults.setWasteAsEkw(safe(station.getTotalWasteWeight()) / targetReach);
                stationDto.setStationResults(stationResults);
                // Set station-level "last" from transaction times if available
                if (station.getTimeOfLastWeighedTransaction() != null)
                    stationDto.setLast(station.getTimeOfLastWeighedTransaction().toLocalDateTime());
                // Checked after the weighed time, so when both exist the scanned time is kept,
                // whichever is later.
                if (station.getTimeOfLateScannedTransaction() != null)
                    stationDto.setLast(station.getTimeOfLateScannedTransaction().toLocalDateTime());

                // Accumulate into line aggregate
                addInto(lineAgg, stationResults);
                // Track station averages
                double ekw = safe(stationResults.getEkwCount());
                if (ekw > 0)
                {
                    stationsWithProd++;
                    sumEkwForAvg += ekw;
                }
                // In waste-as-EKW mode the tally uses wasteAsEkw, otherwise waste kilograms. Only
                // a value of exactly 0.0 is skipped, so negative values still count.
                double wVal = wasteAsEkwMode ? safe(stationResults.getWasteAsEkw()) : safe(stationResults.getWasteKg());
                if (wVal != 0.0)
                {
                    stationsWithWaste++;
                    sumWasteForAvg += wVal;
                }

                // Build per-staff breakdowns for this station
                List<SessionStationStaffReportDTO> staffDtos = new ArrayList<>();
                // Only timesheets for this session and this station number count; a null
                // timesheet, session id or station number leaves it out.
                if (timesheets != null)
                {
                    // Group by staff within this station and session
                    Map<String, List<PackingStaffTimesheet>> byStaff = new LinkedHashMap<>();
                    for (PackingStaffTimesheet ts : timesheets)
                    {
                        if (ts == null) continue;
                        if (ts.getPackingSessionId() == null || !ts.getPackingSessionId().equals(session.getId()))
                            continue;
                        if (ts.getStationNumber() == null || !ts.getStationNumber().equals(station.getStationNumber()))
                            continue;
                        // Staff are grouped by member number first, then by trimmed lower-case
                        // name, then by the timesheet's own id, so a timesheet with neither number
                        // nor name forms its own group. The prefixes keep the three kinds of key
                        // apart. Example: names " A B " and "a b" without numbers share the key
                        // NAME:a b.
                        String staffKey;
                        if (ts.getStaffMemberNumber() != null)
                        {
                            staffKey = "ID:" + ts.getStaffMemberNumber();
                        }
                        else if (ts.getPackingStaffName() != null && !ts.getPackingStaffName().isBlank())
                        {
                            staffKey = "NAME:" + ts.getPackingStaffName().trim().toLowerCase();
                        }
                        else
                        {
                            staffKey = "TS:" + String.valueOf(ts.getId());
                        }
                        // LinkedHashMap keeps the staff groups in the order their first timesheet
                        // appears.
                        byStaff.computeIfAbsent(staffKey, k -> new ArrayList<>()).add(ts);
                    }
                    for (Map.Entry<String, List<PackingStaffTimesheet>> e : byStaff.entrySet())
                    {
                        List<PackingStaffTimesheet> staffTs = e.getValue();
                        if (staffTs.isEmpty()) continue;
                        // The group's first timesheet supplies identity, name and number for the
                        // whole group.
                        PackingStaffTimesheet first = staffTs.get(0);
                        SessionStationStaffReportDTO staffDto = new SessionStationStaffReportDTO();
                        // Station-scoped deterministic UUID per staff identity
                        UUID staffUuid;
                        // A name-based UUID built from the station number and the staff key, so
                        // the same person on the same station gets the same id on every build,
                        // while the same person on another station gets a different one. Example
                        // key: 7|1234.
                        if (first.getStaffMemberNumber() != null)
                        {
                            String key = station.getStationNumber() + "|" + first.getStaffMemberNumber();
                            staffUuid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
                        }
                        else if (first.getPackingStaffName() != null && !first.getPackingStaffName().isBlank())
                        {
                            String key = station.getStationNumber() + "|" + first.getPackingStaffName().trim().toLowerCase();
                            staffUuid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
                        } else
                        {
                            // Without a number or a name, the timesheet's own id is used as is.
                            staffUuid = first.getId();
                        }
                        staffDto.setId(staffUuid);

                        // A blank or missing name shows as Unknown Staff, and a missing number
                        // shows as N/A.
                        String staffName = (first.getPackingStaffName() != null && !first.getPackingStaffName().isBlank())
                                ? first.getPackingStaffName() : "Unknown Staff";
                        String staffNumber = first.getStaffMemberNumber() != null ? String.valueOf(first.getStaffMemberNumber()) : "N/A";
                        staffDto.setStaffName(staffName);
                        // Split name into first/last (prefer "last, first" if comma present)
                        String nameTrim = staffName != null ? staffName.trim() : "";
                        String firstName = "";
                        String lastName = "";
                        if (!nameTrim.isBlank())
                        {
                            // Example: "X, Y" gives last name X and first name Y; "A B C" gives
                            // first A and last "B C"; a single word leaves the last name empty.
                            // The fallback Unknown Staff splits into first Unknown and last Staff.
                            int comma = nameTrim.indexOf(',');
                            if (comma >= 0)
                            {
                                lastName = nameTrim.substring(0, comma).trim();
                                firstName = nameTrim.substring(comma + 1).trim();
                            } else
                            {
                                String[] parts = nameTrim.split("\\s+");
                                if (parts.length > 0)
                                {
                                    firstName = parts[0];
                                    if (parts.length > 1)
                                    {
                                        lastName = String.join(" ", Arrays.copyOfRange(parts, 1, parts.length)).trim();
                                    }
                                }
                            }
                        }
                        staffDto.setStaffFirstName(firstName == null ? "" : firstName);
                        staffDto.setStaffLastName(lastName == null ? "" : lastName);
                        staffDto.setStaffNumber(staffNumber);

                        // staffAgg sums only the timesheets that pass hasMeaningfulData, and each
                        // of those also becomes a timesheet entry below.
                        ReportDTO staffAgg = newReportWithDefaults();
                        List<SessionStationStaffTimesheetReportDTO> timesheetEntries = new ArrayList<>();
                        // Aggregate this staff's results for the specific type/PI
                        for (PackingStaffTimesheet ts : staffTs)
                        {
                            ReportDTO tsReport;
                            if ("Scale".equals(type))
                            {
                                ScaleTotalsType st = ts.getScaleResults().get(packInstructionId);
                                tsReport = reportFromScaleTotals(st);
                            } else if ("Barcode".equals(type))
                            {
                                BarcodeTotalsType bt = ts.getBarcodeResults().get(packInstructionId);
                                tsReport = reportFromBarcodeTotals(bt);
                            } else if ("Intake".equals(type))
                            {
                                ReportDTO comb = newReportWithDefaults();
                                ScaleTotalsType st = ts.getIntakeScaleResults() != null ? ts.getIntakeScaleResults().get(packInstructionId) : null;
                                BarcodeTotalsType bt = ts.getIntakeBarcodeResults() != null ? ts.getIntakeBarcodeResults().get(packInstructionId) : null;
                                addInto(comb, reportFromScaleTotals(st));
                                addInto(comb, reportFromBarcodeTotals(bt));
                                tsReport = comb;
                            } else
                            {
                                // For Waste or unknown types, use waste totals keyed by the all-zero pack instruction id
                                WasteTotalsType wt = ts.getWasteResults().get(UUID.fromString("00000000-0000-0000-0000-000000000000"));
                                // The waste branch always reads the fixed id, not
                                // packInstructionId, so the same waste figures appear for
                                // whichever id the caller passed.
                                tsReport = reportFromWasteTotals(wt);
                            }
                            if (!hasMeaningfulData(tsReport)) continue; // skip empty timesheets
                            // A timesheet with only locks, units or targets counts as empty here,
                            // because hasMeaningfulData checks only count, weight, EKW count,
                            // boxes and pallets.
                            addInto(staffAgg, tsReport);

                            // Add timesheet entry
                            SessionStationStaffTimesheetReportDTO tsDto = new SessionStationStaffTimesheetReportDTO();
                            tsDto.setId(ts.getId());
                            if (ts.getStartDateTime() != null) tsDto.setStartTime(ts.getStartDateTime().toLocalDateTime());
                            if (ts.getEndDateTime() != null) tsDto.setEndTime(ts.getEndDateTime().toLocalDateTime());
                            tsDto.setResults(tsReport);
                            timesheetEntries.add(tsDto);
                        }
                        // A staff group with no kept timesheet is dropped, so staff lists hold
                        // only people with data for this id and type.
                        if (timesheetEntries.isEmpty() || !hasMeaningfulData(staffAgg)) continue; // skip staff if no data
                        staffDto.setTimesheets(staffAgg);
                        staffDto.setTimesheetEntries(timesheetEntries);
                        // Station-level last times
                        if (station.getTimeOfLastWeighedTransaction() != null)
                            staffDto.setLastWeighedLogTime(station.getTimeOfLastWeighedTransaction().toLocalDateTime());
                        // Both staff log times are copied from the station, so every staff row on
                        // a station shows the same times.
                        if (station.getTimeOfLateScannedTransaction() != null)
                            staffDto.setLastScannedLogTime(station.getTimeOfLateScannedTransaction().toLocalDateTime());
                        staffDtos.add(staffDto);
                    }
                }
                // Set even when empty, so every station DTO gets a staff list.
                stationDto.setSessionStaffResults(staffDtos);

                stationDtos.add(stationDto);
            }
            lineDto.setStationResults(stationDtos);
            // Line report is the sum of its station results
            lineDto.setLineReport(lineAgg);
            // Lines with no stations are left out; lines whose stations all show zeros are kept.
            if (!stationDtos.isEmpty()) lineDtos.add(lineDto);
        }
        return lineDtos;
    }

    /**
     * Adds every numeric field of add into target, treating nulls as zero, so target builds up
     * over repeated calls. Example: target count 4.0 plus an add count of null gives 4.0. Average
     * fields are summed, not recomputed. A null target or add changes nothing.
     */
    private static void addInto(ReportDTO target, ReportDTO add)
    {
        if (target == null || add == null) return;
        target.setCount(safe(target.getCount()) + safe(add.getCount()));
        target.setCountVsScale(safe(target.getCountVsScale()) + safe(add.getCountVsScale()));
        target.setCountVsBarcode(safe(target.getCountVsBarcode()) + safe(add.getCountVsBarcode()));
        target.setCountVsIntake(safe(target.getCountVsIntake()) + safe(add.getCountVsIntake()));
        target.setWeight(safe(target.getWeight()) + safe(add.getWeight()));
        target.setWeightVsScale(safe(target.getWeightVsScale()) + safe(add.getWeightVsScale()));
        target.setWeightVsBarcode(safe(target.getWeightVsBarcode()) + safe(add.getWeightVsBarcode()));
        target.setWeightVsIntake(safe(target.getWeightVsIntake()) + safe(add.getWeightVsIntake()));
        target.setUnits(safe(target.getUnits()) + safe(add.getUnits()));
        target.setUnitsVsScale(safe(target.getUnitsVsScale()) + safe(add.getUnitsVsScale()));
        target.setUnitsVsBarcode(safe(target.getUnitsVsBarcode()) + safe(add.getUnitsVsBarcode()));
        target.setUnitsVsIntake(safe(target.getUnitsVsIntake()) + safe(add.getUnitsVsIntake()));
        target.setBoxes(safe(target.getBoxes()) + safe(add.getBoxes()));
        target.setBoxesVsScale(safe(target.getBoxesVsScale()) + safe(add.getBoxesVsScale()));
        target.setBoxesVsBarcode(safe(target.getBoxesVsBarcode()) + safe(add.getBoxesVsBarcode()));
        target.setBoxesVsIntake(safe(target.getBoxesVsIntake()) + safe(add.getBoxesVsIntake()));
        target.setPallets(safe(target.getPallets()) + safe(add.getPallets()));
        target.setPalletsVsScale(safe(target.getPalletsVsScale()) + safe(add.getPalletsVsScale()));
        target.setPalletsVsBarcode(safe(target.getPalletsVsBarcode()) + safe(add.getPalletsVsBarcode()));
        target.setPalletsVsIntake(safe(target.getPalletsVsIntake()) + safe(add.getPalletsVsIntake()));
        target.setLocks(safe(target.getLocks()) + safe(add.getLocks()));
        target.setLocksVsScale(safe(target.getLocksVsScale()) + safe(add.getLocksVsScale()));
        target.setLocksVsBarcode(safe(target.getLocksVsBarcode()) + safe(add.getLocksVsBarcode()));
        target.setLocksVsIntake(safe(target.getLocksVsIntake()) + safe(add.getLocksVsIntake()));
        target.setEkwCount(safe(target.getEkwCount()) + safe(add.getEkwCount()));
        target.setEkwCountVsScale(safe(target.getEkwCountVsScale()) + safe(add.getEkwCountVsScale()));
        target.setEkwCountVsBarcode(safe(target.getEkwCountVsBarcode()) + safe(add.getEkwCountVsBarcode()));
        target.setEkwCountVsIntake(safe(target.getEkwCountVsIntake()) + safe(add.getEkwCountVsIntake()));
        target.setEkwEquivalent(safe(target.getEkwEquivalent()) + safe(add.getEkwEquivalent()));
        target.setEkwEquivalentVsScale(safe(target.getEkwEquivalentVsScale()) + safe(add.getEkwEquivalentVsScale()));
        target.setEkwEquivalentVsBarcode(safe(target.getEkwEquivalentVsBarcode()) + safe(add.getEkwEquivalentVsBarcode()));
        target.setEkwEquivalentVsIntake(safe(target.getEkwEquivalentVsIntake()) + safe(add.getEkwEquivalentVsIntake()));
        target.setBonusEkw(safe(target.getBonusEkw()) + safe(add.getBonusEkw()));
        target.setBonusEkwCents(safe(target.getBonusEkwCents()) + safe(add.getBonusEkwCents()));
        target.setTargetKg(safe(target.getTargetKg()) + safe(add.getTargetKg()));
        target.setTargetEkw(safe(target.getTargetEkw()) + safe(add.getTargetEkw()));
        target.setWasteCount(safe(target.getWasteCount()) + safe(add.getWasteCount()));
        target.setWasteKg(safe(target.getWasteKg()) + safe(add.getWasteKg()));
        target.setWasteEkw(safe(target.getWasteEkw()) + safe(add.getWasteEkw()));
        target.setPackedUnderTargetEkw(safe(target.getPackedUnderTargetEkw()) + safe(add.getPackedUnderTargetEkw()));
        target.setPackedBonusEkw(safe(target.getPackedBonusEkw()) + safe(add.getPackedBonusEkw()));
        target.setWasteAsEkw(safe(target.getWasteAsEkw()) + safe(add.getWasteAsEkw()));
        target.setAverageEkw(safe(target.getAverageEkw()) + safe(add.getAverageEkw()));
        target.setAverageWaste(safe(target.getAverageWaste()) + safe(add.getAverageWaste()));
        // times: pick earliest first, latest last
        if (target.getFirst() == null || (add.getFirst() != null && add.getFirst().isBefore(target.getFirst())))
            target.setFirst(add.getFirst());
        // As with first just above, a null value in target is replaced by add's value even when
        // that is also null; otherwise add replaces it only when it is later. Example: target last
        // 17:00 against add last 16:45 keeps 17:00.
        if (target.getLast() == null || (add.getLast() != null && add.getLast().isAfter(target.getLast())))
            target.setLast(add.getLast());
    }

    private static double safe(Double d)
    {
        // Unboxes a possibly null Double to 0.0, so the arithmetic in addInto and
        // hasMeaningfulData does not throw on unset fields.
        return d == null ? 0.0 : d;
    }

    // Consider a report meaningful if it carries any core metric above zero
    private static boolean hasMeaningfulData(ReportDTO r)
    {
        // Only strictly positive count, weight, EKW count, boxes or pallets qualify; a report with
        // only locks, units, targets or waste fields is treated as empty.
        if (r == null) return false;
        return safe(r.getCount()) > 0.0
                || safe(r.getWeight()) > 0.0
                || safe(r.getEkwCount()) > 0.0
                || safe(r.getBoxes()) > 0.0
                || safe(r.getPallets()) > 0.0;
    }

    // Determine if a PackInstructionReportDTO has any station-level activity (including staff)
    private static boolean packInstructionHasAnyStationActivity(PackInstructionReportDTO pir)
    {
        // Returns true as soon as any station shows meaningful results or has at least one staff
        // row; null line lists, station lists and stations are skipped.
        if (pir == null || pir.getLineReports() == null) return false;
        for (SessionLineReportDTO lineDto : pir.getLineReports())
        {
            if (lineDto == null || lineDto.getStationResults() == null) continue;
            for (SessionStationReportDTO st : lineDto.getStationResults())
            {
                if (st == null) continue;
                if (hasMeaningfulData(st.getStationResults())) return true;
                if (st.getSessionStaffResults() != null && !st.getSessionStaffResults().isEmpty()) return true;
            }
        }
        return false;
    }

    // --- Helpers to detect if there's any scale, barcode or intake data on the session ---
    private static boolean noScaleData(PackingSession<?> session)
    {
        // True for a null session, a null or empty map, or when count plus weight plus EKW over
        // all entries is exactly 0.0. Example: a single entry with count 0, weight 0.0 and EKW 0.5
        // makes it false.
        if (session == null || session.getScaleResults() == null || session.getScaleResults().isEmpty())
        {
            return true;
        }
        double sum = 0.0;
        for (ScaleTotalsType st : session.getScaleResults().values())
        {
            if (st != null)
            {
                sum += st.getTotalWeighedCount();
                sum += st.getTotalWeighedWeight();
                sum += st.getWeighedEkwCount();
            }
        }
        return sum == 0.0;
    }

    private static boolean noBarcodeData(PackingSession<?> session)
    {
        // Applies the same rule to the session barcode map, using scanned count, weight and EKW.
        if (session == null || session.getBarcodeResults() == null || session.getBarcodeResults().isEmpty())
        {
            return true;
        }
        double sum = 0.0;
        for (BarcodeTotalsType bt : session.getBarcodeResults().values())
        {
            if (bt != null)
            {
                sum += bt.getTotalScannedCount();
                sum += bt.getTotalScannedWeight();
                sum += bt.getScannedEkwCount();
            }
        }
        return sum == 0.0;
    }

    private static boolean noIntakeData(PackingSession<?> session)
    {
        // Reports no data only if both intake maps are missing or empty, or if their combined
        // count, weight and EKW total exactly 0.0; data in either source makes it false. A null
        // session sets both flags, so the method returns before the loops run.
        boolean scaleEmpty = (session == null || session.getIntakeScaleResults() == null || session.getIntakeScaleResults().isEmpty());
        boolean barcodeEmpty = (session == null || session.getIntakeBarcodeResults() == null || session.getIntakeBarcodeResults().isEmpty());
        if (scaleEmpty && barcodeEmpty) return true;
        double sum = 0.0;
        if (!scaleEmpty)
        {
            for (ScaleTotalsType st : session.getIntakeScaleResults().values())
            {
                if (st != null)
                {
                    sum += st.getTotalWeighedCount();
                    sum += st.getTotalWeighedWeight();
                    sum += st.getWeighedEkwCount();
                }
            }
        }
        if (!barcodeEmpty)
        {
            for (BarcodeTotalsType bt : session.getIntakeBarcodeResults().values())
            {
                if (bt != null)
                {
                    sum += bt.getTotalScannedCount();
                    sum += bt.getTotalScannedWeight();
                    sum += bt.getScannedEkwCount();
                }
            }
        }
        return sum == 0.0;
    }

    private static PackInstruction findPackInstruction(List<PackInstruction> list, UUID id)
    {
        // Linear search by id. A null list or null id finds nothing, so null-key entries always
        // get blank instruction fields. When the list repeats an id, the first match wins.
        if (list == null || id == null) return null;
        for (PackInstruction pi : list)
        {
            if (id.equals(pi.getId())) return pi;
        }
        return null;
    }
}
