/*
 * Describes one orchard block with its planting data, the weight and size limits sent to graders,
 * and the pack instruction groups attached to it. generateChecksum turns the limits and block
 * number into a fixed-layout string and sums its bytes into checksum. addGraderChecksum records
 * what each grader reports and recounts mismatches. Given a packing session,
 * getMissingGraderInformation rebuilds the list of intake-station graders whose reported checksum
 * differs. Changing any field that feeds the checksum string leaves checksum stale until
 * generateChecksum runs again.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PastOrPresent;
import jakarta.validation.constraints.Positive;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.MessageFormats;

/**
 * Only fields are serialized, getters and setters are ignored, and empty values are left out of
 * the output.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Block
        extends FarmClient<Block>
        implements Comparable<Block>
{

    private static final long serialVersionUID = 1L;

    /**
     * Each group is written as its id only, not as a nested object; the final list is handed out
     * by getGroups, so callers share this one instance.
     */
    @JsonIdentityReference(alwaysAsId = true)
    private final ArrayList<PackInstructionGroup> groups = new ArrayList<>();
    private UUID id;
    @NotNull
    private String blockNumber;
    @Positive
    @NotNull
    private Integer plantYear = 1980;
    @Positive
    @NotNull
    private Integer year = LocalDate.now()
                                    .getYear();
    private String variety;
    private String rootStock;
    @Positive
    private Double betweenRow = 0d;
    @Positive
    private Double inRow = 0d;
    @Positive
    private Integer totalStocks = 0;
    @Positive
    private Double area = 0d;
    private String wateringSystem;
    private String shade;
    private String name;
    private double berryWeight;
    private double berrySizeLow;
    private double berrySizeHigh;
    private double lowLimit;
    private double highLimit;
    private double tareLowLimit;
    private double tareHighLimit;
    private double lockoutLowLimit;
    private double lockoutDelay;
    private Integer fileNumber;
    /**
     * Holds the result of the last generateChecksum call or a directly set value; null until one
     * of those happens.
     */
    private Integer checksum;
    /**
     * Maps grader number to the checksum that grader last reported for this block.
     */
    private Map<Integer, Integer> graderChecksums = new HashMap<>();
    /**
     * Written by both addGraderChecksum and getMissingGraderInformation, so it reflects whichever
     * of them ran last.
     */
    private int missingGraders;
    @Getter
    @Setter
    @Accessors(chain = true)
    private List<InstructionMissingGraderDetails> missingGraderInformation = new ArrayList<>();
    private boolean deleted;
    private LocalDateTime deletedDate;
    @PastOrPresent
    private LocalDateTime lastModified;
    /**
     * Transient and ignored by Jackson, so neither Java serialization nor JSON carries the farm or
     * involved party; both come back null.
     */
    @JsonIgnore
    private transient Farm farm;

    @Getter
    @Setter
    @Accessors(chain = true)
    @JsonIgnore
    private transient IInvolvedParty<?, ?> involvedParty;

    public Farm getFarm()
    {
        return farm;
    }

    public Block setFarm(Farm farm)
    {
        this.farm = farm;
        return this;
    }

    /**
     * Looks the party up asynchronously by this block's id; it neither reads nor fills the cached
     * involvedParty field.
     */
    public Uni<IInvolvedParty<?, ?>> getInvolvedParty(Mutiny.Session session)
    {
        return IGuiceContext.get(IInvolvedPartyService.class)
                            .find(session, id);
    }

    public Block addGroup(PackInstructionGroup group)
    {
        groups.add(group);
        return this;
    }

    /**
     * Keys follow group insertion order; a later group with an already-seen id replaces the name
     * but keeps the first position.
     */
    public Map<UUID, String> listGroups()
    {
        Map<UUID, String> map = new LinkedHashMap<>();
        for (PackInstructionGroup group : groups)
        {
            map.put(group.getId(), group.getDetailName());
        }
        return map;
    }

    public int compareTo(Block o)
    {
        // plantYear * 100 is an int, and adding the String blockNumber makes it string
        // concatenation, so blocks compare as text: year 2010 with block 7 gives 2010007 and with
        // block 12 gives 20100012, and 7 sorts after 12 because 7 is greater than 1 at the seventh
        // character.
        return (plantYear * 100 + blockNumber).compareTo(o.getPlantYear() * 100 + o.getBlockNumber());
    }

    public String toString()
    {
        return "Block " + plantYear + " - " + blockNumber;
    }

    public ArrayList<PackInstructionGroup> getGroups()
    {
        return groups;
    }

    @Override
    public UUID getId()
    {
        // No id is generated here; it stays null until setId is called.
        return id;
    }

    public Block setId(UUID id)
    {
        this.id = id;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public Block setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getBlockNumber()
    {
        return blockNumber;
    }

    public Block setBlockNumber(String blockNumber)
    {
        this.blockNumber = blockNumber;
        return this;
    }

    public Integer getPlantYear()
    {
        return plantYear;
    }

    public Block setPlantYear(Integer plantYear)
    {
        this.plantYear = plantYear;
        return this;
    }

    public Integer getYear()
    {
        return year;
    }

    public Block setYear(Integer year)
    {
        this.year = year;
        return this;
    }

    public String getVariety()
    {
        return variety;
    }

    public Block setVariety(String variety)
    {
        this.variety = variety;
        return this;
    }

    public String getRootStock()
    {
        return rootStock;
    }

    public Block setRootStock(String rootStock)
    {
        this.rootStock = rootStock;
        return this;
    }

    public Double getBetweenRow()
    {
        return betweenRow;
    }

    public Block setBetweenRow(Double betweenRow)
    {
        this.betweenRow = betweenRow;
        return this;
    }

    public Double getInRow()
    {
        return inRow;
    }

    public Block setInRow(Double inRow)
    {
        this.inRow = inRow;
        return this;
    }

    public Integer getTotalStocks()
    {
        return totalStocks;
    }

    public Block setTotalStocks(Integer totalStocks)
    {
        this.totalStocks = totalStocks;
        return this;
    }

    public Double getArea()
    {
        return area;
    }

    public Block setArea(Double area)
    {
        this.area = area;
        return this;
    }

    public String getWateringSystem()
    {
        return wateringSystem;
    }

    public Block setWateringSystem(String wateringSystem)
    {
        this.wateringSystem = wateringSystem;
        return this;
    }

    public String getShade()
    {
        return shade;
    }

    public Block setShade(String shade)
    {
        this.shade = shade;
        return this;
    }

    public double getBerryWeight()
    {
        return berryWeight;
    }

    public Block setBerryWeight(double berryWeight)
    {
        this.berryWeight = berryWeight;
        return this;
    }

    public double getBerrySizeLow()
    {
        return berrySizeLow;
    }

    public Block setBerrySizeLow(double berrySizeLow)
    {
        this.berrySizeLow = berrySizeLow;
        return this;
    }

    public double getBerrySizeHigh()
    {
        return berrySizeHigh;
    }

    public Block setBerrySizeHigh(double berrySizeHigh)
    {
        this.berrySizeHigh = berrySizeHigh;
        return this;
    }

    public double getLowLimit()
    {
        return lowLimit;
    }

    public Block setLowLimit(double lowLimit)
    {
        this.lowLimit = lowLimit;
        return this;
    }

    public double getHighLimit()
    {
        return highLimit;
    }

    public Block setHighLimit(double highLimit)
    {
        this.highLimit = highLimit;
        return this;
    }

    public double getTareLowLimit()
    {
        return tareLowLimit;
    }

    public Block setTareLowLimit(double tareLowLimit)
    {
        this.tareLowLimit = tareLowLimit;
        return this;
    }

    public double getTareHighLimit()
    {
        return tareHighLimit;
    }

    public Block setTareHighLimit(double tareHighLimit)
    {
        this.tareHighLimit = tareHighLimit;
        return this;
    }

    public double getLockoutLowLimit()
    {
        return lockoutLowLimit;
    }

    public Block setLockoutLowLimit(double lockoutLowLimit)
    {
        this.lockoutLowLimit = lockoutLowLimit;
        return this;
    }

    public double getLockoutDelay()
    {
        return lockoutDelay;
    }

    public Block setLockoutDelay(double lockoutDelay)
    {
        this.lockoutDelay = lockoutDelay;
        return this;
    }

    public Integer getFileNumber()
    {
        return fileNumber;
    }

    public Block setFileNumber(Integer fileNumber)
    {
        this.fileNumber = fileNumber;
        return this;
    }

    public Map<Integer, Integer> getGraderChecksums()
    {
        if (graderChecksums == null)
        {
            graderChecksums = new HashMap<>();
        }
        return graderChecksums;
    }

    public Block setGraderChecksums(Map<Integer, Integer> graderChecksums)
    {
        this.graderChecksums = graderChecksums;
        return this;
    }

    public Block addGraderChecksum(Integer grader, Integer checksum)
    {
        // The reported value is stored before any comparison, so it counts in the recount below.
        getGraderChecksums().put(grader, checksum);

        // The recount runs only when the new value differs from the block checksum; with checksum
        // 500 and entries {1: 500, 2: 480}, adding grader 3 at 470 sets the count to 2, while
        // adding grader 4 at 500 leaves the previous count untouched.
        if (checksum != null && !checksum.equals(getChecksum()))
        {
            // getChecksum() may be null on this path, in which case entries are compared against
            // null.
            int graderCount = 0;
            for (var entry : getGraderChecksums().entrySet())
            {
                Integer value = entry.getValue();
                if (!Objects.equals(getChecksum(), value))
                {
                    graderCount++;
                }
            }
            missingGraders = graderCount;
        }

        return this;
    }

    /**
     * True only when the grader has an entry equal to the current checksum; a null checksum never
     * matches, because a null entry returns false first.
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

    public boolean clearChecksums()
    {
        // Only the map is emptied; missingGraders keeps its last value until a recount.
        getGraderChecksums().clear();
        return true;
    }

    public Set<Grader> getMissingGraderInformation(PackingShed<?> packingShed)
    {
        return getMissingGraderInformation(packingShed, null);
    }

    // Only graders on intake stations are checked
    public Set<Grader> getMissingGraderInformation(PackingShed<?> packingShed, PackingSession<?> packingSession)
    {
        Set<Grader> missingGraders = new LinkedHashSet<>();
        // The detail list is replaced rather than cleared, so lists handed out earlier keep their
        // contents.
        missingGraderInformation = new ArrayList<>();
        // A deleted block or a missing shed reports no graders and resets the count to zero.
        if (packingShed == null || isDeleted())
        {
            this.missingGraders = 0;
            return missingGraders;
        }

        for (Grader allGrader : packingShed.getAllGraders())
        {
            if (allGrader.isEnabled())
            {
                // Without a session no grader can be marked as intake, so the one-argument
                // overload always returns an empty set and sets the count to zero.
                boolean isIntakeStation = false;
                if (packingSession != null)
                {
                    // The station is found through the line the session returns for the grader's
                    // station number; if either lookup gives null, the grader is treated as
                    // non-intake and skipped.
                    var sessionLine = packingSession.getLine(allGrader.getStationNumber());
                    if (sessionLine != null)
                    {
                        var station = sessionLine.getStation(allGrader.getStationNumber());
                        if (station != null)
                        {
                            isIntakeStation = station.isIntake();
                        }
                    }
                }

                // A grader is reported when its stored checksum is absent or differs from the
                // block checksum.
                if (isIntakeStation && !hasChecksum(allGrader.getGraderNumber()))
                {
                    missingGraders.add(allGrader);
                    InstructionMissingGraderDetails d = new InstructionMissingGraderDetails();
                    d.setStationNumber(allGrader.getStationNumber());
                    d.setGraderId(allGrader.getId());
                    d.setGraderNumber(allGrader.getGraderNumber());
                    if (packingSession != null)
                    {
                        var sessionLine = packingSession.getLine(allGrader.getStationNumber());
                        if (sessionLine != null)
                        {
                            d.setLineId(sessionLine.getId());
                            d.setLineName(sessionLine.getName());
                        }
                    }
                    missingGraderInformation.add(d);
                }
            }
        }
        missingGraderInformation.removeIf(Objects::isNull);
        // Details are ordered by station number; List.sort is stable, so graders sharing a station
        // keep the shed's order.
        missingGraderInformation.sort(Comparator.comparingInt(InstructionMissingGraderDetails::getStationNumber));
        this.missingGraders = missingGraders.size();
        return missingGraders;
    }

    public Integer generateChecksum()
    {
        // Rebuilds the checksum string from the current fields and stores the new sum in checksum.
        return generateChecksum(getChecksumString());
    }

    public Integer generateChecksum(String message)
    {
        int chkSum = 0;
        // Bytes are signed, so an ASCII character adds its code and each byte of a multi-byte
        // UTF-8 character adds a negative value; AB gives 65 + 66 = 131, and an empty string gives
        // 0.
        for (byte aByte : message.getBytes(StandardCharsets.UTF_8))
        {
            chkSum += aByte;
        }
        // Even the overload that takes an arbitrary message overwrites the block's checksum, which
        // changes what hasChecksum and addGraderChecksum compare against.
        checksum = chkSum;
        return chkSum;
    }

    public String getChecksumString()
    {

        // The layout starts with the block number cut or padded to eight characters, so A12
        // becomes A12 followed by five spaces. Then come high limit, low limit, tare low limit and
        // berry weight in the shared decimal format, the lockout low limit or the literal 0000.000
        // when it is zero, lockout delay as an eight-digit integer rounded half-even (2.5 gives
        // 00000002), and three formatted zeros. Tare high limit, berry sizes, planting data and
        // name do not affect the checksum.
        String completeString = StringUtils.rightPad(StringUtils.mid(StringUtils.truncate(blockNumber, 8), 0, 8), 8, ' ')
                + MessageFormats.contentDecimalsFormat.format(highLimit)
                + MessageFormats.contentDecimalsFormat.format(lowLimit)
                + MessageFormats.contentDecimalsFormat.format(tareLowLimit)
                + MessageFormats.contentDecimalsFormat.format(berryWeight)
                + (lockoutLowLimit == 0
                   ? "0000.000"
                   : MessageFormats.contentDecimalsFormat.format(lockoutLowLimit))
                + new DecimalFormat("00000000").format(lockoutDelay)
                + MessageFormats.graderNumberFormat.format(0)
                + MessageFormats.graderNumberFormat.format(0)
                + MessageFormats.graderNumberFormat.format(0);
        return completeString;
    }

    public Integer getChecksum()
    {
        return checksum;
    }

    public Block setChecksum(Integer checksum)
    {
        this.checksum = checksum;
        return this;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public Block setDeleted(boolean deleted)
    {
        this.deleted = deleted;
        return this;
    }

    public LocalDateTime getDeletedDate()
    {
        return deletedDate;
    }

    public Block setDeletedDate(LocalDateTime deletedDate)
    {
        this.deletedDate = deletedDate;
        return this;
    }

    public int getMissingGraders()
    {
        return missingGraders;
    }

    public Block setMissingGraders(int missingGraders)
    {
        this.missingGraders = missingGraders;
        return this;
    }

    public LocalDateTime getLastModified()
    {
        return lastModified;
    }

    public Block setLastModified(LocalDateTime lastModified)
    {
        this.lastModified = lastModified;
        return this;
    }
}
