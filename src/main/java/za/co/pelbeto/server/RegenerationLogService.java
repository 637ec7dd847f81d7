package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.rest.RestClients;
import com.guicedee.activitymaster.fsdm.client.services.rest.events.EventCreateDTO;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.infrastructure.Infrastructure;
import io.vertx.core.Context;
import io.vertx.core.Vertx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.barcodes.Barcode;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.packshed.UWEGraderScannerDefinition;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.dbfields.GraderEventTypes;

/**
 * Scans raw COM-port log files for barcodes transmitted on the configured scanner ports,
 * creates synthetic BarcodeReceived events, and re-injects them into the barcode processing
 * pipeline.
 * <p>
 * Log files are located in the "cerial" folder (relative to run root); today's files sit
 * in the folder itself, earlier days' files in date sub-folders (yyyy-MM-dd).
 * <p>
 * Two operations:
 * <ul>
 *   <li>{@link #reprocessCerialLogsForDay} — scans logs, deduplicates, and fires each
 *       barcode through the full pipeline (creates events)</li>
 *   <li>{@link #getSummaryBucketsForDay} — scans logs for a day and buckets barcodes
 *       by station and pack instruction, returning summary-compatible buckets without
 *       creating events</li>
 * </ul>
 */
@Singleton
@Log4j2
public class RegenerationLogService
{

    @Inject
    private RestClients restClients;

    @Inject
    @Named("GetBarcodeBatchId")
    private VertxEventPublisher<UWEServerMessage> barcodeBatchEventPublisher;

    @Inject
    private RegenerationActionService actionService;

    /**
     * Regex to extract the logger timestamp from a log line.
     * Format: [yyyy-MM-dd HH:mm:ss.SSS]
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile(
            "^\\[(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\]");

    private static final DateTimeFormatter LOG_TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Scans log files for the given day, deduplicates barcodes, and fires each
     * through the full barcode processing pipeline (creates BarcodeReceived events).
     * <p>
     * For regeneration without creating events, prefer {@link #getSummaryBucketsForDay}
     * which buckets barcodes into synthetic summary rows.
     * <p>
     * <b>⚠️ DUPLICATION RISK:</b> This method fires barcodes through
     * {@code barcodeBatchEventPublisher} after creating a BarcodeReceived event.
     * If the same barcodes were already processed for this day, they will be
     * counted twice. Prefer {@code reprocessCerialLogsForSession} to avoid
     * duplicate counting.
     *
     * @param session the current Hibernate reactive session
     * @param day     the calendar day to scan logs for
     * @param farm    the farm context for event creation
     * @param shed    the packshed context for event creation
     * @param system  the system context for event creation
     */
    public Uni<Void> reprocessCerialLogsForDay(Mutiny.Session session,
                                                LocalDate day,
                                                Farm<?> farm,
                                                PackingShed<?> shed,
                                                ISystems<?, ?> system,
                                                UUID... token)
    {
        // farm and shed are dereferenced here, so a null for either throws before any Uni is
        // built.
        log.info("🚀 Starting log-based barcode recovery for day: {} (Farm={}, Shed={})",
                day, farm.getName(), shed.getName());
        log.warn("⚠️ reprocessCerialLogsForDay fires barcodes through the full pipeline " +
                "(creates events). Prefer reprocessCerialLogsForSession to avoid duplicate counting.");

        // Capture the caller's Vert.x context so the event creation can resume on it
        // after the file scan has run on the worker pool.
        Context context = Vertx.currentContext();

        // The supplier runs on each subscription, so every subscription rescans the files.
        return Uni.createFrom().item(() -> {
                    // Phase 1: scan filesystem and parse raw barcodes on the worker pool.
                    List<File> targetFiles = findLogFilesForDay(day, shed);
                    if (targetFiles.isEmpty())
                    {
                        // An empty list lets phase 2 log "nothing found" and finish without
                        // creating events.
                        return Collections.<LogEntry>emptyList();
                    }
                    return scanFilesForBarcodes(targetFiles);
                })
                .runSubscriptionOn(Infrastructure.getDefaultWorkerPool())
                // Phase 2: if a context was captured, emit back on it, then fire
                // barcodes through the processing pipeline.
                .chain(entries -> {
                    Uni<Void> resume = Uni.createFrom().voidItem();
                    if (context != null)
                    {
                        // Hop back onto the caller's Vert.x context before any event is created.
                        // When the method is called off a Vert.x thread, the context is null and
                        // the rest of the chain stays on the worker thread that ran the scan.
                        resume = resume.emitOn(h -> context.runOnContext(ignored -> h.run()));
                    }
                    return resume.chain(() -> {
                        if (entries.isEmpty())
                        {
                            log.info("⏭️ No log files or barcodes found for day {}", day);
                            return Uni.createFrom().voidItem();
                        }

                        log.info("📝 Found {} unique barcodes in logs for {}. Creating events...", entries.size(), day);
                        // Entries are non-empty here
                        logBarcodeSummary(entries, day);

                        // Events are created one after another, not in parallel. If one
                        // createEvent fails, the whole Uni fails and the later barcodes are never
                        // sent.
                        Uni<Void> chain = Uni.createFrom().voidItem();
                        for (LogEntry entry : entries)
                        {
                            try
                            {
                                // Parsing happens here, outside the chained Uni, so a bad barcode
                                // is logged and skipped without breaking the chain for the others.
                                Barcode barcode = Barcode.fromString(entry.barcode);
                                // Each lambda captures its own parsed barcode, so the chained
                                // calls run in list order with the right value.
                                chain = chain.chain(() -> createReprocessedBarcodeEvent(barcode, farm, shed, system, token));

                            } catch (Exception e)
                            {
                                log.warn("⚠️ Failed to parse barcode {}: {}", entry.barcode, e.toString());
                            }
                        }
                        // Logged only after every chained event has completed successfully.
                        return chain.invoke(() -> log.info("✅ Log-based barcode recovery complete for {}.", day));
                    });
                });
    }

