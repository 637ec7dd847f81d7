/*
 * Builds a printer command file of batch labels for one pack instruction, for a list of packing
 * stations. Barcode rules come from a JSON file on disk when that file exists, and from the
 * classpath otherwise. The code picks one layout's left, middle and right template lines and
 * shifts them by configured offsets, then writes a page header, sized from their coordinates,
 * ahead of everything else. For each station it emits one form covering the full sets of labels
 * and one form for the leftover labels, filling in station, pack name, weight and a barcode
 * prefix. The lines go to a dated file, which is then copied into a configured or default server
 * folder.
 */
package za.co.pelbeto.barcode.batch.server.rules;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.BarcodeConfig;
import za.co.pelbeto.client.packshed.PackingShed;

/**
 * Rules-based renderer that loads barcode-rules.json and writes label print files
 * from the left, middle and right templates of the selected layout.
 */
public class RulesBasedBarcodeRenderer {

    /**
     * Classpath fallback used by loadRules; the leading slash makes getResourceAsStream resolve
     * from the classpath root, not from this class's package.
     */
    private static final String RULES_RESOURCE = "/barcode-rules.json";

    /**
     * Count-based rendering: per station, prints full sets of one label per column and then a
     * remainder set. Writes the file, copies it to the server barcode folder and returns its path,
     * or null when there is nothing to render.
     */
    public String renderAndWriteCountBased(PackInstruction packInstruction,
                                           List<Integer> stationNumbers,
                                           int countPerStation,
                                           PackingShed<?> packingShed,
                                           Map<Integer, Integer> startBatchByStation) throws IOException {
        // Exits before any rules are loaded, so nothing is written when there are no stations or
        // the count is zero or negative.
        if (stationNumbers == null || stationNumbers.isEmpty() || countPerStation <= 0) return null;
        JsonNode root = loadRules();
        // Select layout using config (if available)
        String preferredLayoutId = null;
        // With no shed or no barcode config, the layout id stays null and
        // extractLeftRightTemplates falls back to the rules' default layout.
        if (packingShed != null && packingShed.getBarcodeConfig() != null) {
            preferredLayoutId = packingShed.getBarcodeConfig().getLayoutId();
        }
        // Extract base templates from selected layout, then apply config adjustments
        LayoutTemplates baseTemplates = extractLeftRightTemplates(root, preferredLayoutId);
        // Offsets are applied after layout selection, so they also shift a fallback layout chosen
        // when the preferred id is not found.
        LayoutTemplates templates = applyConfigAdjustments(baseTemplates, packingShed);
        List<String> out = new ArrayList<>();
        // The header is built from the adjusted templates, so the computed label bounds already
        // include any configured offsets.
        prependPageSetup(out, templates);
        LocalDate today = LocalDate.now();
        String datePart = DateTimeFormatter.ofPattern("").format(today);
        // A missing pack instruction or file number gives 0, which still feeds both the form names
        // and the barcode prefix.
        int pin = packInstruction != null && packInstruction.getFileNumber() != null ? packInstruction.getFileNumber().intValue() : 0;
        boolean hasMiddle = templates.middle != null && !templates.middle.isEmpty();
        // The number of labels per printed set: 3 when a middle template exists, otherwise 2.
        int columns = hasMiddle ? 3 : 2;
        // Common values
        String packName = packInstruction != null ? safe(packInstruction.getName()) : "";
        String weightStr;
        if (packInstruction != null) {
            // A negative unit weight counts as 0 and units per box counts as at least 1, so a unit
            // weight of 2.5 with 0 units per box gives 2.5.
            double unitWeight = packInstruction.getUnitWeight() <= 0.0 ? 0.0 : packInstruction.getUnitWeight();
            int unitsPerBox = Math.max(1, packInstruction.getUnitsPerBox());
            weightStr = new DecimalFormat("").format(unitWeight * unitsPerBox);
        } else {
            weightStr = "";
        }
        for (Integer stObj : stationNumbers) {
            int station = stObj == null ? 0 : stObj;
            // Each station's first batch number defaults to 1; a null station is treated as
            // station 0 for both the lookup and the labels.
            int start = (startBatchByStation != null && startBatchByStation.containsKey(station))
                    ? startBatchByStation.get(station) : 1;
            // Example: 7 labels over 3 columns gives 2 full sets and a remainder of 1; 5 labels
            // over 2 columns gives 2 full sets and a remainder of 1.
            int fullSets = countPerStation / columns;
            int remainder = countPerStation % columns; // 0,1 or 2
            // Sub-batch renderer prints exactly 'kSides' labels with counters ending at 'seedBase + kSides - 1'
            BiConsumer<Integer, Integer> renderFormForK = (kSides, seedBase) -> {
                if (kSides <= 0) return;
                // Full and remainder forms start from different seeds, so they get different names
                // for the same pin and station.
                String formName = buildFormNameForCount(pin, station, seedBase);
                out.add("" + formName + "\"");
                out.add("");
                // One batch entry field per label
                out.add("" + columns + ",\"Enter batch:\"");
                if (kSides >= 2) out.add("" + columns + ",\"Enter batch:\"");
                if (kSides >= 3) out.add("" + columns + ",\"Enter batch:\"");
                // Constant values per render call
                Map<String,String> vals = new HashMap<>();
                vals.put("@@station@@", "Station " + pad3(station));
                vals.put("@@packname@@", packName);
                vals.put("@@weight@@", weightStr);
                // The same prefix (date, pin, station) is used for every label of the station;
                // only the counter attached to the barcode line varies.
                String prefix = datePart + pad4(pin) + pad3(station);
                // Render only the needed sides
                if (templates.left != null && !templates.left.isEmpty()) {
                    // The left side is rendered whenever its template exists, because kSides is
                    // always at least 1 here.
                    renderTemplateWithCounter(out, templates.left, vals, prefix,  "");
                }
                if (kSides >= 2 && hasMiddle && templates.middle != null && !templates.middle.isEmpty()) {
                    renderTemplateWithCounter(out, templates.middle, vals, prefix, "");
                }
                // The right side is the last column, so it needs 3 labels when there is a middle
                // and 2 otherwise; a two-column remainder of 1 prints the left side only.
                if (kSides >= (hasMiddle ? 3 : 2) && templates.right != null && !templates.right.isEmpty()) {
                    String rightCounter = hasMiddle ? "" : "";
                    renderTemplateWithCounter(out, templates.right, vals, prefix, rightCounter);
                }
                out.add("");
                out.add("" + formName + "\"");
                out.add("?");
                // One seed value is written per label, consecutive from seedBase, matching the
                // number of prompts added above.
                out.add(pad5(seedBase));
                if (kSides >= 2) out.add(pad5(seedBase + 1));
                if (kSides >= 3) out.add(pad5(seedBase + 2));
            };
            // First handle full sets of one label per column
            if (fullSets > 0) {
                // The full-set form is defined once and then followed by the set count as its
                // quantity: for start 1, count 7 and 3 columns, a form seeded at 1 is printed 2
                // times.
                renderFormForK.accept(columns, start);
                out.add("" + fullSets);
            }
            // Remainder sub-batch
            if (remainder > 0) {
                // The remainder continues numbering after the full sets: start 1, 2 full sets and
                // 3 columns give seed 7.
                int remainderSeed = start + fullSets * columns;
                renderFormForK.accept(remainder, remainderSeed);
                out.add("");
            }
            out.add("");
            out.add("");
        }
        out.add("");
        out.add("");
        // Extra line for the three-column layout
        if ("three-column-vertical".equals(templates.layoutId)) {
            out.add("");
        }
        // Write output
        String name = buildLegacyOutputFileName(packInstruction);
        File f = new File(name);
        // Creates the date folder before writing; lines are joined with "\n" and any existing file
        // is overwritten, not appended.
        FileUtils.createParentDirectories(f);
        org.apache.commons.io.FileUtils.writeLines(f, out, "\n", false);
        // Also drop a copy in the server barcode folder from configuration when available
        String overrideRoot = null;
        if (packingShed != null && packingShed.getBarcodeConfig() != null) {
            String candidate = packingShed.getBarcodeConfig().getPrintSaveDirectory();
            // A blank or missing save directory falls back to the built-in folder below; a
            // configured value is trimmed first.
            if (candidate != null && !candidate.isBlank()) overrideRoot = candidate.trim();
        }
        String baseRoot = overrideRoot != null ? overrideRoot : "c:\\UWE\\Server\\Barcodes";
        File serverDir = new File(baseRoot);
        // The copy keeps the primary file's name and replaces any earlier copy, while the method
        // returns the primary file's path, not the copy's.
        org.apache.commons.io.FileUtils.forceMkdir(serverDir);
        File dup = new File(serverDir, f.getName());
        org.apache.commons.io.FileUtils.copyFile(f, dup);
        return f.getAbsolutePath();
    }

