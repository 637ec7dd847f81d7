package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;

/**
 * Self-bound type parameter, as in the other services here. All methods share one argument order:
 * Session, Farm, PackingShed, then the session or time bounds, and last the ISystems followed by
 * UUID varargs. The regenerate methods take an explicit OffsetDateTime start and end, while the reprocess methods
 * take only a LocalDate day. Only regenerateForSession emits applied counts. The others emit Void,
 * so a caller that needs counts must go through it.
 */
public interface IReportingRegenerationService<J extends IReportingRegenerationService<J>>
{
    /**
     * Regenerate report segments (barcodes and/or scale weights and/or waste) from byte logs.
     *
     * @param packingSession PackingSession
     * @return a Uni emitting a result with the applied counts
     */
    Uni<RegenerateResult> regenerateForSession(Session session, Farm<?> farm,
                                               PackingShed<?> packingShed,
                                               PackingSession<?> packingSession,
                                               OffsetDateTime startTime,
                                               OffsetDateTime endTime,
                                               ISystems<?, ?> system, UUID... identityToken);

    /**
     * Regenerate barcode report from logs and reapply results.
     */
    Uni<Void> regenerateBarcodesForSession(Session session,
                                           Farm<?> farm,
                                           PackingShed<?> packingShed,
                                           PackingSession<?> packingSession,
                                           OffsetDateTime startTime,
                                           OffsetDateTime endTime,
                                           ISystems<?, ?> system, UUID... identityToken);

    /**
     * Regenerate scale report from logs and reapply results.
     */
    Uni<Void> regenerateScalesForSession(Session session,
                                         Farm<?> farm,
                                         PackingShed<?> packingShed,
                                         PackingSession<?> packingSession,
                                         OffsetDateTime startTime,
                                         OffsetDateTime endTime,
                                         ISystems<?, ?> system, UUID... identityToken);

    /**
     * Force a summary recomputation by clearing and re-applying existing segments.
     */
    Uni<Void> regenerateSummaryForSession(Session session,
                                          Farm<?> farm,
                                          PackingShed<?> packingShed,
                                          PackingSession<?> packingSession,
                                          OffsetDateTime startTime,
                                          OffsetDateTime endTime,
                                          ISystems<?, ?> system, UUID... identityToken);

    /**
     * Backfill helper: re-extract all cerial bytes logs for a given date and regenerate reports for each
     * packing session found, using the ended time to determine the end of window when available.
     */
    Uni<Void> reprocessCerialLogsForDay(Session session,
                                        LocalDate day,
                                        Farm<?> farm,
                                        PackingShed<?> packingShed,
                                        ISystems<?, ?> system, UUID... identityToken);

    /**
     * Reprocess a single packing session for a given day: regenerate bytes, summaries and scales from cerial logs.
     */
    Uni<Void> reprocessCerialLogsForSession(Session session,
                                            LocalDate day,
                                            Farm<?> farm,
                                            PackingShed<?> packingShed,
                                            PackingSession<?> packingSession,
                                            ISystems<?, ?> system, UUID... identityToken);

    /**
     * Reprocess a single packing session for a given day, using server logs only: regenerate bytes, summaries and waste from server logs.
     */
    Uni<Void> reprocessServerLogsForSession(Session session,
                                            LocalDate day,
                                            Farm<?> farm,
                                            PackingShed<?> packingShed,
                                            PackingSession<?> packingSession,
                                            ISystems<?, ?> system, UUID... identityToken);

    /**

      Backfill helper: re-extract server logs for all packing sessions on the given date and regenerate
      bytes, summaries and waste using only server logs.
     */
    Uni<Void> reprocessServerLogsForDay(Session session,
                                        LocalDate day,
                                        Farm<?> farm,
                                        PackingShed<?> packingShed,
                                        ISystems<?, ?> system, UUID... identityToken);

    /**

      Reprocess a single packing session for a given day, using both cerial logs and server logs.
     */
    Uni<Void> reprocessAllLogsForSession(Session session,
                                         LocalDate day,
                                         Farm<?> farm,
                                         PackingShed<?> packingShed,
                                         PackingSession<?> packingSession,
                                         ISystems<?, ?> system, UUID... identityToken);

    /**
     * Given packing shed startTime, endTime, and finalizeTime, create a packingSession with those times, calc the summaries,
     * load reporting from logs and return result
     */
    Uni<PackingSession<?>> createAndFinalizeSession(Session session,
                                                      Farm<?> farm,
                                                      PackingShed<?> packingShed,
                                                      PackingSession<?> packingSession,
                                                      String name,
                                                      OffsetDateTime startTime,
                                                      OffsetDateTime endTime,
                                                      OffsetDateTime finalizeTime, ISystems<?, ?> system, UUID... identityToken);

    /**
     * Mutable holder with public fields and only the default constructor. Fields start at Java
     * defaults: sessionId null, the three counts 0 and cleared false. A count of 0 therefore
     * cannot be told apart from a segment type that was never regenerated.
     */
    final class RegenerateResult
    {
        /**
         * Stays null unless an implementation sets it, so check it before using the result as a
         * key.
         */
        public UUID sessionId;
        public long scaleUnitsApplied;
        public long barcodeUnitsApplied;
        public long wasteUnitsApplied;
        public boolean cleared; // whether old segments were cleared
    }
}