    /**
     * Scans log files for a specific day and returns barcodes bucketed by station
     * and pack instruction. Each bucket represents one synthetic summary row —
     * no events are created and no barcodes are fired through the processing pipeline.
     * <p>
     * Bucketing algorithm:
     * <ol>
     *   <li>Scan log files from the "cerial" folder for 20-digit barcode patterns</li>
     *   <li>Deduplicate by barcode string</li>
     *   <li>Parse each barcode extracting pack instruction number and station number</li>
     *   <li>Group by station number and pack instruction number</li>
     *   <li>Count barcodes per bucket</li>
     * </ol>
     *
     * @param day   calendar day to scan logs for
     * @param shed  packshed (used to resolve COM-port filter)
     * @return map of bucket key → {@link SummaryBucket} with row count per bucket,
     *         or empty map if no log files or barcodes are found
     */
    public Uni<Map<String, SummaryBucket>> getSummaryBucketsForDay(LocalDate day, PackingShed<?> shed)
    {
        return Uni.createFrom().<Map<String, SummaryBucket>>item(() -> {
            List<File> targetFiles = findLogFilesForDay(day, shed);
            if (targetFiles.isEmpty())
            {
                // Collections.emptyMap is immutable, so callers must not add to the returned map
                // when no files are found.
                return Collections.emptyMap();
            }

            List<LogEntry> entries = scanFilesForBarcodes(targetFiles);
            if (entries.isEmpty())
            {
                return Collections.emptyMap();
            }

            // Bucket by (station, piNumber, passedFlexi, passedGradeNine) —
            // each combination = one synthetic summary row.
            Map<String, SummaryBucket> buckets = new LinkedHashMap<>();
            for (LogEntry entry : entries)
            {
                try
                {
                    Barcode barcode = Barcode.fromString(entry.barcode);
                    Integer stationNumber = barcode.getStationNumber();
                    Integer piFileNumber = barcode.getPackInstructionFileNumber();
                    // Every logged barcode is bucketed with passedFlexi false and passedGradeNine true
                    boolean passedFlexi = false;
                    boolean passedGradeNine = true;

                    // Example key for station 3, pack instruction 12: "3:12:false:true". Barcodes
                    // from the same station and pack instruction always share a bucket, because
                    // the flags are constant.
                    String bucketKey = stationNumber + ":" + piFileNumber + ":" + passedFlexi + ":" + passedGradeNine;
                    SummaryBucket bucket = buckets.computeIfAbsent(bucketKey,
                            k -> new SummaryBucket(stationNumber, piFileNumber, passedFlexi, passedGradeNine));
                    // Each barcode adds one to the bucket's row count. The first argument is
                    // always 0.0 here.
                    bucket.add(0.0, 1);
                } catch (Exception e)
                {
                    // Barcodes that cannot be parsed are left out of every bucket but still
                    // counted in the total logged below. The two figures can therefore differ.
                    log.warn("⚠️ Failed to bucket barcode {}: {}", entry.barcode, e.toString());
                }
            }

            log.info("📊 Summary buckets for {}: {} total barcodes across {} bucket(s)",
                    day, entries.size(), buckets.size());
            logBucketSummary(buckets, day);

            // No context is resumed here, so downstream stages continue on the worker thread.
            return buckets;
        }).runSubscriptionOn(Infrastructure.getDefaultWorkerPool());
    }