    // If any field coordinates are provided in config (offsetX/offsetY), add them to each template line.
    private LayoutTemplates applyConfigAdjustments(LayoutTemplates templates, PackingShed<?> packingShed) {
        // The "main" offset applies to every side, and a side entry adds to it: main offsetX 10
        // with left offsetX -5 shifts left lines by 5. Any exception returns the unadjusted
        // templates.
        try {
            if (packingShed == null || packingShed.getBarcodeConfig() == null || packingShed.getBarcodeConfig().getAdjustments() == null) return templates;
            Map<String, BarcodeConfig.Adjustment> adj = packingShed.getBarcodeConfig().getAdjustments();
            int mainDx = 0, mainDy = 0;
            BarcodeConfig.Adjustment main = adj.get("main");
            if (main != null) { mainDx = safeInt(main.offsetX); mainDy = safeInt(main.offsetY); }
            // LEFT
            List<String> left = templates.left;
            BarcodeConfig.Adjustment leftAdj = adj.get("left");
            if (leftAdj != null || mainDx != 0 || mainDy != 0) {
                int dx = mainDx + (leftAdj != null ? safeInt(leftAdj.offsetX) : 0);
                int dy = mainDy + (leftAdj != null ? safeInt(leftAdj.offsetY) : 0);
                left = adjustTemplate(left, dx, dy);
            }
            // MIDDLE
            List<String> middle = templates.middle;
            BarcodeConfig.Adjustment midAdj = adj.get("middle");
            // The middle side is shifted only when the layout has one, so two-column layouts keep
            // an empty middle.
            if (middle != null && !middle.isEmpty() && (midAdj != null || mainDx != 0 || mainDy != 0)) {
                int dx = mainDx + (midAdj != null ? safeInt(midAdj.offsetX) : 0);
                int dy = mainDy + (midAdj != null ? safeInt(midAdj.offsetY) : 0);
                middle = adjustTemplate(middle, dx, dy);
            }
            // RIGHT
            List<String> right = templates.right;
            BarcodeConfig.Adjustment rightAdj = adj.get("right");
            if (rightAdj != null || mainDx != 0 || mainDy != 0) {
                int dx = mainDx + (rightAdj != null ? safeInt(rightAdj.offsetX) : 0);
                int dy = mainDy + (rightAdj != null ? safeInt(rightAdj.offsetY) : 0);
                right = adjustTemplate(right, dx, dy);
            }
            // The layout id is carried over unchanged, so prependPageSetup still recognises the
            // three-column layout after adjustment.
            return new LayoutTemplates(templates.layoutId, left, middle, right);
        } catch (Exception e) {
            return templates; // non-fatal
        }
    }

