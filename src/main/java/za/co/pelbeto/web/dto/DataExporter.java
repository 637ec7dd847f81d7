package za.co.pelbeto.web.dto;

import com.guicedee.vertx.spi.VertXPreStartup;

import io.smallrye.mutiny.Uni;
import io.vertx.pgclient.PgBuilder;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.PoolOptions;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.web.dto.reports.SeasonReportDTO;
import za.co.pelbeto.web.dto.reports.SessionReportDTO;

/**
 * High-level helper used to export and remove packing session results.
 * <p>
 * Uses Hibernate Reactive Mutiny under the hood and bootstraps a Vert.x PgPool directly
 * from fixed connection parameters.
 */
@Log4j2
public class DataExporter
{
	/**
	 * Shared by every DataExporter instance; init() fills these while they are unset, and close() on
	 * any instance closes and clears them for all.
	 */
	private static Pool pool;
	private static EntityManagerFactory entityManagerFactory;
	private static Mutiny.SessionFactory uweSchemaSessionFactory;

	/**
	 * Initialise the Pg pool and Mutiny session factory from explicit connection parameters.
	 * Safe to call multiple times (no-op if already initialised).
	 */
	public static void init()
	{
		// Only the session factory is tested, so init() counts as done once it is assigned below.
		if (uweSchemaSessionFactory != null)
		{
			return;
		}

		// A pipelining limit of 16 lets one connection carry up to 16 queries before their replies
		// come back.
		PgConnectOptions connectOptions = new PgConnectOptions()
				.setPort(5432)
				.setHost("localhost")
				.setDatabase("fsdm")
				.setUser("postgres")
				.setPassword("CHANGE_ME")
				.setPipeliningLimit(16);

		// At most 50 connections, shared by every exporter call in the process.
		PoolOptions poolOptions = new PoolOptions()
				.setMaxSize(50);

		// Built on the Vert.x instance from VertXPreStartup, which must already exist when init()
		// is first called.
		pool = PgBuilder.pool()
				.with(poolOptions)
				.connectingTo(connectOptions)
				.using(VertXPreStartup.getVertx())
				.build();

		Map<String, Object> props = new HashMap<>();
		// The JDBC URL is built from the same options as the pool, as host:port/database, so both
		// point at one database.
		props.put("jakarta.persistence.jdbc.url", "jdbc:postgresql://" + connectOptions.getHost() + ":" + connectOptions.getPort() + "/" + connectOptions.getDatabase());
		props.put("jakarta.persistence.jdbc.user", connectOptions.getUser());
		props.put("jakarta.persistence.jdbc.password", connectOptions.getPassword());
		props.put("hibernate.vertx.pool", pool);
		props.put("hibernate.vertx.vertx-instance", VertXPreStartup.getVertx());

		// The factory is made inline, so the session factory is set before init() returns.
		log.debug("Creating EntityManagerFactory for UWEResults");
		// "UWEResults" must match the name of a persistence unit.
		entityManagerFactory = Persistence.createEntityManagerFactory("UWEResults", props);
		uweSchemaSessionFactory = entityManagerFactory.unwrap(Mutiny.SessionFactory.class);
		log.info("\ud83d\udccb DataExporter initialised \u2014 Mutiny.SessionFactory backed by direct PgPool");
	}

	/**
	 * Export (replace) a full season report for a given year.
	 *
	 * @param year           Season year to export
	 * @param sessionReports Full list of session reports to persist for the season
	 */
	public Uni<Boolean> exportSeasonResults(int year, List<SessionReportDTO> sessionReports)
	{
		init();

		// All steps share one transaction, so a failure rolls back the delete as well. The caller
		// gets false and never a failed Uni.
		return uweSchemaSessionFactory
				.withTransaction(session ->
				                 {
					                 // 1. Find existing season by year
					                 return findSeasonByYear(session, year)
							                 // 2. If found, remove it
							                 .chain(existing ->
							                        {
								                        if (existing != null)
								                        {
									                        log.debug("\ud83d\uddd1\ufe0f Removing existing season report for year {}", year);
									                        // Flushing sends the delete before the persist
									                        // below, so the old and new season for the same year
									                        // are never both pending.
									                        return session.remove(existing)
									                                      .chain(session::flush)
									                                      .replaceWith((Void) null);
								                        }
								                        return Uni.createFrom().voidItem();
							                        })
							                 // 3. Create and persist a fresh season report
							                 .chain(() ->
							                        {
								                        var seasonReport = new SeasonReportDTO();
								                        seasonReport.setYear(year);
								                        // The list is copied, so later changes to the
								                        // caller's list do not touch the entity. A null list
								                        // stores an empty season.
								                        seasonReport.setSessionReports(sessionReports != null ? new ArrayList<>(sessionReports) : new ArrayList<>());

								                        log.debug("\ud83d\udcbe Persisting season report for year {} with {} session(s)", year, seasonReport.getSessionReports()
										                                                                                                        .size());
								                        return session.persist(seasonReport);
							                        });
				                 })
				.replaceWith(true)
				.onFailure()
				.invoke(err -> log.error("\u274c Failed to export season results for year {}", year, err))
				.onFailure()
				.recoverWithItem(false);
	}