    // ==================== Internal helpers ====================

    private List<File> findLogFilesForDay(LocalDate day, PackingShed<?> shed)
    {
        // ISO_DATE renders a LocalDate as yyyy-MM-dd, which matches the sub-folder names.
        String dateStr = day.format(DateTimeFormatter.ISO_DATE);
        Path logRoot = Paths.get("cerial");
        File logDir = logRoot.toFile();
        // A missing or non-directory "cerial" path yields no files rather than an error.
        if (!logDir.exists() || !logDir.isDirectory())
        {
            return Collections.emptyList();
        }

        // With a null shed, no scanners, or no scanner with a COM port, this set stays empty and
        // no file matches. The result is then an empty list, not every file.
        Set<Integer> comPorts = new HashSet<>();
        if (shed != null && shed.getScanners() != null)
        {
            for (UWEGraderScannerDefinition scanner : shed.getScanners())
            {
                if (scanner.getComPort() != null)
                    comPorts.add(scanner.getComPort());
            }
        }

        List<File> targetFiles = new ArrayList<>();
        LocalDate today = LocalDate.now();
        // "Today" uses the JVM's default time zone. Today's files are read from the folder root,
        // and any other day is read from its yyyy-MM-dd sub-folder.
        if (day.equals(today))
        {
            File[] rootFiles = logDir.listFiles((dir, name) ->
            {
                // Root files must end exactly in ".log", so compressed files in the root are
                // skipped.
                if (!name.endsWith(".log"))
                    return false;
                return isTargetComPort(name, comPorts);
            });
            if (rootFiles != null)
                Collections.addAll(targetFiles, rootFiles);
        } else
        {
            File subDir = new File(logDir, dateStr);
            if (subDir.exists() && subDir.isDirectory())
            {
                File[] subFiles = subDir.listFiles((dir, name) ->
                {
                    // Sub-folder names only need to contain ".log" (case-insensitive), so rotated
                    // files such as "x_COM3.log.gz" are included.
                    if (!name.toLowerCase().contains(".log"))
                        return false;
                    return isTargetComPort(name, comPorts);
                });
                if (subFiles != null)
                    Collections.addAll(targetFiles, subFiles);
            }
        }
        return targetFiles;
    }