    /**
     * Treats the first two comma-separated fields as x and y. For example, "A10,20,0,..." shifted
     * by dx 5 and dy -3 becomes "A15,17,0,...". Lines without two numeric fields are kept as they
     * are, and with no shift at all the same list instance is returned.
     */
    private static List<String> adjustTemplate(List<String> template, int dx, int dy) {
        if (template == null || template.isEmpty() || (dx == 0 && dy == 0)) return template;
        List<String> out = new ArrayList<>(template.size());
        for (String raw : template) {
            String line = raw;
            try {
                int c1 = line.indexOf(',');
                if (c1 <= 0) { out.add(line); continue; }
                String xPartRaw = line.substring(0, c1);
                String xDigits = xPartRaw.replaceAll("[^0-9]", "");
                if (xDigits.isEmpty()) { out.add(line); continue; }
                int x = Integer.parseInt(xDigits);
                int c2 = line.indexOf(',', c1 + 1);
                if (c2 <= c1) { out.add(line); continue; }
                String yPartRaw = line.substring(c1 + 1, c2);
                String yDigits = yPartRaw.replaceAll("[^0-9]", "");
                if (yDigits.isEmpty()) { out.add(line); continue; }
                int y = Integer.parseInt(yDigits);
                // Non-digit characters anywhere in the x field are moved in front of the new
                // number, while the y field keeps only its digits.
                String xPrefix = xPartRaw.replaceAll("[0-9]", "");
                int nx = x + dx;
                int ny = y + dy;
                String rebuilt = xPrefix + nx + "," + ny + line.substring(c2);
                line = rebuilt;
            } catch (Exception e) { /* keep original */ }
            out.add(line);
        }
        return out;
    }

