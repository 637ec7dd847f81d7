package za.co.pelbeto.server;

import com.google.inject.Singleton;

import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.infrastructure.Infrastructure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.messaging.client.graders.RecallPackInstructions;
import za.co.pelbeto.messaging.client.packinstructions.GetProductionStatisticsAcknowledgeImpl;

/**
 * Standalone service that scans server-side COM port log files for XST messages,
 * computes per-bucket stats (kgs delta + count delta between consecutive XST
 * messages per grader), and maps each station to the correct pack instruction
 * file number via the most recent RPI recorded in the log stream.
 *
 * <p>Only scans log files belonging to COM ports configured as <i>server</i>
 * ports on the packing shed. Supports both <b>current-day</b> logs (the
 * {@code .log} files stored directly in the flat {@code cerial/} directory) and
 * <b>historical</b> logs (stored in date-stamped sub-directories). Gzipped
 * {@code .logN.gz} roll files are transparently decompressed before scanning.</p>
 *
 * <p><b>RPI state seeding:</b> Before processing any XST messages, the service
 * scans the logs of up to {@value #RPI_LOOKBACK_DAYS} previous days to extract
 * the most recent RPI mapping for every grader. This ensures that stations with
 * long-running pack instructions (whose RPI was issued days ago) can still be
 * resolved. The seeded state is used as the initial {@code rpiState} map, and
 * any RPIs encountered during the current day's scan simply override the
 * seeded values.</p>
 *
 * <p><b>Historical log gazing:</b> When scanning older logs for seeding, only
 * RPI messages are extracted — no XST baseline is built. This avoids diluting
 * current-day buckets with stale cross-day counts.</p>
 *
 * <p><b>Session-start baseline:</b> XST messages recorded before 06:50 only
 * refresh the per-grader baseline. The first XST at or after 06:50 (or without
 * a parseable timestamp) for a grader becomes its session baseline; deltas are
 * computed from the XST messages that follow it.</p>
 *
 * <p>This runs entirely off the main thread using
 * {@link Infrastructure#getDefaultWorkerPool()}.</p>
 *
 * @see RegenerationReplayService
 */
@Log4j2
@Singleton
public class RegenerationServerLogService {

    /**
     * Pattern to extract the millisecond-precision timestamp from the bracket prefix.
     * Log lines start with {@code [yyyy-MM-dd HH:mm:ss.SSS]}.
     */
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile(
            "^\\[(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\]"
    );

    /**
     * Formatter for the bracket timestamp matching {@link #TIMESTAMP_PATTERN}.
     */
    private static final DateTimeFormatter LOG_TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    // ── Preparse patterns (message payload, direction, file identity) ─────────

    /**
     * Pattern to extract the message payload from a log line.
     * The payload follows {@code Message: *} and starts with a three-character
     * command (e.g. {@code RPI}, {@code XST}) followed by a three-digit grader
     * number; it ends before the first {@code #}.
     *
     * <p><b>Group 1:</b> the payload without the leading {@code *} and the
     * trailing {@code #}.</p>
     */
    private static final Pattern MESSAGE_PAYLOAD_PATTERN = Pattern.compile(
            "Message: \\*(\\w{3}\\d{3}.+?)#"
    );

    /**
     * Pattern to extract the direction indicator from a log line.
     * Direction emojis: {@code 📤 TX} = sent, {@code 📥 RX} = received.
     */
    private static final Pattern DIRECTION_PATTERN = Pattern.compile(
            "(\uD83D\uDCE4 TX|\uD83D\uDCE5 RX)"
    );

    /**
     * Pattern to extract the COM port number from a cerial filename.
     * Matches both {@code _COMxx.log} and {@code COMxx.log} patterns.
     * Group 1: the numeric COM port number.
     */
    private static final Pattern COM_FILE_PATTERN = Pattern.compile(
            "_?COM(\\d+)\\.log", Pattern.CASE_INSENSITIVE
    );

    /**
     * Pattern to extract the roll index from a gzipped cerial filename.
     * Matches {@code .log0.gz}, {@code .log1.gz}, etc.
     * Group 1: the roll index number. A numeric suffix of {@code 0} denotes the
     * most recent roll; higher numbers denote older rolls.
     */
    private static final Pattern ROLL_INDEX_PATTERN = Pattern.compile(
            "\\.log(\\d+)\\.gz$", Pattern.CASE_INSENSITIVE
    );

    // ── Session baseline parameters ────────────────────────────────────────────

    /** Hour of the session start (06:50). */
    private static final int SESSION_EARLIEST_HOUR   = 6;

    /** Minute of the session start (06:50). */
    private static final int SESSION_EARLIEST_MINUTE = 50;

    // ── Delta caps ─────────────────────────────────────────────────────────────

    /** EKW cap reported alongside {@link #MAX_DELTA_KG} when a delta is skipped. */
    private static final double MAX_DELTA_EKW = 60.0;

    /** Fixed kgs cap for any single XST delta. */
    private static final double MAX_DELTA_KG  = 270.0;

    // ── RPI state seeding ──────────────────────────────────────────────────────

    /** Number of previous days to scan for RPI state seeding. */
    private static final int RPI_LOOKBACK_DAYS = 10;

