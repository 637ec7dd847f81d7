/*
 * Models a pack instruction: its limits, weights, material image slots, and the tracking of which
 * graders hold its current settings and how many barcodes it has produced. getChecksumString packs
 * the name, limits and the image numbers of slots 0–2 into a fixed text. generateChecksum sums
 * that text's bytes and stores the result in checksum. addGraderChecksum, hasChecksum and
 * getMissingGraderInformation compare each grader's reported checksum with that stored value, so
 * checksum should be generated before graders are checked. addBarcodeGenerated feeds both an
 * overall summary and a per-date summary, and getNextBarcodeNumber reads the per-date count.
 * Equality and hashing use only id.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Strings;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.client.IGuiceContext;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;

import io.smallrye.mutiny.Uni;

import jakarta.persistence.NoResultException;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.SessionLine;
import za.co.pelbeto.constants.MessageFormats;

@Setter
@Getter
@Accessors(chain = true)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class PackInstruction
        extends FarmClient<PackInstruction>
        implements Comparable<PackInstruction>,
                   IJsonRepresentation<PackInstruction>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Keyed by slot: 0, 1 and 2 back image1, image2 and image3 and the three image numbers in the
	 * checksum string.
	 */
	private Map<Integer, PackingMaterial> packingMaterialsMap;

	/**
	 * Sums barcodesCreated over every daily summary rather than reading the overall summary. For
	 * example, days with 10 and 5 give 15.
	 */
	public int getTotalPrinted()
	{
		int total = 0;
		for (Map.Entry<LocalDate, BarcodeBatchSummary> batchSummaryEntry : dailySummaries.entrySet())
		{
			LocalDate key = batchSummaryEntry.getKey();
			BarcodeBatchSummary value = batchSummaryEntry.getValue();
			total += value.getBarcodesCreated();
		}
		return total;
	}
	
	/**
	 * Same walk as getTotalPrinted, but adds up barcodesScanned.
	 */
	public int getTotalScanned()
	{
		int total = 0;
		for (Map.Entry<LocalDate, BarcodeBatchSummary> batchSummaryEntry : dailySummaries.entrySet())
		{
			LocalDate key = batchSummaryEntry.getKey();
			BarcodeBatchSummary value = batchSummaryEntry.getValue();
			total += value.getBarcodesScanned();
		}
		return total;
	}
	
	/**
	 * A null map, as on a new instruction or one set through the setter or read from JSON without
	 * it, is built with the three slots using material number 0. An empty map is returned as it is.
	 */
	public Map<Integer, PackingMaterial> getPackingMaterialsMap()
	{
		if (packingMaterialsMap == null)
		{
			// Farm comes from the Guice context, and the single material numbered 0 is shared by
			// all three default slots.
			Farm farm = IGuiceContext.get(Farm.class);
			
			packingMaterialsMap = new HashMap<>();
			Material<?> m = farm.getMaterialByNumber(0);
			packingMaterialsMap.put(0, new PackingMaterial()
			                        .setMaterialOrder(0)
			                        .setMaterial(m));
			packingMaterialsMap.put(1, new PackingMaterial()
			                        .setMaterialOrder(1)
			                        .setMaterial(m));
			packingMaterialsMap.put(2, new PackingMaterial()
			                        .setMaterialOrder(2)
			                        .setMaterial(m));
			
		}
		return packingMaterialsMap;
	}
	
	public PackInstruction setPackingMaterialsMap(Map<Integer, PackingMaterial> packingMaterialsMap)
	{
		this.packingMaterialsMap = packingMaterialsMap;
		return this;
	}
	
	/**
	 * Reads slot 0 through the lazy getter, so a new instruction returns the default material
	 * rather than null.
	 */
	public Material<?> getImage1()
	{
		return getPackingMaterialsMap().get(0)
		                               .getMaterial();
	}
	
	/**
	 * A null material leaves slot 0 as it was. Otherwise the whole PackingMaterial is replaced,
	 * recording the material's id along with the material.
	 */
	public PackInstruction setImage1(Material<?> material)
	{
		if (material != null)
		{
			getPackingMaterialsMap().put(0, new PackingMaterial()
			                             .setMaterial(material)
			                             .setMaterialOrder(0)
			                             .setMaterialId(material.getId()));
		}
		return this;
	}
	
	public Material<?> getImage2()
	{
		return getPackingMaterialsMap().get(1).getMaterial();
	}
	
	public PackInstruction setImage2(Material<?> material)
	{
		if (material != null)
		{
			getPackingMaterialsMap().put(1, new PackingMaterial()
			                             .setMaterial(material)
			                             .setMaterialOrder(1)
			                             .setMaterialId(material.getId()));
		}
		return this;
	}
	
	public Material<?> getImage3()
	{
		return getPackingMaterialsMap().get(2).getMaterial();
	}
	
	public PackInstruction setImage3(Material<?> material)
	{
		if (material != null)
		{
			getPackingMaterialsMap().put(2, new PackingMaterial()
			                             .setMaterial(material)
			                             .setMaterialOrder(2)
			                             .setMaterialId(material.getId()));
		}
		return this;
	}
	
	/**
	 * Puts the material under whatever key is given. Only keys 0–2 are read by the image getters
	 * and the checksum string.
	 */
	public PackInstruction setPackInstructionMaterial(int packingMaterialNumber, PackingMaterial material)
	{
		getPackingMaterialsMap().put(packingMaterialNumber, material);
		return this;
	}
	
	private UUID id;
	
	@NotEmpty
    @Getter
    @Setter
    private String name;
    @NotNull
    @NotEmpty
    private String description;
    private boolean barcodeOnly;
    private double berryWeight;
    private double berrySizeLow;
    private double berrySizeHigh;
    private double lowLimit;
    private double highLimit;
    private Integer fileNumber;
    private double unitWeight;
    private int unitsPerPallet;
    private int unitsPerBox;
    private double centsBonusPerStaffMember;
    private double tokenRating = 1;
    private double tokenEkwRate = 4.5;
    private double tareLowLimit;
    private double tareHighLimit;
    private double lockoutLowLimit;
    private double lockoutDelay;
    /**
     * Holds the last value from generateChecksum (or the setter). Every grader comparison is made
     * against this value.
     */
    private Integer checksum;

    @Getter
    @Setter
    private boolean deleted;
    @Getter
    @Setter
    private LocalDateTime deletedDate;

    @Getter
    @Setter
    private boolean selected = false;
    /**
     * Count of graders whose checksum does not match. Both addGraderChecksum and
     * getMissingGraderInformation rewrite it.
     */
    private int missingGraders;

    @Getter
    @Setter
    private List<InstructionMissingGraderDetails> missingGraderInformation = new ArrayList<>();


    @Getter
    @Setter
    private int boxCountWarning;
    @Getter
    @Setter
    private int boxCountReached;
    @Getter
    @Setter
    private int palletCountWarning;
    @Getter
    @Setter
    private int palletCountReached;

    @Setter
    @Getter
    @JsonProperty("summary")
    private BarcodeBatchSummary summary;

    /**
     * A TreeMap, so daily summaries iterate and serialize in ascending date order.
     */
    @Setter
    @JsonProperty("dailySummaries")
    private TreeMap<LocalDate, BarcodeBatchSummary> dailySummaries = new TreeMap<>();

    /**
     * Maps each grader number to the checksum that grader last reported.
     */
    @Setter
    private Map<Integer, Integer> graderChecksums = new HashMap<>();

    public Map<LocalDate, BarcodeBatchSummary> getDailySummaries()
    {
        return dailySummaries;
    }

    /**
     * Recreates the map if it was set or deserialized as null, so callers never receive null.
     */
    public Map<Integer, Integer> getGraderChecksums()
    {
        if (graderChecksums == null)
        {
            graderChecksums = new HashMap<>();
        }
        return graderChecksums;
    }

    /**
     * Always stores the value, but recounts only when it is non-null and differs from the stored
     * checksum. A matching or null report leaves missingGraders unchanged. Example: checksum 500
     * with {1:500, 2:480}; adding (3, 470) counts graders 2 and 3, giving 2. Null entries already
     * in the map also count as mismatches.
     */
    public PackInstruction addGraderChecksum(Integer grader, Integer checksum)
    {
        getGraderChecksums().put(grader, checksum);
        if (checksum == null || checksum.equals(getChecksum()))
        {
            return this;
        }
        int graderCount = 0;
        for (Map.Entry<Integer, Integer> graderChecks : getGraderChecksums().entrySet())
        {
            Integer graderNumber = graderChecks.getKey();
            Integer chksum = graderChecks.getValue();
            if (getChecksum()
                        .equals(chksum))
            {
                continue;
            }
            graderCount++;
        }
        missingGraders = graderCount;
        return this;
    }

    /**
     * True only when the grader has an entry, that entry is non-null, and it equals the stored
     * checksum.
     */
    public boolean hasChecksum(Integer grader)
    {
        if (!getGraderChecksums().containsKey(grader))
        {
            return false;
        }

        Integer value = getGraderChecksums().get(grader);
        return value != null && value.equals(getChecksum());
    }

    /**
     * Empties the reported checksums and always returns true.
     */
    public boolean clearChecksums()
    {
        getGraderChecksums().clear();
        return true;
    }

    /**
     * Two instructions are equal when their ids are equal. Two instructions both without an id
     * therefore compare equal, and hashCode stays consistent with this.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof PackInstruction)) { return false; }
        PackInstruction that = (PackInstruction) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getId());
    }

    /**
     * When description is null or empty, it falls back to name and keeps that value in the field.
     * A later rename therefore does not change the description.
     */
    public String getDescription()
    {
        if (Strings.isNullOrEmpty(description))
        {
            description = name;
        }
        return description;
    }

    /**
     * Looks up the rules record whose id matches this instruction. When no result is found, the
     * Uni yields null instead of failing; other failures pass through.
     */
    public Uni<IRules<?, ?>> getDb(Mutiny.Session session)
    {
        IRulesService<?> rulesService = IGuiceContext.get(IRulesService.class);
        return rulesService.find(session, id)
                           .onFailure(NoResultException.class)
                           .recoverWithNull();
    }

    /**
     * Copies only the record's id, cast to UUID. No other field is taken from rules.
     */
    public PackInstruction setDb(IRules<?, ?> rules)
    {
        this.id = (UUID) rules.getId();
        return this;
    }

    public Set<Grader> getMissingGraderInformation(PackingShed<?> packingShed)
    {
        return getMissingGraderInformation(packingShed, null);
    }

    /**
     * Rebuilds missingGraderInformation on every call. A null shed or a deleted instruction gives
     * zero missing graders and an empty set. Disabled graders are skipped. When a session is
     * given, graders on an intake station are skipped too. The returned set keeps the shed's
     * grader order.
     */
    public Set<Grader> getMissingGraderInformation(PackingShed<?> packingShed, PackingSession<?> todaySession)
    {
        Set<Grader> missingGraders = new LinkedHashSet<>();
        missingGraderInformation = new ArrayList<>();
        if (packingShed == null || isDeleted())
        {
            this.missingGraders = 0;
            return missingGraders;
        }
        for (Grader grader : packingShed.getAllGraders())
        {
            if (!grader.isEnabled())
            {
                continue;
            }
            if (todaySession != null)
            {
                Station<? extends Station<?>> station = (Station<? extends Station<?>>) todaySession.getStation(grader.getStationNumber());
                if (station != null && station.isIntake())
                {
                    continue;
                }
            }
            
            if (!hasChecksum(grader.getGraderNumber()))
            {
                missingGraders.add(grader);
                InstructionMissingGraderDetails d = new InstructionMissingGraderDetails();
                d.setStationNumber(grader.getStationNumber());
                d.setGraderId(grader.getId());
                d.setGraderNumber(grader.getGraderNumber());
                // Line id and name are filled in only when a session is given and it has a line
                // for the grader's station.
                if (todaySession != null)
                {
                    SessionLine sessionLine = todaySession.getLine(grader.getStationNumber());
                    if (sessionLine != null)
                    {
                        d.setLineId(sessionLine.getId());
                        d.setLineName(sessionLine.getName());
                    }
                }
                missingGraderInformation.add(d);
            }
        }

        missingGraderInformation.removeIf(Objects::isNull);
        // The details list is sorted by station number, while the returned set is not. The sort is
        // stable, so graders on the same station keep shed order.
        missingGraderInformation.sort(Comparator.comparingInt(InstructionMissingGraderDetails::getStationNumber));

        this.missingGraders = missingGraders.size();
        return missingGraders;

    }

    @Override
    public int compareTo(PackInstruction o)
    {
        // Orders by file number first and falls back to name when file numbers are equal.
        int byFileNumber = Integer.compare(getFileNumber(), o.getFileNumber());
        if (byFileNumber == 0)
        {
            return getName().compareTo(o.getName());
        }
        return byFileNumber;
    }

    public Integer generateChecksum()
    {
        return generateChecksum(getChecksumString());
    }

    // Checksum is the sum of the string's UTF-8 bytes
    public Integer generateChecksum(String checksumString)
    {
        // Java bytes are signed, so non-ASCII characters add negative values. For example, "AB"
        // gives 65 + 66 = 131. The sum also overwrites the stored checksum.
        int chkSum = 0;
        for (byte aByte : checksumString.getBytes(StandardCharsets.UTF_8))
        {
            chkSum += aByte;
        }
        checksum = chkSum;
        return chkSum;
    }

    /**
     * Field order and widths fix the checksum, so any change makes every grader's stored checksum
     * stop matching. The name is cut or padded to 8 characters: "Blueberries" becomes "Blueberr"
     * and "Blue" becomes "Blue" followed by four spaces. A zero lockoutLowLimit is written as the
     * fixed text shown, and lockoutDelay as 8 digits, so 5 becomes "00000005". The image numbers
     * of slots 0, 1 and 2 come last. Each slot must hold a material with images.
     */
    public String getChecksumString()
    {
		PackingMaterial m1 = getPackingMaterialsMap().get(0);
		PackingMaterial m2 = getPackingMaterialsMap().get(1);
		PackingMaterial m3 = getPackingMaterialsMap().get(2);
        String completeString =
                StringUtils.rightPad(StringUtils.mid(StringUtils.truncate(name, 8), 0, 8), 8, ' ') +
                MessageFormats.contentDecimalsFormat.format(highLimit) +
                MessageFormats.contentDecimalsFormat.format(lowLimit) +
                MessageFormats.contentDecimalsFormat.format(tareLowLimit) +
                MessageFormats.contentDecimalsFormat.format(berryWeight) +
                (lockoutLowLimit == 0 ? "0000.000" : MessageFormats.contentDecimalsFormat.format(lockoutLowLimit)) +
                new DecimalFormat("00000000").format(lockoutDelay) +
                MessageFormats.graderNumberFormat.format(m1.getMaterial().getImages().getImageNumber()) +
                MessageFormats.graderNumberFormat.format(m2.getMaterial().getImages().getImageNumber()) +
                MessageFormats.graderNumberFormat.format(m3.getMaterial().getImages().getImageNumber());
        return completeString;
    }

    @Override
    public String toString()
    {
        return getName() + " / " + getFileNumber();
    }

    /**
     * Returns the instance unchanged.
     */
    public PackInstruction setIds()
    {
        return this;
    }

    /**
     * Creates the overall summary on first use, so callers always get an instance.
     */
    public BarcodeBatchSummary summary()
    {
        if (summary == null)
        {
            summary = new BarcodeBatchSummary();
        }
        return summary;
    }

    /**
     * Records the barcode for the grader in the overall summary and in that date's summary,
     * creating the date's entry on first use.
     */
    public PackInstruction addBarcodeGenerated(LocalDate date, Integer barcodeNumber, Integer graderNumber)
    {
        summary().addBarcodesForGrader(graderNumber, barcodeNumber);

        if (!getDailySummaries().containsKey(date))
        {
            getDailySummaries().put(date, new BarcodeBatchSummary());
        }
        getDailySummaries().get(date)
                                .addBarcodesForGrader(graderNumber, barcodeNumber);

        return this;
    }


    /**
     * Creates the date's summary if it is missing, so even a lookup adds an entry. The result is
     * the grader's count for that date plus one: a count of 3 returns 4, and a new date starts at
     * 1.
     */
    public Integer getNextBarcodeNumber(LocalDate date, Integer graderNumber)
    {
        if(!getDailySummaries().containsKey(date))
        {
            getDailySummaries().put(date, new BarcodeBatchSummary());
        }
        return getDailySummaries().get(date).getCurrentGraderCount(graderNumber) + 1;
    }
}