    // Render one side, substituting the fully-resolved first part of the barcode (prefix) into @@barcode@@
    // and adding the given counter id to that line.
    private void renderTemplateWithCounter(List<String> out, List<String> template, Map<String,String> values, String constantPrefix, String counterId) {
        // Fills placeholders in each line of one side. A line holding @@barcode@@ gets the prefix
        // and then the counter id after its last quote, so `"@@barcode@@"` with prefix P and
        // counter C becomes `"P"C`.
        for (String raw : template) {
            String line = raw;
            for (Map.Entry<String,String> e : values.entrySet()) {
                // Values are escaped before substitution, so a quote or backslash in a pack name
                // cannot end the quoted field early; the barcode prefix is not passed through this
                // escaping.
                line = line.replace(e.getKey(), escapeForPPLB(e.getValue()));
            }
            // Replace only the @@barcode@@ placeholder with the fully-resolved first part of the barcode
            if (line.contains("@@barcode@@")) {
                line = line.replace("@@barcode@@", constantPrefix);
                // Put the counter id right after the last quote
                int lastQuote = line.lastIndexOf('"');
                if (lastQuote != -1) {
                    String before = line.substring(0, lastQuote + 1);
                    String after = line.substring(lastQuote + 1);
                    line = before + counterId + after;
                } else {
                    // fallback: append counter id at the end if no quotes were found
                    line = line + counterId;
                }
            } else {
                // No barcode placeholder in this line; strip any unknown placeholders and keep as-is
                line = stripUnknownPlaceholders(line);
            }
            out.add(line);
        }
    }

    /**
     * Negative values are clamped to 0 before formatting, so no minus sign reaches a counter, pin
     * or station field.
     */
    private static String pad5(int v) { return String.format(Locale.ROOT, "", Math.max(0, v)); }
    private static String pad4(int v) { return String.format(Locale.ROOT, "", Math.max(0, v)); }
    private static String pad3(int v) { return String.format(Locale.ROOT, "", Math.max(0, v)); }

