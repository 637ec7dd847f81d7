/*
 * Holds one material image's metadata and bytes, with a byte-sum checksum and a per-grader map of
 * the checksums each grader last reported. processImageForChecksum sets the current checksum from
 * raw bytes, addGraderChecksum records what a grader holds, and hasChecksum compares the two.
 * getMissingGraderInformation walks the packing shed's enabled graders, skipping intake stations
 * when a session is given, and rebuilds the list and count of graders still out of step. Each call
 * overwrites that count and list, so they reflect only the latest walk.
 */
package za.co.pelbeto.client.materials;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Strings;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.client.IGuiceContext;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;

/**
 * Jackson reads and writes the fields directly and ignores getters and setters, so lazy defaults
 * in getters such as getId or getFileName are not applied during serialization; repeated
 * references to the same image are written by its id after the first.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class MaterialImage<J extends MaterialImage<J>>
        extends FarmClient<J>
        implements Comparable<J>, IJsonRepresentation<J>
{

    private static final long serialVersionUID = 1L;
    private UUID id;
    private Integer imageNumber;

    private Integer fileSize;

    private String fileName;
    private boolean selected;
    private boolean deleted;
    private LocalDateTime checksumTimestamp;
    private Integer checksum = 0;
    /**
     * Stays zero until the first processImageForChecksum call records it; later calls leave it
     * alone, so it keeps the checksum of the first processed bytes unless set directly.
     */
    private Integer originalFileChecksum = 0;
    private String extension;
    private UUID materialImageBufferTextResourceID;
    /**
     * Maps grader number to the checksum that grader last reported; an entry counts as present
     * only while it equals checksum.
     */
    private Map<Integer, Integer> graderChecksums = new HashMap<>();
    /**
     * Cached size of the set returned by the last getMissingGraderInformation call.
     */
    private int missingGraders;
    @Getter
    @Setter
    @Accessors(chain = true)
    private List<MaterialMissingGraderDetails> missingGraderInformation = new ArrayList<>();
    private String fileType;
    private byte[] bytes;

    /**
     * Gets the value of graderChecksums
     *
     * @return the graderChecksums
     */
    public Map<Integer, Integer> getGraderChecksums()
    {
        // setGraderChecksums accepts null, so the map is recreated here to keep callers such as
        // addGraderChecksum from failing.
        if (graderChecksums == null)
        {
            graderChecksums = new HashMap<>();
        }
        return graderChecksums;
    }

    public MaterialImage setGraderChecksums(Map<Integer, Integer> graderChecksums)
    {
        this.graderChecksums = graderChecksums;
        return this;
    }

    public MaterialImage addGraderChecksum(Integer grader, Integer checksum)
    {
        getGraderChecksums().put(grader, checksum);
        return this;
    }

    /**
     * A grader is up to date only when it has an entry and that entry matches the current
     * checksum; with checksum 900, an entry of 900 returns true, while 850 or null returns false.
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

    public Set<Grader> getMissingGraderInformation(PackingShed<?> packshed)
    {
        return getMissingGraderInformation(packshed, null);
    }

    // Graders on intake stations are skipped
    public Set<Grader> getMissingGraderInformation(PackingShed<?> packshed, PackingSession<?> packingSession)
    {
        Set<Grader> missingGraders = new LinkedHashSet<>();
        // The detail list is replaced, not cleared, so a list obtained from an earlier call keeps
        // its old contents.
        missingGraderInformation = new ArrayList<>();
        // Image number zero and a missing shed both report nothing missing and reset the cached
        // count.
        if (imageNumber == 0)
        {
            this.missingGraders = 0;
            return missingGraders;
        }
        if (packshed == null)
        {
            this.missingGraders = 0;
            return missingGraders;
        }

        for (Grader allGrader : packshed.getAllGraders())
        {
            if (allGrader.isEnabled())
            {
                if (packingSession != null)
                {
                    // The station is looked up in the session by the grader's station number; a
                    // grader whose station the session does not know is still checked.
                    var station = packingSession.getStation(allGrader.getStationNumber());
                    if (station != null)
                    {
                        if (station.isIntake())
                        {
                            continue;
                        }
                    }
                }

                if (!hasChecksum(allGrader.getGraderNumber()))
                {
                    missingGraders.add(allGrader);
                    MaterialMissingGraderDetails d = new MaterialMissingGraderDetails();
                    d.setStationNumber(allGrader.getStationNumber());
                    d.setGraderId(allGrader.getId());
                    d.setGraderNumber(allGrader.getGraderNumber());
                    // The station name is a fallback line name, replaced below by the session
                    // line's name when the session has a line for that station.
                    d.setLineName(allGrader.getStationFullName());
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
        // Details end up ordered by station number; graders on the same station keep the shed's
        // iteration order because List.sort is stable.
        missingGraderInformation.sort(Comparator.comparingInt(MaterialMissingGraderDetails::getStationNumber));
        this.missingGraders = missingGraders.size();
        return missingGraders;
    }

    public String getFileName()
    {
        if (Strings.isNullOrEmpty(fileName))
        {
            // The derived name is stored, so for image number 7 the name becomes 7.jpg and stays
            // so even if the number changes later.
            fileName = imageNumber + ".jpg";
        }
        return fileName;
    }

    public MaterialImage setFileName(String fileName)
    {
        this.fileName = fileName;
        return this;
    }


    public Uni<IResourceItem<?, ?>> getResourceItem(Mutiny.Session session)
    {
        // Looks up the resource item by the raw id field, not getId, so no UUID is generated here.
        return IGuiceContext.get(IResourceItemService.class)
                            .findByUUID(session, id);
    }

    /**
     * Makes the checksum of the given bytes the current checksum and stamps the time; because
     * hasChecksum compares against this value, any grader entry holding the previous checksum
     * counts as missing afterwards.
     */
    public int processImageForChecksum(byte[] data)
    {
        int chksum = calculateImageChecksum(data);
        setChecksum(chksum);
        setChecksumTimestamp(LocalDateTime.now());

        // Zero doubles as the not-yet-set marker, so a first image whose bytes sum to zero leaves
        // it at zero and a later call overwrites it.
        if (originalFileChecksum == 0)
        {
            setOriginalFileChecksum(chksum);
        }
        return chksum;

    }

    /**
     * Sums the bytes of the image, each widened through a char
     *
     * @param data the image bytes
     * @return the checksum
     */
    public int calculateImageChecksum(byte[] data)
    {
        // A negative byte is sign-extended into the char, giving 65536 plus its value: bytes 10
        // and -1 sum to 10 + 65535 = 65545; an empty array gives 0, and large inputs wrap on int
        // overflow.
        int current = 0;
        for (byte s : data)
        {
            current += (char) s;
        }
        return current;
    }

    public int compareTo(MaterialImage o)
    {
        // Orders images by image number alone, so two images with the same number compare equal.
        return this.getImageNumber().compareTo(o.getImageNumber());
    }

    public String toString()
    {
        return "Material " + getImageNumber();
    }

    public UUID getId()
    {
        // The first call fixes a random UUID, so an image gets a stable identity once anything
        // asks for it.
        if (id == null)
        {
            id = UUID.randomUUID();
        }
        return id;
    }

    public MaterialImage setId(UUID id)
    {
        this.id = id;
        return this;
    }

    public Integer getImageNumber()
    {
        return imageNumber;
    }

    public MaterialImage setImageNumber(Integer imageNumber)
    {
        this.imageNumber = imageNumber;
        return this;
    }

    public Integer getFileSize()
    {
        if (fileSize == null)
        {
            return 0;
        }
        return fileSize;
    }

    public MaterialImage setFileSize(Integer fileSize)
    {
        this.fileSize = fileSize;
        return this;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public MaterialImage setSelected(boolean selected)
    {
        this.selected = selected;
        return this;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public MaterialImage setDeleted(boolean deleted)
    {
        this.deleted = deleted;
        return this;
    }

    public LocalDateTime getChecksumTimestamp()
    {
        return checksumTimestamp;
    }

    public MaterialImage setChecksumTimestamp(LocalDateTime checksumTimestamp)
    {
        this.checksumTimestamp = checksumTimestamp;
        return this;
    }

    public Integer getChecksum()
    {
        return checksum;
    }

    public MaterialImage setChecksum(Integer checksum)
    {
        this.checksum = checksum;
        return this;
    }

    public Integer getOriginalFileChecksum()
    {
        return originalFileChecksum;
    }

    public MaterialImage setOriginalFileChecksum(Integer originalFileChecksum)
    {
        this.originalFileChecksum = originalFileChecksum;
        return this;
    }

    public UUID getMaterialImageBufferTextResourceID()
    {
        return materialImageBufferTextResourceID;
    }

    public MaterialImage<J> setMaterialImageBufferTextResourceID(UUID materialImageBufferTextResourceID)
    {
        this.materialImageBufferTextResourceID = materialImageBufferTextResourceID;
        return this;
    }

    public String getExtension()
    {
        return extension;
    }

    public MaterialImage<J> setExtension(String extension)
    {
        this.extension = extension;
        return this;
    }

    public int getMissingGraders()
    {
        return missingGraders;
    }

    public MaterialImage<J> setMissingGraders(int missingGraders)
    {
        this.missingGraders = missingGraders;
        return this;
    }

    public J setFileType(String fileType)
    {
        this.fileType = fileType;
        // Unchecked cast to the self type so chained calls keep the subclass type.
        return (J) this;
    }

    public String getFileType()
    {
        return fileType;
    }

    /**
     * Writes the same field as setBytes; this variant returns nothing.
     */
    public void setData(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public MaterialImage<J> setBytes(byte[] bytes)
    {
        this.bytes = bytes;
        return this;
    }
}