    /**
     * Getting the grader summary buckets computed from the server logs.
     * <p>
     * Scans COM port log files configured as server ports (current-day logs
     * from the flat directory, historical logs from date-stamped sub-directories),
     * computes deltas between consecutive XST messages from the same grader,
     * and maps each station to the correct pack instruction file number via
     * the most recent RPI recorded in the log stream.
     * <p>
     * This runs entirely off the main thread using
     * {@link Infrastructure#getDefaultWorkerPool()}.
     *
     * @param day   the calendar day whose logs to scan
     * @param shed  the packing shed whose server COM ports to scan (may be {@code null}, yielding no files)
     * @param farm  the farm (used for always-intake station filtering via
     *              {@link RegenerationReplayService#isAlwaysIntakeStation})
     * @return a {@link Uni} emitting the summary buckets map keyed by
     *         {@code "stationNumber:piFileNumber:isWaste:false"}
     */
    public Uni<Map<String, SummaryBucket>> getSummaryBucketsForDay(LocalDate day, PackingShed<?> shed, Farm<?> farm) {
        // The supplier is lazy, so nothing is scanned until subscription. Each subscription
        // rescans all files on a worker-pool thread.
        return Uni.createFrom().item(() -> {
            // 1. Find relevant server log files (current-day flat + historical subdirs)
            List<File> targetFiles = findServerLogFilesForDay(day, shed);
            if (targetFiles.isEmpty()) {
                log.info("⏭️ No server COM port log files found for day {} (Shed={})",
                        day, shed != null ? shed.getName() : "null");
                // Returning here also skips the RPI seeding and the fatal RPI check. A null shed
                // or a shed without server ports always ends here.
                return Collections.<String, SummaryBucket>emptyMap();
            }

            log.info("🚀 Processing {} server COM port log file(s) for day {}", targetFiles.size(), day);

            // 2. Seed RPI state from previous days' logs so that stations
            //    with long-running pack instructions are attributed correctly
            Map<Integer, Integer[]> seededRpiState = seedRpiStateFromPreviousDays(day, shed);
            if (!seededRpiState.isEmpty()) {
                log.info("📦 Seeded RPI state for {} grader(s) from previous day logs", seededRpiState.size());
                seededRpiState.forEach((grader, indices) ->
                        log.debug("📦 Seeded RPI grader {} → file indices [{},{},{},{},{}]",
                                grader, indices[0], indices[1], indices[2], indices[3], indices[4]));
            }

            // 3. Scan files and compute buckets, seeded with previous-day RPI state
            Map<String, SummaryBucket> buckets = processLogFiles(targetFiles, seededRpiState, farm);

            if (buckets.isEmpty()) {
                log.info("⏭️ No XST delta measurements found in server logs for day {}", day);
            } else {
                logBucketSummary(buckets, day);
            }

            return buckets;
        }).runSubscriptionOn(Infrastructure.getDefaultWorkerPool());
    }

    /**
     * Convenience overload — calls {@link #getSummaryBucketsForDay(LocalDate, PackingShed, Farm)} with
     * a {@code null} farm.
     */
    @Deprecated
    public Uni<Map<String, SummaryBucket>> getSummaryBucketsForDay(LocalDate day, PackingShed<?> shed) {
        // The null farm is passed to isAlwaysIntakeStation for every waste delta.
        return getSummaryBucketsForDay(day, shed, null);
    }