    /**
     * Returns {maxX, maxY} over every line of the given templates. Null templates, blank lines and
     * lines without a comma are skipped, and a field with no parsable digits counts as 0.
     */
    private static int[] computeBounds(List<String>... templates) {
        int maxX = 0, maxY = 0;
        for (List<String> tmpl : templates) {
            if (tmpl == null) continue;
            for (String line : tmpl) {
                if (line == null || line.isBlank()) continue;
                // x and y are the first two comma-separated fields
                int c1 = line.indexOf(',');
                if (c1 <= 0) continue;
                String xPart = line.substring(0, c1).replaceAll("[^0-9]", "");
                int x = 0; try { x = Integer.parseInt(xPart); } catch (Exception ignored) {}
                int c2 = line.indexOf(',', c1 + 1);
                int y = 0;
                if (c2 > c1) {
                    String yPart = line.substring(c1 + 1, c2).replaceAll("[^0-9]", "");
                    try { y = Integer.parseInt(yPart); } catch (Exception ignored) {}
                }
                if (x > maxX) maxX = x;
                if (y > maxY) maxY = y;
            }
        }
        return new int[]{maxX, maxY};
    }

    private static void prependPageSetup(List<String> out, LayoutTemplates templates) {
        // Three-column layout uses a fixed header
        if ("three-column-vertical".equals(templates.layoutId)) {
            // This layout writes a fixed header, so no bounds are computed from its templates.
            out.add("<xpml><page quantity='0' pitch='53.1 mm'></xpml>I8,A");
            out.add("");
            out.add("");
            out.add("");
            out.add("");
            out.add("");
            out.add("");
            out.add("");
            out.add("");
            out.add("");
            out.add("");
            out.add("");
            out.add("");
            out.add("");
            out.add("");
            return;
        }
        // Other layouts size the label from the template coordinates
        int[] b = computeBounds(templates.left, templates.middle, templates.right);
        // Adds a 50-unit margin with minimums: maxX 400 gives a width of 450 and maxX 100 gives
        // 200; the form height is at least 120 the same way.
        int labelWidth = Math.max(200, b[0] + 50);
        int formAfter = Math.max(120, b[1] + 50);
        out.add("");
        out.add("");
        out.add(""+labelWidth);
        out.add("");
        out.add("");
        out.add("");
        out.add("");
        out.add("" + formAfter + ",24");
        out.add("");
    }

    private String buildFormNameForCount(int pin, int station, int start) {
        String name = String.format(Locale.ROOT, "", pin, Math.max(0, station), Math.max(0, start));
        // Names are cut to 16 characters, so a long name built from pin, station and seed can lose
        // its trailing digits.
        if (name.length() > 16) name = name.substring(0, 16);
        return name;
    }

    /**
     * The four placeholders that rendering substitutes; stripUnknownPlaceholders keeps these and
     * removes any other match.
     */
    private static final Set<String> ALLOWED_PLACEHOLDERS = Set.of(
        "@@barcode@@", "@@station@@", "@@packname@@", "@@weight@@"
    );

    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("");

