/*
 * Declares reads and writes of a packing shed's season report and of the session reports it lists,
 * plus cache clearing and a migration step. Every method except the two clearCache overloads
 * returns a Mutiny Uni and takes the caller's Hibernate Reactive Session first. clearCache is
 * synchronous and returns void.
 */
package za.co.pelbeto.server.services;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.web.dto.reports.SeasonReportDTO;
import za.co.pelbeto.web.dto.reports.SessionReportDTO;

/**
 * Unlike most services here, this interface has no self-bound type parameter.
 */
public interface ISeasonDataService
{

    // Packing Shed operations
    Uni<SeasonReportDTO> getSeasonData(Session session, PackingShed<?> shed);

    Uni<SeasonReportDTO> getSeasonData(Session session, UUID packingShedID);

    Uni<SeasonReportDTO> updateSeasonDataCache(Session session, PackingShed<?> shed, SeasonReportDTO data);

    Uni<SeasonReportDTO> updateSeasonData(Session session, PackingShed<?> shed, SeasonReportDTO data);

    Uni<SeasonReportDTO> refreshSeasonData(Session session, PackingShed<?> shed);

    // Clear cached season data (all).
    void clearCache();

    // Clear cached season data for a specific packing shed.
    void clearCache(UUID packingShedID);

    // Session report operations
    Uni<SessionReportDTO> getSessionReport(Session session, UUID sessionReportID);

    Uni<List<SessionReportDTO>> getSessionReports(Session session, List<UUID> sessionReportIDs);

    /**
     * saveSessionReport emits a UUID, the same type that getSessionReport and removeSessionReport
     * take as the report id.
     */
    Uni<UUID> saveSessionReport(Session session, PackingShed<?> shed, SeasonReportDTO data, SessionReportDTO sessionReport);

    Uni<Void> removeSessionReport(Session session, PackingShed<?> shed, SeasonReportDTO data, UUID sessionReportID);

    // Migration operations
    Uni<SeasonReportDTO> migrateToResourceItems(Session session, PackingShed<?> shed, SeasonReportDTO data);

    Uni<List<SessionReportDTO>> getAllSessionReports(Session session, SeasonReportDTO data);

}