    /**
     * Scans the cerial directory for the log files that should be processed
     * for the given day.
     *
     * <p>For <b>current-day</b> logs the {@code .log} files in the flat
     * {@code cerial/} directory are used. For <b>historical</b> logs they reside in
     * date-stamped sub-directories ({@code cerial/yyyy-MM-dd/}), where gzipped
     * roll files ({@code .log{N}.gz}) are included alongside {@code .log} files.
     * In both cases only files whose extracted COM port number appears in the
     * server COM ports of the packing shed are included.</p>
     *
     * @param day  the target date
     * @param shed the packing shed whose server COM ports to filter on
     * @return list of matching log files (possibly empty)
     */
    List<File> findServerLogFilesForDay(LocalDate day, PackingShed<?> shed) {
        // This is a relative path, resolved against the working directory of the process.
        Path logRoot = Paths.get("cerial");
        File logDir = logRoot.toFile();

        if (!logDir.exists() || !logDir.isDirectory()) {
            return Collections.emptyList();
        }

        // Collect server COM ports from the shed
        Set<Integer> serverComPorts = collectServerComPorts(shed);
        if (serverComPorts.isEmpty()) {
            log.warn("⚠️ No server COM ports configured on packing shed");
            return Collections.emptyList();
        }

        List<File> targetFiles = new ArrayList<>();
        LocalDate today = LocalDate.now();

        // LocalDate.now() uses the system default time zone. Only a day equal to it reads the flat
        // directory, and then only plain .log files. Every other day, past or future, reads its
        // date-named sub-directory, where .logN.gz rolls are included too.
        if (day.equals(today)) {
            // Current-day: scan the flat directory for matching server COM port logs
            File[] rootFiles = logDir.listFiles((dir, name) -> {
                if (!name.endsWith(".log")) return false;
                return isTargetServerComPort(name, serverComPorts);
            });
            if (rootFiles != null) {
                Collections.addAll(targetFiles, rootFiles);
            }
        } else {
            // Historical: scan date-stamped sub-directory
            String dateStr = day.format(DateTimeFormatter.ISO_DATE);
            // ISO_DATE on a LocalDate yields the yyyy-MM-dd form used as the sub-directory name.
            File subDir = new File(logDir, dateStr);
            if (subDir.exists() && subDir.isDirectory()) {
                File[] subFiles = subDir.listFiles((dir, name) -> {
                    // This match is case-insensitive and by substring, so both "COM4.log" and
                    // "COM4.log2.gz" pass. COM_FILE_PATTERN is unanchored, so its "COMxx.log" part
                    // is also found inside roll names.
                    if (!name.toLowerCase().contains(".log")) return false;
                    return isTargetServerComPort(name, serverComPorts);
                });
                if (subFiles != null) {
                    Collections.addAll(targetFiles, subFiles);
                }
            }
        }

        // Sort: by COM port first, then by roll index descending (oldest gz first).
        // This processes the rolls of each port in chronological order:
        //   COM4.log3.gz → COM4.log2.gz → COM4.log1.gz → COM4.log0.gz
        targetFiles.sort((a, b) -> {
            int portA = extractComPort(a.getName());
            int portB = extractComPort(b.getName());
            if (portA != portB) return Integer.compare(portA, portB);
            // Within the same port, sort by roll index descending (oldest first)
            // The plain .log file (no roll index) is the newest and sorts after every roll.
            int rollA = ROLL_INDEX_PATTERN.matcher(a.getName()).find() ? extractRollIndex(a.getName()) : -1;
            int rollB = ROLL_INDEX_PATTERN.matcher(b.getName()).find() ? extractRollIndex(b.getName()) : -1;
            return Integer.compare(rollB, rollA);
        });

        return targetFiles;
    }

    /**
     * Collects all server COM port numbers from the packing shed's
     * server COM ports map.
     */
    private Set<Integer> collectServerComPorts(PackingShed<?> shed) {
        Set<Integer> ports = new HashSet<>();
        // A null shed yields an empty set, which findServerLogFilesForDay treats as no files to
        // scan.
        if (shed == null) return ports;

        Map<Integer, Integer> serverComPortsMap = shed.getServerComPortsMap();
        if (serverComPortsMap != null) {
            // Ports are taken from the map's values, not its keys. Duplicate values collapse into
            // one port.
            ports.addAll(serverComPortsMap.values());
        }
        return ports;
    }