	/**
	 * Convenience method: export a single session report. Internally loads or creates the
	 * season report for the given year, merges the session report into the season, then
	 * persists/merges the season.
	 */
	public Uni<Boolean> exportSessionResult(int year, SessionReportDTO sessionReportDTO)
	{
		// The id is required because an existing entry is found by id alone.
		if (sessionReportDTO == null || sessionReportDTO.getId() == null)
		{
			log.warn("\u26a0\ufe0f Cannot export null session report or session report without ID");
			return Uni.createFrom()
			          .item(false);
		}

		init();

		return uweSchemaSessionFactory
				.withTransaction(session ->
				                 {
					                 return findSeasonByYear(session, year)
							                 .chain(existing ->
							                        {
								                        SeasonReportDTO seasonReport;
								                        if (existing != null)
								                        {
									                        seasonReport = existing;
								                        }
								                        else
								                        {
									                        seasonReport = new SeasonReportDTO();
									                        seasonReport.setYear(year);
									                        seasonReport.setSessionReports(new ArrayList<>());
								                        }

								                        // A loaded season may carry a null list; it is
								                        // replaced so the add below has a target.
								                        List<SessionReportDTO> reports = seasonReport.getSessionReports();
								                        if (reports == null)
								                        {
									                        reports = new ArrayList<>();
									                        seasonReport.setSessionReports(reports);
								                        }

								                        UUID targetId = sessionReportDTO.getId();
								                        boolean replaced = false;
								                        // The first entry with the same id is replaced in
								                        // place and keeps its position; otherwise the report
								                        // is appended. For example, [A, B, C] with a new B
								                        // gives [A, B', C], and with D gives [A, B, C, D].
								                        for (int i = 0; i < reports.size(); i++)
								                        {
									                        SessionReportDTO current = reports.get(i);
									                        if (current != null && targetId.equals(current.getId()))
									                        {
										                        reports.set(i, sessionReportDTO);
										                        replaced = true;
										                        break;
									                        }
								                        }
								                        if (!replaced)
								                        {
									                        reports.add(sessionReportDTO);
								                        }

								                        // Nulls are dropped after matching, so they are
								                        // never stored.
								                        reports.removeIf(Objects::isNull);

								                        log.debug("\ud83d\udcbe {} session report {} in season year {}", replaced ? "Replaced" : "Added", targetId, year);

								                        // A loaded season is merged back, and a new one is
								                        // persisted.
								                        if (existing != null)
								                        {
									                        return session.merge(seasonReport)
									                                      .replaceWithVoid();
								                        }
								                        else
								                        {
									                        return session.persist(seasonReport);
								                        }
							                        });
				                 })
				.replaceWith(true)
				.onFailure()
				.invoke(err -> log.error("\u274c Failed to export session result for year {}", year, err))
				.onFailure()
				.recoverWithItem(false);
	}