    /**
     * One mapper per renderer instance, reused by every loadRules call.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    private JsonNode loadRules() throws IOException {
        // First try filesystem override at specified path
        String path = "C:\\UWEAssist2026\\barcode-rules.json";
        File file = new File(path);
        // When the disk file exists it wins outright: a parse error there is thrown to the caller
        // rather than falling back to the classpath copy.
        if (file.exists()) {
            try (FileInputStream in = FileUtils.openInputStream(file)) {
                return mapper.readTree(in);
            }
        }
        // Fallback to classpath resource
        try (InputStream in = RulesBasedBarcodeRenderer.class.getResourceAsStream(RULES_RESOURCE)) {
            // A missing classpath resource becomes an IOException that propagates out of
            // renderAndWriteCountBased before any file is written.
            if (in == null) throw new IOException("barcode-rules.json not found on classpath at " + RULES_RESOURCE);
            return mapper.readTree(in);
        }
    }

    private LayoutTemplates extractDefaultLeftRightTemplates(JsonNode root) {
        return extractLeftRightTemplates(root, null);
    }

    private LayoutTemplates extractLeftRightTemplates(JsonNode root, String preferredLayoutId) {
        // Layout id precedence: a non-blank preferred id, then the rules' default layout id, then
        // "left-right-standard".
        String layoutId = (preferredLayoutId != null && !preferredLayoutId.isBlank())
                ? preferredLayoutId
                : root.path("").path("defaultLayoutId").asText("left-right-standard");
        JsonNode layouts = root.path("layouts");
        JsonNode chosen = null;
        for (JsonNode l : layouts) {
            if (layoutId.equals(l.path("").asText())) {
                chosen = l;
                break;
            }
        }
        // An unmatched id falls back to the first layout, adopting that layout's id when it has
        // one.
        if (chosen == null) {
            chosen = layouts.get(0);
            layoutId = chosen.path("").asText(layoutId);
        }
        JsonNode sides = chosen.path("sides");
        List<String> left = toTemplateLines(sides.path("left").path("template"));
        List<String> middle = toTemplateLines(sides.path("middle").path("template"));
        List<String> right = toTemplateLines(sides.path("right").path("template"));
        return new LayoutTemplates(layoutId, left, middle, right);
    }

    /**
     * A missing or non-array node yields an empty list, which is how a layout without a middle
     * side ends up with two columns.
     */
    private List<String> toTemplateLines(JsonNode node) {
        List<String> lines = new ArrayList<>();
        if (node != null && node.isArray()) {
            for (JsonNode n : node) {
                lines.add(n.asText());
            }
        }
        return lines;
    }

    private void renderTemplateInto(List<String> out, List<String> template, Map<String, String> values) {
        for (String raw : template) {
            String line = raw;
            for (Map.Entry<String, String> e : values.entrySet()) {
                line = line.replace(e.getKey(), escapeForPPLB(e.getValue()));
            }
            line = stripUnknownPlaceholders(line);
            out.add(line);
        }
    }

    private String stripUnknownPlaceholders(String line) {
        Matcher m = PLACEHOLDER_PATTERN.matcher(line);
        StringBuffer sb = new StringBuffer();
        // Allowed matches are skipped without replacement, so appendReplacement for a later match
        // copies them through with the surrounding text.
        while (m.find()) {
            String ph = m.group();
            if (!ALLOWED_PLACEHOLDERS.contains(ph)) {
                // remove the placeholder; whatever surrounds it remains
                m.appendReplacement(sb, "");
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String escapeForPPLB(String v) {
        // A null value becomes an empty string; the backslash is doubled before quotes are
        // escaped, so the added escape backslashes are not doubled again.
        return v == null ? "" : v.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String safe(String s) { return s == null ? "" : s; }

    private int safeInt(Integer i) { return i == null ? 0 : i; }

    private String buildLegacyOutputFileName(PackInstruction pi) {
        // Path separators and the characters Windows refuses in a file name become '_', so the
        // label file stays in the date folder.
        String packName = pi != null && pi.getName() != null ? pi.getName().replaceAll("[\\\\/:*?\"<>|]", "_") : "PACK";
        String dateFolder = DateTimeFormatter.ofPattern("").format(LocalDateTime.now());
        String file = DateTimeFormatter.ofPattern("").format(LocalDateTime.now()) + "-" + packName + "";
        // Output goes to a per-date folder under a fixed root, and FilenameUtils.concat joins it
        // with the file name.
        String base = "c:\\" + "pelbeto2026\\" + "barcodes\\" + dateFolder + "\\";
        return FilenameUtils.concat(base, file);
    }

    /**
     * Holds the chosen layout id and the three side templates; any side may be empty, and when no
     * offset applies the lists are the same ones read from the rules.
     */
    private record LayoutTemplates(String layoutId,
                                   List<String> left,
                                   List<String> middle,
                                   List<String> right) { }
}