    /**
     * Checks whether a log filename corresponds to a configured server COM port.
     */
    private boolean isTargetServerComPort(String fileName, Set<Integer> targetPorts) {
        // An empty port set matches no file name.
        if (targetPorts.isEmpty()) {
            return false;
        }
        Matcher m = COM_FILE_PATTERN.matcher(fileName);
        if (m.find()) {
            try {
                int port = Integer.parseInt(m.group(1));
                return targetPorts.contains(port);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Extracts the COM port number from a filename.
     */
    private int extractComPort(String fileName) {
        Matcher m = COM_FILE_PATTERN.matcher(fileName);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Extracts the roll index from a gzipped log filename.
     * <pre>
     *   COM4.log0.gz → 0
     *   COM4.log2.gz → 2
     * </pre>
     * Returns 0 for non-gz filenames (the current {@code .log} file).
     */
    private int extractRollIndex(String fileName) {
        Matcher m = ROLL_INDEX_PATTERN.matcher(fileName);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    // ── RPI state seeding ──────────────────────────────────────────────────────

    /**
     * Scans the server log files of up to {@value #RPI_LOOKBACK_DAYS} previous
     * days to extract the most recent RPI mapping for every grader.
     *
     * <p>Stations whose pack instruction was issued many days ago would otherwise
     * have no RPI in the current day's log window, so their XST deltas could not
     * be attributed to a PI file number. This seeding pass provides a
     * {@code grader → [file0, file1, file2, file3, file4]} mapping from the
     * start.</p>
     *
     * <p>Only RPI messages are extracted during this pass — XST baseline
     * accumulation is <em>not</em> performed so that current-day XST deltas
     * are not polluted by stale cross-day counts.</p>
     *
     * @param targetDay the current day being processed
     * @param shed      the packing shed whose server COM ports to scan
     * @return map of grader number → most recent known RPI file indices (5 slots)
     */
    Map<Integer, Integer[]> seedRpiStateFromPreviousDays(LocalDate targetDay, PackingShed<?> shed) {
        Map<Integer, Integer[]> rpiState = new HashMap<>();

        // Scan from oldest (RPI_LOOKBACK_DAYS days ago) to newest (yesterday) so that
        // more recent RPIs overwrite older ones for the same grader.
        for (int daysBack = RPI_LOOKBACK_DAYS; daysBack >= 1; daysBack--) {
            LocalDate lookbackDay = targetDay.minusDays(daysBack);
            List<File> prevFiles = findServerLogFilesForDay(lookbackDay, shed);

            if (prevFiles.isEmpty()) {
                continue;
            }

            log.debug("🔍 Scanning {} log file(s) from {} for RPI state (lookback -{})",
                    prevFiles.size(), lookbackDay, daysBack);

            extractRpiStateFromFiles(prevFiles, rpiState);
        }

        return rpiState;
    }

    /**
     * Extracts only RPI messages from the given log files and merges them into
     * the provided {@code rpiState} map. Uses the same preparse patterns as
     * the main scanner so that only message lines are parsed.
     * Does not accumulate XST baselines.
     */
    private void extractRpiStateFromFiles(List<File> files, Map<Integer, Integer[]> rpiState) {
        int rpiCount = 0;

        for (File f : files) {
            boolean isGzip = f.getName().endsWith(".gz");
            // If the file is not valid gzip, the GZIPInputStream constructor throws. The
            // FileInputStream is still closed, and the file is skipped with a warning.
            // The logs are written in UTF-8, so they are read in UTF-8 whatever the platform
            // default, and the direction emojis match.
            try (InputStream is = new FileInputStream(f);
                 InputStream source = isGzip ? new GZIPInputStream(is) : is;
                 BufferedReader br = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {

                String line;
                while ((line = br.readLine()) != null) {
                    if (line.isBlank()) continue;

                    Matcher dirMatcher = DIRECTION_PATTERN.matcher(line);
                    if (!dirMatcher.find()) continue;

                    boolean isTx = dirMatcher.group(1).contains("TX");
                    if (!isTx) continue; // only RPIs sent by the server (TX) are used

                    Matcher payloadMatcher = MESSAGE_PAYLOAD_PATTERN.matcher(line);
                    if (!payloadMatcher.find()) continue;

                    String payload = payloadMatcher.group(1);
                    if (payload.length() < 6) continue;

                    String command = payload.substring(0, 3);
                    if (!"RPI".equals(command)) continue;

                    try {
                        RecallPackInstructions rpi = new RecallPackInstructions();
                        rpi.deconstructMessage(payload);
                        int graderNumber = rpi.getGraderNumber();
                        Integer[] fileIndices = new Integer[]{
                                rpi.getProduct0Index(),
                                rpi.getProduct1Index(),
                                rpi.getProduct2Index(),
                                rpi.getProduct3Index(),
                                rpi.getProduct4Index()
                        };

                        // The whole five-slot array is replaced, so the latest RPI read for a
                        // grader fully supersedes earlier ones.
                        rpiState.put(graderNumber, fileIndices);
                        rpiCount++;
                    } catch (Exception e) {
                        // A bad RPI line is skipped and the scan goes on with the next line.
                        log.warn("⚠️ Failed to parse RPI from previous-day log: {}", e.toString());
                    }
                }
            } catch (Exception e) {
                // An error part-way through a file keeps every RPI already merged from its earlier
                // lines.
                log.warn("⚠️ Error reading previous-day log file {} for RPI seeding: {}", f.getName(), e.toString());
            }
        }

        if (rpiCount > 0) {
            log.debug("📦 Extracted {} RPI message(s) from {} file(s)", rpiCount, files.size());
        }
    }

    /**
     * Scans files and processes messages in chronological order.
     * <ul>
     *   <li><b>TX RPI</b> → store the 5 file indices for the grader</li>
     *   <li><b>RX XST</b> → diff against previous XST for the same grader,
     *       look up stored file indices, assign delta to the appropriate bucket</li>
     * </ul>
     *
     * <p>Non-message lines are skipped using a cheap preparse filter based on
     * the {@code 📤 TX} / {@code 📥 RX} direction indicators. Only lines
     * containing a message payload ({@code Message: *CMD###...#}) are parsed
     * further — all other lines are silently discarded.</p>
     *
     * <p>The {@code initialRpiState} map is used as the starting point for
     * RPI → file-index mappings. Any RPIs encountered during file processing
     * update this state (newer pack instructions override older ones for the
     * same grader).</p>
     *
     * <p>XST messages recorded before the session start (06:50) only refresh
     * the per-grader baseline. The first XST at or after the session start
     * becomes the grader's baseline; subsequent XST messages produce deltas.</p>
     *
     * <p>If a grader produced XST data but no RPI mapping is known for it after
     * the scan, the application is terminated.</p>
     *
     * @param files           the cerial log files to scan for the current day
     * @param initialRpiState pre-seeded RPI state from previous days (never {@code null})
     * @param farm            the farm (used for always-intake station filtering)
     * @return computed summary buckets
     */
    Map<String, SummaryBucket> processLogFiles(List<File> files, Map<Integer, Integer[]> initialRpiState, Farm<?> farm) {
        // Grader → file indices [file0, file1, file2, file3, file4] for PI 0-4.
        // Seeded from previous-day logs, then updated as RPIs are encountered
        // during file processing (newer RPIs override older ones for the same grader).
        Map<Integer, Integer[]> rpiState = new HashMap<>(initialRpiState);

        // Grader → previous XST measurement for delta calculation.
        // Deltas are computed between consecutive XST measurements from the same grader.
        // Index 5 = waste slot.
        //
        // Initialisation strategy:
        //   1. Pre-session XST messages (before 06:50) only refresh the baseline.
        //   2. The first in-session XST per grader becomes the baseline.
        //   3. If the grader has no RPI → log a warning (it will only contribute
        //      waste data).
        //   4. Deltas are computed for every further XST from that grader.
        Map<Integer, Double[]>  runningTotals  = new HashMap<>(); // [pi0kgs, pi1kgs, pi2kgs, pi3kgs, pi4kgs, wasteKgs]
        Map<Integer, Integer[]> runningCounts  = new HashMap<>(); // [pi0cnt, pi1cnt, pi2cnt, pi3cnt, pi4cnt, wasteCnt]

        // Final bucket map
        Map<String, SummaryBucket> buckets = new LinkedHashMap<>();

        // Aggregate stats for the summary log
        int totalRpiCount = 0;
        int totalXstCount = 0;
        int totalDeltaCount = 0;

        // Track graders that sent XST but never received an RPI → fatal error after scan
        Set<Integer> gradersWithXstButNoRpi = new LinkedHashSet<>();

        // Graders that have been baselined (after session start) during this scan —
        // once baselined, further XST messages for the same grader generate deltas.
        Set<Integer> gradersBaselinedAfterSessionStart = new HashSet<>();

        // Files are read strictly in list order. The RPI mapping, baselines and baselined set all
        // carry from one file to the next and across ports, so each port's rolls must come oldest
        // first, as findServerLogFilesForDay sorts them.
        for (File f : files) {
            log.info("📄 Scanning server log file: {} (roll {})", f.getName(), extractRollIndex(f.getName()));
            boolean isGzip = f.getName().endsWith(".gz");
            try (InputStream is = new FileInputStream(f);
                 InputStream source = isGzip ? new GZIPInputStream(is) : is;
                 BufferedReader br = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {

                String line;
                while ((line = br.readLine()) != null) {
                    // ── Pre-parse filter ─────────────────────────────────────
                    // Skip blank lines (common in logs)
                    if (line.isBlank()) continue;

                    // Require a direction indicator (📤 TX / 📥 RX)
                    Matcher dirMatcher = DIRECTION_PATTERN.matcher(line);
                    if (!dirMatcher.find()) continue;

                    // Determine if TX or RX from the direction indicator
                    // "📤" = TX (sent), "📥" = RX (received)
                    boolean isTx = dirMatcher.group(1).contains("TX");

                    // Require a message payload: *CMD+GRD+datagram...#
                    Matcher payloadMatcher = MESSAGE_PAYLOAD_PATTERN.matcher(line);
                    if (!payloadMatcher.find()) continue;

                    String payload = payloadMatcher.group(1);
                    if (payload.length() < 6) continue; // need at least CMD(3)+GRD(3)

                    String command = payload.substring(0, 3);

                    // Extract timestamp from line — used to enforce the 06:50
                    // session-start floor for XST messages.
                    LocalDateTime lineTimestamp = null;
                    // TIMESTAMP_PATTERN is anchored at the start of the line. A timestamp found
                    // anywhere else is not picked up, and the message then counts as in-session.
                    Matcher tsMatcher = TIMESTAMP_PATTERN.matcher(line);
                    if (tsMatcher.find()) {
                        try {
                            lineTimestamp = LocalDateTime.parse(
                                    tsMatcher.group(1), LOG_TIMESTAMP_FORMAT);
                        } catch (DateTimeParseException e) {
                            // If we can't parse, treat as no timestamp (will be included)
                        }
                    }

                    // ── TX RPI: update grader → file indices mapping ──────────
                    // Only RPIs sent by the server (TX) are accepted — received
                    // RPIs (RX) are ignored.
                    if (isTx && "RPI".equals(command)) {
                        try {
                            // A TX RPI updates the mapping at any time of day, including before
                            // 06:50.
                            RecallPackInstructions rpi = new RecallPackInstructions();
                            rpi.deconstructMessage(payload);

                            int graderNumber = rpi.getGraderNumber();
                            Integer[] fileIndices = new Integer[]{
                                    rpi.getProduct0Index(),
                                    rpi.getProduct1Index(),
                                    rpi.getProduct2Index(),
                                    rpi.getProduct3Index(),
                                    rpi.getProduct4Index()
                            };

                            rpiState.put(graderNumber, fileIndices);
                            totalRpiCount++;
                            log.trace("📦 RPI grader {} → file indices [{},{},{},{},{}] at {}",
                                    graderNumber,
                                    fileIndices[0], fileIndices[1], fileIndices[2],
                                    fileIndices[3], fileIndices[4], lineTimestamp);
                        } catch (Exception e) {
                            log.warn("⚠️ Failed to parse RPI from log: {}", e.toString());
                        }

                    // ── RX XST: compute delta, then update baseline ──────────
                    } else if (!isTx && "XST".equals(command)) {
                        try {
                            GetProductionStatisticsAcknowledgeImpl xst =
                                    new GetProductionStatisticsAcknowledgeImpl();
                            xst.deconstructMessage(payload);

                            int graderNumber = xst.getGraderNumber();
                            int stationNumber = graderNumber - 1;  // grader number is 1-based; station is 0-indexed
                            totalXstCount++;

                            // Extract totals and counts for all 6 slots
                            // (0-4 = PI files, 5 = waste)
                            Double[] curTotals = new Double[]{
                                    xst.getProduct0Total(),
                                    xst.getProduct1Total(),
                                    xst.getProduct2Total(),
                                    xst.getProduct3Total(),
                                    xst.getProduct4Total(),
                                    xst.getWasteTotal()
                            };
                            Integer[] curCounts = new Integer[]{
                                    xst.getProduct0Count(),
                                    xst.getProduct1Count(),
                                    xst.getProduct2Count(),
                                    xst.getProduct3Count(),
                                    xst.getProduct4Count(),
                                    xst.getWasteCount()
                            };

                            // ── Pre-session baseline ─────────────────────
                            // Before 06:50 (session start) → always
                            // refresh the baseline so that an in-session XST
                            // at or after 06:50 has a fresh reference point.
                            boolean beforeSessionStart = lineTimestamp != null
                                    && (lineTimestamp.getHour() < SESSION_EARLIEST_HOUR
                                        || (lineTimestamp.getHour() == SESSION_EARLIEST_HOUR
                                            && lineTimestamp.getMinute() < SESSION_EARLIEST_MINUTE));

                            // Only the hour and minute of the line are compared; its date is
                            // ignored. 06:49:59.999 counts as pre-session and 06:50:00.000 as
                            // in-session. A line without a parseable timestamp is always
                            // in-session.
                            if (beforeSessionStart) {
                                runningTotals.put(graderNumber, curTotals.clone());
                                runningCounts.put(graderNumber, curCounts.clone());
                                log.trace("⏭️ Pre-session XST for grader {} at {} — seeding baseline only",
                                        graderNumber, lineTimestamp);
                                continue;
                            }

                            // ── First XST after session start → baseline ─
                            // If this is the first in-session XST for this
                            // grader, seed the baseline and skip the delta.
                            if (!gradersBaselinedAfterSessionStart.contains(graderNumber)) {
                                gradersBaselinedAfterSessionStart.add(graderNumber);
                                runningTotals.put(graderNumber, curTotals.clone());
                                runningCounts.put(graderNumber, curCounts.clone());
                                log.trace("📊 Session-start baseline for grader {} at {}: totals=[{},{},{},{},{},{}]",
                                        graderNumber, lineTimestamp,
                                        curTotals[0], curTotals[1], curTotals[2],
                                        curTotals[3], curTotals[4], curTotals[5]);
                                continue;
                            }

                            // ── Compute delta from previous baseline ─────
                            Double[] prevTotals = runningTotals.get(graderNumber);
                            Integer[] prevCounts = runningCounts.get(graderNumber);
                            // The mapping is read as it stands when this XST is seen. An RPI that
                            // appears later in the stream only affects later XSTs, so deltas
                            // before it reach only the waste bucket.
                            Integer[] fileIndices = rpiState.get(graderNumber);

                            // Guard: grader received XST but has no RPI.
                            if (fileIndices == null) {
                                // Only graders that reach this step, i.e. that have at least two
                                // in-session XSTs, can be listed. A listed grader is cleared again
                                // after the scan if an RPI for it turns up later in the files.
                                log.warn("⚠️ No RPI mapping for grader {} (station {}) — XST delta at {} will only contribute waste",
                                        graderNumber, stationNumber, lineTimestamp);
                                gradersWithXstButNoRpi.add(graderNumber);
                            }

                            // Assign deltas to buckets — only when a valid PI file
                            // number is known for the slot.
                            for (int slot = 0; slot < 5; slot++) {
                                int deltaCount = curCounts[slot] - prevCounts[slot];
                                // Zero or negative count deltas are skipped, e.g. after a counter
                                // drops from 500 to 12. The baseline still moves to 12 below, so a
                                // following count of 20 yields a delta of 8.
                                if (deltaCount <= 0) continue;

                                // BigDecimal.valueOf works from each double's shortest decimal
                                // form, so 0.3 minus 0.1 gives 0.2 rather than the
                                // 0.19999999999999998 of plain double subtraction.
                                double deltaKgs = BigDecimal.valueOf(curTotals[slot])
                                        .subtract(BigDecimal.valueOf(prevTotals[slot])).doubleValue();
                                // A positive count with zero kgs passes. Negative kgs and anything
                                // above 270 kg are skipped, while exactly 270 kg is accepted.
                                // MAX_DELTA_EKW only appears in the warning text.
                                if (deltaKgs < 0) {
                                    log.warn("⚠️ Negative kgs delta on slot {} for grader {} ({} → {}), skipping",
                                            slot, graderNumber, prevTotals[slot], curTotals[slot]);
                                    continue;
                                } else if (deltaKgs > MAX_DELTA_KG) {
                                    log.warn("⚠️ Delta {} kgs on slot {} for grader {} exceeds {} EKW cap ({} kgs), skipping — likely duplicate/rerun",
                                            String.format("%.2f", deltaKgs), slot, graderNumber,
                                            MAX_DELTA_EKW, String.format("%.2f", MAX_DELTA_KG));
                                    continue;
                                }

                                // PI file number: from RPI mapping or null
                                Integer piFileNumber = (fileIndices != null && fileIndices.length > slot)
                                        ? fileIndices[slot] : null;

                                if (piFileNumber == null) {
                                    // No RPI → drop
                                    log.trace("⚠️ XST delta on slot {} for grader {} has no RPI mapping, skipping",
                                            slot, graderNumber);
                                    continue;
                                }

                                // PI file number 0 is not attributed to any bucket
                                if (piFileNumber == 0) {
                                    // A slot mapped to file 0, like a slot with no mapping,
                                    // contributes to no bucket, though the baseline below still
                                    // moves forward.
                                    continue;
                                }

                                // The key fields must match the bucket built below: station, PI
                                // file number, waste flag, then a fixed false. Grader 3 with PI
                                // file 12 gives "2:12:false:false".
                                String key = stationNumber + ":" + piFileNumber + ":false:false";
                                SummaryBucket bucket = buckets.computeIfAbsent(key,
                                        k -> new SummaryBucket(stationNumber, piFileNumber, false, false));
                                bucket.add(deltaKgs, deltaCount);

                                totalDeltaCount++;
                                log.trace("📊 Station {} slot {} PI {} → +{}kgs +{}cnt at {}",
                                        stationNumber, slot, piFileNumber, deltaKgs, deltaCount, lineTimestamp);
                            }

                            // Waste (counting and kgs), also for graders without an RPI.
                            // Skip always-intake stations.
                            if (!RegenerationReplayService.isAlwaysIntakeStation(farm, stationNumber)) {
                                // For an always-intake station waste is neither counted nor
                                // checked, but its baseline still moves forward below.
                                int deltaCount = curCounts[5] - prevCounts[5];
                                if (deltaCount > 0) {
                                    double deltaKgs = BigDecimal.valueOf(curTotals[5])
                                            .subtract(BigDecimal.valueOf(prevTotals[5])).doubleValue();
                                    // Here the cap is tested before the sign. A delta above 270 kg
                                    // gets the cap warning and a negative one gets the negative
                                    // warning; both are dropped.
                                    if (deltaKgs > MAX_DELTA_KG) {
                                        log.warn("⚠️ Waste delta {} kgs for grader {} exceeds {} EKW cap ({} kgs), skipping — likely duplicate/rerun",
                                                String.format("%.2f", deltaKgs), graderNumber,
                                                MAX_DELTA_EKW, String.format("%.2f", MAX_DELTA_KG));
                                    } else if (deltaKgs >= 0) {
                                        // Waste always goes under PI file 0 with the waste flag
                                        // set, one bucket per station, e.g. "2:0:true:false" for
                                        // grader 3. This runs whether or not an RPI is known for
                                        // the grader.
                                        String key = stationNumber + ":0:true:false";
                                        SummaryBucket bucket = buckets.computeIfAbsent(key,
                                                k -> new SummaryBucket(stationNumber, 0, true, false));
                                        bucket.add(deltaKgs, deltaCount);

                                        totalDeltaCount++;
                                        log.trace("📊 Station {} WASTE → +{}kgs +{}cnt at {}",
                                                stationNumber, deltaKgs, deltaCount, lineTimestamp);
                                    } else {
                                        log.warn("⚠️ Negative waste kgs delta for grader {} ({} → {}), skipping",
                                                graderNumber, prevTotals[5], curTotals[5]);
                                    }
                                }
                            }

                            // Update running baseline
                            runningTotals.put(graderNumber, curTotals.clone());
                            runningCounts.put(graderNumber, curCounts.clone());
                        } catch (Exception e) {
                            // A failed XST leaves the grader's baseline at its previous value, so
                            // the next good XST for that grader is diffed against the older
                            // message.
                            log.warn("⚠️ Failed to parse XST from log: {}", e.toString());
                        }
                    }
                }
            } catch (Exception e) {
                // Buckets, baselines and RPIs taken from lines read before the error are kept.
                log.error("❌ Error reading server log file {}: {}", f.getName(), e.toString());
            }
        }

        // Summary
        log.info("📊 Server log scan complete: {} seeded RPI(s), {} new RPI(s), {} XST(s), {} delta measurement(s), {} grader(s) baselined after session start ({}:{}), {} bucket(s)",
                initialRpiState.size(), totalRpiCount, totalXstCount,
                totalDeltaCount, gradersBaselinedAfterSessionStart.size(),
                SESSION_EARLIEST_HOUR, String.format("%02d", SESSION_EARLIEST_MINUTE),
                buckets.size());

        // ── Fatal check: every grader with XST must have an RPI ──────────────
        //
        // The RPI map is the single source of truth for attributing XST deltas to
        // pack instruction files. A grader with XST but no RPI cannot have its
        // scale data linked to any pack instruction, so the application exits.
        gradersWithXstButNoRpi.removeAll(rpiState.keySet()); // remove graders that got RPIs during the scan
        if (!gradersWithXstButNoRpi.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("❌ FATAL: The following grader(s) produced XST scale data but never received an RPI mapping ")
              .append("(checked ").append(RPI_LOOKBACK_DAYS).append(" day(s) back + current day logs). ")
              .append("Scale data cannot be attributed to pack instructions without an RPI.\n");
            for (Integer graderNum : gradersWithXstButNoRpi) {
                int station = graderNum - 1;
                Double[] lastTotals = runningTotals.get(graderNum);
                Integer[] lastCounts = runningCounts.get(graderNum);
                sb.append("  • Grader ").append(graderNum)
                  .append(" (station ").append(station).append(")")
                  .append(" — last XST totals: [");
                if (lastTotals != null) {
                    for (int i = 0; i < lastTotals.length; i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(lastTotals[i] != null ? String.format("%.2f", lastTotals[i]) : "null");
                    }
                }
                sb.append("], counts: [");
                if (lastCounts != null) {
                    for (int i = 0; i < lastCounts.length; i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(lastCounts[i] != null ? lastCounts[i] : "null");
                    }
                }
                sb.append("]\n");
            }
            log.error(sb.toString());
            log.error("❌ Exiting application — RPI state is required for all graders with XST data. "
                    + "Check that pack instructions have been sent to the affected grader(s) and that "
                    + "server log files from the past {} day(s) are available.", RPI_LOOKBACK_DAYS);
            // This ends the JVM from the worker-pool thread and does not return, so the Uni never
            // emits an item or a failure.
            System.exit(1);
        }

        return buckets;
    }

    /**
     * Logs a formatted summary of the computed buckets grouped by
     * pack instruction file number, showing station count, total count,
     * total kgs, and row count.
     */
    private void logBucketSummary(Map<String, SummaryBucket> buckets, LocalDate day) {
        // Group by pack instruction file number
        Map<Integer, Set<Integer>> stationsPerPi = new LinkedHashMap<>();
        Map<Integer, Double> kgsPerPi = new LinkedHashMap<>();
        Map<Integer, Integer> countPerPi = new LinkedHashMap<>();
        Map<Integer, Integer> rowsPerPi = new LinkedHashMap<>();

        double wasteKgs = 0;
        int wasteCount = 0;
        int wasteRows = 0;
        Set<Integer> wasteStations = new HashSet<>();

        for (SummaryBucket bucket : buckets.values()) {
            // Waste buckets are summed apart from the PI rows so they show as one WASTE row.
            if (bucket.isWaste) {
                wasteKgs += bucket.totalKgs;
                wasteCount += bucket.totalCount;
                wasteRows += bucket.rowCount;
                wasteStations.add(bucket.stationNumber);
                continue;
            }

            Integer pi = bucket.packInstructionFileNumber;
            kgsPerPi.merge(pi, bucket.totalKgs, Double::sum);
            countPerPi.merge(pi, bucket.totalCount, Integer::sum);
            rowsPerPi.merge(pi, bucket.rowCount, Integer::sum);
            stationsPerPi.computeIfAbsent(pi, k -> new HashSet<>()).add(bucket.stationNumber);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("📊 Server log bucket summary for ").append(day).append(":\n");
        sb.append("   \u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u252c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u252c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u252c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u252c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2510\n");
        sb.append("   \u2502 Pack Instruction  \u2502 Stations \u2502    Count \u2502      Kgs     \u2502    Rows  \u2502\n");
        sb.append("   \u251c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2524\n");

        int totalCount = 0;
        double totalKgs = 0;
        int totalRows = 0;
        Set<Integer> allStations = new HashSet<>();

        // Rows follow the first appearance of each PI file number among the buckets, which is the
        // order of the first accepted delta for it.
        for (Map.Entry<Integer, Integer> e : countPerPi.entrySet()) {
            Integer pi = e.getKey();
            int cnt = e.getValue();
            double kgs = kgsPerPi.getOrDefault(pi, 0.0);
            int rows = rowsPerPi.getOrDefault(pi, 0);
            Set<Integer> stations = stationsPerPi.getOrDefault(pi, Set.of());
            sb.append(String.format("   \u2502 %-16d \u2502 %8d \u2502 %8d \u2502 %12.2f \u2502 %8d \u2502%n",
                    pi, stations.size(), cnt, kgs, rows));
            totalCount += cnt;
            totalKgs += kgs;
            totalRows += rows;
            allStations.addAll(stations);
        }

        if (wasteCount > 0) {
            sb.append(String.format("   \u2502 WASTE            \u2502 %8d \u2502 %8d \u2502 %12.2f \u2502 %8d \u2502%n",
                    wasteStations.size(), wasteCount, wasteKgs, wasteRows));
            totalCount += wasteCount;
            totalKgs += wasteKgs;
            totalRows += wasteRows;
            // The TOTAL stations column counts distinct stations across all rows, so a station
            // feeding two PI files and waste counts once. Count, kgs and rows are plain sums.
            allStations.addAll(wasteStations);
        }

        sb.append("   \u251c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u253c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2524\n");
        sb.append(String.format("   \u2502 TOTAL            \u2502 %8d \u2502 %8d \u2502 %12.2f \u2502 %8d \u2502%n",
                allStations.size(), totalCount, totalKgs, totalRows));
        sb.append("   \u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2534\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2518");

        log.info(sb.toString());
    }
}