	/**
	 * Remove a single session report (given its UUID) from the season of the given year.
	 */
	public Uni<Boolean> removeSessionResult(int year, UUID sessionReportId)
	{
		if (sessionReportId == null)
		{
			log.warn("\u26a0\ufe0f Cannot remove session report with null ID");
			return Uni.createFrom()
			          .item(false);
		}

		init();

		return uweSchemaSessionFactory
				.withTransaction(session ->
				                 {
					                 return findSeasonByYear(session, year)
							                 .chain(existing ->
							                        {
								                        // A missing season is not an error; the result is
								                        // still true.
								                        if (existing == null)
								                        {
									                        log.debug("\u2139\ufe0f No season report found for year {}; nothing to remove", year);
									                        return Uni.createFrom()
									                                  .voidItem();
								                        }

								                        List<SessionReportDTO> reports = existing.getSessionReports();
								                        if (reports != null)
								                        {
									                        // Removes every entry with this id, not just the
									                        // first. Null entries are skipped rather than
									                        // matched.
									                        boolean removed = reports.removeIf(r -> r != null && sessionReportId.equals(r.getId()));
									                        if (removed)
									                        {
										                        log.debug("\ud83d\uddd1\ufe0f Removed session report {} from season year {}", sessionReportId, year);
									                        }
									                        else
									                        {
										                        log.debug("\u2139\ufe0f Session report {} not found in season year {}", sessionReportId, year);
									                        }
								                        }

								                        // The merge runs even when nothing was removed or
								                        // the list was null, and the result is still true.
								                        return session.merge(existing)
								                                      .replaceWithVoid();
							                        });
				                 })
				.replaceWith(true)
				.onFailure()
				.invoke(err -> log.error("\u274c Failed to remove session result {} for year {}", sessionReportId, year, err))
				.onFailure()
				.recoverWithItem(false);
	}

	/**
	 * Remove (drop) the entire season report for the given year.
	 */
	public Uni<Boolean> removeSeasonResults(int year)
	{
		init();

		return uweSchemaSessionFactory
				.withTransaction(session ->
				                 {
					                 // A missing season counts as success, so the result is true
					                 // either way.
					                 return findSeasonByYear(session, year)
							                 .chain(existing ->
							                        {
								                        if (existing != null)
								                        {
									                        log.debug("\ud83d\uddd1\ufe0f Removing entire season report for year {}", year);
									                        return session.remove(existing)
									                                      .chain(session::flush);
								                        }
								                        else
								                        {
									                        log.debug("\u2139\ufe0f No season report found for year {}; nothing to remove", year);
									                        return Uni.createFrom()
									                                  .voidItem();
								                        }
							                        });
				                 })
				.replaceWith(true)
				.onFailure()
				.invoke(err -> log.error("\u274c Failed to remove season results for year {}", year, err))
				.onFailure()
				.recoverWithItem(false);
	}

	/**
	 * Load a season report by year without modifying anything.
	 * Useful for inspecting current state before/after operations.
	 */
	public Uni<SeasonReportDTO> getSeasonReport(int year)
	{
		init();
		// Read-only session without a transaction. The fetch loads the reports before the session
		// closes, so callers can read them afterwards. Unlike the other methods, failures are not
		// turned into a value, and a missing season yields null.
		return uweSchemaSessionFactory.withSession(session -> findSeasonByYear(session, year)
				.chain(season -> season == null ? Uni.createFrom()
				                                     .nullItem() : Mutiny.fetch(season.getSessionReports()).replaceWith(season)));

	}

	/**
	 * Close the EntityManagerFactory and the Vert.x PgPool.
	 */
	public void close()
	{
		// The factory is closed only while it is still open.
		if (entityManagerFactory != null && entityManagerFactory.isOpen())
		{
			log.debug("\ud83d\udd12 Closing EntityManagerFactory for UWEResults");
			entityManagerFactory.close();
		}
		if (pool != null)
		{
			// PgPool.close() returns a future; we just trigger it here and avoid blocking.
			pool.close();
			log.debug("\ud83d\udd12 Closed PgPool");
		}
		uweSchemaSessionFactory = null;
		entityManagerFactory = null;
		pool = null;
	}

	/**
	 * Internal helper to load the season entity by year (or null if none).
	 */
	private Uni<SeasonReportDTO> findSeasonByYear(Mutiny.Session session, int year)
	{
		// LEFT JOIN FETCH loads a season and its reports in one query and still returns a season
		// that has no reports. No matching row yields null.
		return session.createQuery("SELECT s FROM SeasonReportDTO s LEFT JOIN FETCH s.sessionReports WHERE s.year = :year", SeasonReportDTO.class)
		              .setParameter("year", year)
		              .getSingleResultOrNull();
	}
}
