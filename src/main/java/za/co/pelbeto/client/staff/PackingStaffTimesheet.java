/*
 * Records one staff member's time at a station in a packing session, and reuses the station's
 * per-pack-instruction scale and barcode totals to hold what they packed. All setters chain. setId
 * and setStationNumber are overridden only so that a chain keeps this type rather than the
 * station's. Display state is transient and JSON-ignored, so it is neither stored nor sent.
 * Identity rests on the id alone, so a sheet read twice collapses to one in sets and maps.
 */
package za.co.pelbeto.client.staff;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.OffsetDateTime;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.constants.MessageFormats;

/**
 * The time one staff member worked at a station in a packing session, with the totals packed in
 * that time, kept the way a station keeps its own. Staff number -10111 is the unallocated staff
 * member.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PackingStaffTimesheet extends Station<PackingStaffTimesheet>
{
    private static final long serialVersionUID = 1L;

    private UUID packingSessionId;
    private Integer staffMemberNumber;
    private String packingStaffName;
    private OffsetDateTime startDateTime;
    private OffsetDateTime endDateTime;
    private double staffMultiplier;
    /**
     * How the calendar shows the sheet; not stored.
     */
    @JsonIgnore
    private transient boolean renderValues;
    @JsonIgnore
    private transient boolean renderForBarcode;
    @JsonIgnore
    private transient Set<String> appliedClasses = new LinkedHashSet<>();

    /**
     * The override narrows the return type for chaining. The id also drives equals and hashCode,
     * so changing it while the sheet sits in a hash set strands it there.
     */
    @Override
    public PackingStaffTimesheet setId(UUID id)
    {
        super.setId(id);
        return this;
    }

    @Override
    public PackingStaffTimesheet setStationNumber(Integer stationNumber)
    {
        super.setStationNumber(stationNumber);
        return this;
    }

    /**
     * A transient field is null after Java deserialization, because field initializers do not run
     * then, so the set is recreated before it is cleared.
     */
    public PackingStaffTimesheet clearAppliedClasses()
    {
        if (appliedClasses == null)
        {
            appliedClasses = new LinkedHashSet<>();
        }
        appliedClasses.clear();
        return this;
    }

    /**
     * Created on first use, as the two-argument form on a station does, but without a session's bonus
     * structure.
     */
    public ScaleTotalsType getIntakeScaleResult(PackInstruction packInstruction)
    {
        // The map is keyed by the instruction's id, so a different instance with the same id gets
        // the existing totals. A null instruction throws when its id is read.
        return getIntakeScaleResults().computeIfAbsent(packInstruction.getId(), id -> new ScaleTotalsType().setPackInstruction(packInstruction));
    }

    public BarcodeTotalsType getIntakeBarcodeResult(PackInstruction packInstruction)
    {
        return getIntakeBarcodeResults().computeIfAbsent(packInstruction.getId(), id -> new BarcodeTotalsType().setPackInstruction(packInstruction));
    }

    /**
     * The value the sheet's arrangement is typed with: the session, the staff member and the station,
     * such as "Morning / Smith, John / Station 003".
     */
    public String toArrangementTypeValue(PackingSession<?> packingSession)
    {
        return packingSession.getName() + " / " + packingStaffName + " / Station "
               + MessageFormats.stationNumberFormat.format(getStationNumber());
    }

    /**
     * A sheet is the same sheet wherever it was read from when its id matches.
     */
    @Override
    public boolean equals(Object o)
    {
        // Two sheets whose ids are both null are equal, and hashCode gives 0 for both, which keeps
        // the pair consistent.
        return o instanceof PackingStaffTimesheet that && Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(getId());
    }
}