    private boolean isTargetComPort(String fileName, Set<Integer> targetPorts)
    {
        if (targetPorts.isEmpty())
            return false;
        // The match can be anywhere in the name because find is used, so "COM12.log.gz" yields
        // port 12. A digit run too long for an int gives NumberFormatException and the file is
        // treated as not matching.
        Pattern p = Pattern.compile("(_?COM)(\\d+)\\.log", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(fileName);
        if (!m.find())
            return false;
        try
        {
            int port = Integer.parseInt(m.group(2));
            return targetPorts.contains(port);
        } catch (NumberFormatException e)
        {
            return false;
        }
    }

    private List<LogEntry> scanFilesForBarcodes(List<File> files)
    {
        Set<String> processedInRun = new HashSet<>();
        List<LogEntry> entries = new ArrayList<>();
        // Any run of 20 or more digits matches. A 25-digit run gives one barcode (its first 20
        // digits), and a 40-digit run gives two.
        Pattern barcodePattern = Pattern.compile("\\d{20}");

        for (File f : files)
        {
            log.info("📄 Scanning log file: {}", f.getName());
            // Compression is chosen by the ".gz" file extension alone.
            boolean isGzip = f.getName().endsWith(".gz");
            try (InputStream is = new FileInputStream(f);
                 InputStream source = isGzip ? new GZIPInputStream(is) : is;
                 var br = new BufferedReader(new InputStreamReader(source)))
            {
                String line;
                while ((line = br.readLine()) != null)
                {
                    Matcher m = barcodePattern.matcher(line);
                    while (m.find())
                    {
                        String bc = m.group();
                        // Deduplication spans all files in the scan. Only the first occurrence of
                        // a barcode is kept, together with that line's timestamp.
                        if (processedInRun.add(bc))
                        {
                            LogEntry entry = new LogEntry();
                            entry.barcode = bc;
                            // The timestamp is read only from the start of the line. If it is
                            // missing or unparseable, the entry is still kept with a null
                            // timestamp.
                            Matcher tm = TIMESTAMP_PATTERN.matcher(line);
                            if (tm.find())
                            {
                                try
                                {
                                    entry.timestamp = LocalDateTime.parse(tm.group(1), LOG_TIMESTAMP_FORMAT);
                                } catch (DateTimeParseException ignored)
                                {
                                }
                            }
                            entries.add(entry);
                        }
                    }
                }
            } catch (Exception e)
            {
                log.error("❌ Error reading log file {}: {}", f.getName(), e.toString());
            }
        }
        return entries;
    }

    // ==================== Barcode summary logging ====================

    /**
     * Builds and logs a compact table summarising the unique barcodes found in
     * the log scan, grouped by pack-instruction number, with station and barcode
     * counts per pack instruction and a total row.
     */
    private void logBarcodeSummary(List<LogEntry> entries, LocalDate day) {
        // pi number → set of unique station numbers
        Map<Integer, Set<Integer>> stationsPerPi = new LinkedHashMap<>();
        // pi number → barcode count
        Map<Integer, Integer> countPerPi = new LinkedHashMap<>();
        int parseFailures = 0;

        for (LogEntry entry : entries) {
            try {
                Barcode barcode = Barcode.fromString(entry.barcode);
                Integer piFileNumber = barcode.getPackInstructionFileNumber();
                Integer stationNumber = barcode.getStationNumber();

                countPerPi.merge(piFileNumber, 1, Integer::sum);
                stationsPerPi.computeIfAbsent(piFileNumber, k -> new HashSet<>()).add(stationNumber);
            } catch (Exception e) {
                // Unparseable barcodes count toward "Total unique barcodes" but not toward the
                // table. For example, 10 unique barcodes with 2 failures give a TOTAL row of 8.
                parseFailures++;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("📊 Barcode scan summary for ").append(day).append(":\n");
        sb.append("   Total unique barcodes: ").append(entries.size()).append('\n');
        if (parseFailures > 0) {
            sb.append("   ⚠️ Failed to parse: ").append(parseFailures).append('\n');
        }
        sb.append("   ┌──────────────────┬──────────┬──────────┐\n");
        sb.append("   │ Pack Instruction  │ Stations │ Barcodes │\n");
        sb.append("   ├──────────────────┼──────────┼──────────┤\n");

        int totalBarcodes = 0;
        Set<Integer> allStations = new HashSet<>();
        for (Map.Entry<Integer, Integer> e : countPerPi.entrySet()) {
            Integer pi = e.getKey();
            int barcodes = e.getValue();
            Set<Integer> stations = stationsPerPi.getOrDefault(pi, Set.of());
            sb.append(String.format("   │ %-16d │ %8d │ %8d │%n", pi, stations.size(), barcodes));
            totalBarcodes += barcodes;
            allStations.addAll(stations);
        }

        sb.append("   ├──────────────────┼──────────┼──────────┤\n");
        // The station total counts distinct stations across all pack instructions. A station used
        // by two pack instructions is counted once, so the total can be less than the column sum.
        sb.append(String.format("   │ TOTAL            │ %8d │ %8d │%n", allStations.size(), totalBarcodes));
        sb.append("   └──────────────────┴──────────┴──────────┘");
        log.info(sb.toString());
    }

    /**
     * Logs a compact table summarising the summary buckets, grouped by
     * pack-instruction number, with station and barcode counts per pack
     * instruction and a total row.
     */
    private void logBucketSummary(Map<String, SummaryBucket> buckets, LocalDate day) {
        Map<Integer, Set<Integer>> stationsPerPi = new LinkedHashMap<>();
        Map<Integer, Integer> countPerPi = new LinkedHashMap<>();

        for (SummaryBucket bucket : buckets.values()) {
            Integer pi = bucket.packInstructionFileNumber;
            // Row counts of buckets that share a pack instruction are summed into one table row.
            countPerPi.merge(pi, bucket.rowCount, Integer::sum);
            stationsPerPi.computeIfAbsent(pi, k -> new HashSet<>()).add(bucket.stationNumber);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("📊 Bucket summary for ").append(day).append(":\n");
        sb.append("   ┌──────────────────┬──────────┬──────────┐\n");
        sb.append("   │ Pack Instruction  │ Stations │ Barcodes │\n");
        sb.append("   ├──────────────────┼──────────┼──────────┤\n");

        int totalBarcodes = 0;
        Set<Integer> allStations = new HashSet<>();
        for (Map.Entry<Integer, Integer> e : countPerPi.entrySet()) {
            Integer pi = e.getKey();
            int barcodes = e.getValue();
            Set<Integer> stations = stationsPerPi.getOrDefault(pi, Set.of());
            sb.append(String.format("   │ %-16d │ %8d │ %8d │%n", pi, stations.size(), barcodes));
            totalBarcodes += barcodes;
            allStations.addAll(stations);
        }

        sb.append("   ├──────────────────┼──────────┼──────────┤\n");
        sb.append(String.format("   │ TOTAL            │ %8d │ %8d │%n", allStations.size(), totalBarcodes));
        sb.append("   └──────────────────┴──────────┴──────────┘");
        log.info(sb.toString());
    }

    private Uni<Void> createReprocessedBarcodeEvent(Barcode barcode, Farm<?> farm, PackingShed<?> shed,
                                                      ISystems<?, ?> system, UUID... token)
    {
        EventCreateDTO eventDto = new EventCreateDTO();
        Map<String, String> types = new LinkedHashMap<>();
        types.put(GraderEventTypes.BarcodeReceived.toString(), barcode.getGeneratedString());
        eventDto.setTypes(types);

        // The BarcodeReceived event is created first so that its id can be attached to the
        // pipeline message.
        return restClients.createEvent("GraderSystem", eventDto)
                .chain(response -> {
                    UWEServerMessage serverMessage = new UWEServerMessage();
                    serverMessage.setFarmId(farm.getId());
                    serverMessage.setPackshedId(shed.getId());
                    serverMessage.getData().put("barcode", barcode);
                    serverMessage.getData().put("packInstructionFileNumber", barcode.getPackInstructionFileNumber());
                    // Marks the message as a reprocess for downstream handlers in the batch
                    // pipeline.
                    serverMessage.getData().put("isReprocess", true);

                    // If the response or its event id is null, the message is still sent, just
                    // without originatingEventId.
                    if (response != null && response.getEventId() != null)
                    {
                        serverMessage.getData().put("originatingEventId", response.getEventId().toString());
                    }

                    barcodeBatchEventPublisher.send(serverMessage);
                    return Uni.createFrom().voidItem();
                });
    }

    /**
     * Internal log entry for a single scanned barcode occurrence.
     */
    private static class LogEntry
    {
        String barcode;
        LocalDateTime timestamp;
    }
}
