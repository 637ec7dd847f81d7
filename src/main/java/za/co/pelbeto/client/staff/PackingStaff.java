/*
 * Holds one packing-shed worker's profile and RFID tag. Jackson reads and writes it through its
 * fields rather than its accessors, and writes repeated references to the same object as just its
 * id. The integer rfid drives the hex tag string, which feeds both the six-character tag and the
 * missing-grader check. Grader checksums map a grader number to a value, and a grader counts as
 * present only when that value is exactly 100. getMissingGraderInformation walks a shed's enabled
 * graders against that map and rewrites the missing-grader list and count as a side effect.
 * Equality and hashing use only staffId, while ordering uses the full display name.
 */
package za.co.pelbeto.client.staff;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Strings;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.client.IGuiceContext;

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

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class,
        property = "id")
public class PackingStaff
        extends FarmClient<PackingStaff>
        implements Comparable<PackingStaff> {

    private static final long serialVersionUID = 1L;

    private UUID id;

    /**
     * Input may use either staffID or staffId, but output is always written as staffId.
     */
    @JsonAlias({"staffID"})
    @JsonProperty("staffId")
    private Integer staffId;
    private String lastName = "";
    private String userName;
    private String title;
    private String firstName;
    private String gender;

    /**
     * When non-null, this overrides rfTagString on every call to getRfTagString.
     */
    private Integer rfid;

    private Integer startingStationNumber;
    private Integer currentStationNumber;
    private Integer previousStationNumber;
    private String rfTagString;

    private String idNumber;
    private String contactNumber;
    private String emergencyContactNumber;

    private Boolean enabled = true;

    private LocalDateTime lastModifiedDate;
    private String currentPackshedName;

    /**
     * Keyed by grader number; it can become null through the setter or deserialization, so read it
     * through getGraderChecksums.
     */
    private Map<Integer, Integer> graderChecksums = new HashMap<>();

    /**
     * Refreshed only by getMissingGraderInformation(PackingShed) or by the setter, so it can be
     * stale or null until that method runs.
     */
    private Integer missingGraders;
    @Getter
    @Setter
    @Accessors(chain = true)
    private List<StaffMissingGraderDetails> missingGraderInformation = new ArrayList<>();

    public Integer getStaffId() {
        return staffId;
    }

    public PackingStaff setStaffId(Integer staffId) {
        this.staffId = staffId;
        return this;
    }

    /**
     * Overwrites the stored tag with the uppercase hex of rfid whenever rfid is set, e.g. 11259375
     * gives "ABCDEF". A negative rfid yields eight two's-complement digits, e.g. -1 gives
     * "FFFFFFFF".
     */
    public String getRfTagString() {
        if(rfid != null)
            rfTagString = Integer.toHexString(rfid).toUpperCase();
        return rfTagString;
    }

    public PackingStaff setRfTagString(String rfTagString) {
        this.rfTagString = rfTagString;
        return this;
    }

    /**
     * Keeps the last six characters of the tag, e.g. "1ABCDEF" gives "ABCDEF". Tags shorter than
     * six characters give "000000" rather than being padded, and so does a null tag, because
     * String.valueOf turns it into the four-character "null".
     */
    public String getRFIDHex() {
        StringBuilder sb = new StringBuilder();
        char[] ch = String.valueOf(getRfTagString()).toCharArray();
        if (ch.length >= 6) {
            for (int i = ch.length - 6; i < ch.length; i++) {
                sb.append(ch[i]);
            }
            String result = sb.toString();
            return result.toUpperCase();
        }
        return "000000";
    }

    @JsonProperty("fullName")
    public String getFullName() {
        // trim only strips outer spaces, so a null title drops the leading space, while a null
        // staffId prints as "(null)".
        return (Strings.nullToEmpty(title) + " " + Strings.nullToEmpty(getLastName()) + ", " + Strings.nullToEmpty(getFirstName())).trim() + " (" + getStaffId() + ")";
    }

    @JsonProperty("shortName")
    public String getShortName() {
        // With both names null, this still returns ",".
        return (Strings.nullToEmpty(getLastName()) + ", " + Strings.nullToEmpty(getFirstName())).trim();
    }

    public Uni<IInvolvedParty<?, ?>> getDb(Mutiny.Session session) {
        // Resolves the involved-party service from the Guice context and looks this staff member
        // up by UUID id in the caller's reactive session.
        return IGuiceContext.get(IInvolvedPartyService.class).find(session, id);
    }

    public Map<Integer, Integer> getGraderChecksums() {
        // Recreated lazily, so callers never receive null.
        if (graderChecksums == null) {
            graderChecksums = new HashMap<>();
        }
        return graderChecksums;
    }

    /**
     * Stores the given map itself, and null is accepted; the next read replaces null with an empty
     * map.
     */
    public PackingStaff setGraderChecksums(Map<Integer, Integer> graderChecksums) {
        this.graderChecksums = graderChecksums;
        return this;
    }

    public PackingStaff addGraderChecksum(Integer grader, Integer checksum) {
        // Replaces any checksum already stored for the same grader.
        getGraderChecksums().put(grader, checksum);
        return this;
    }

    public boolean hasChecksum(Integer grader) {
        if (!getGraderChecksums().containsKey(grader)) {
            return false;
        }
        // Only an exact 100 counts, so a stored 99 or null returns false, just as a missing key
        // does.
        return Integer.valueOf(100).equals(getGraderChecksums().get(grader));
    }

    /**
     * Returns the missing graders in the shed's iteration order, and also replaces
     * missingGraderInformation and sets missingGraders. A null shed or an empty tag gives an empty
     * result and a count of 0. When rfid is null or 0 but a tag string was set directly, no grader
     * is checked and the count is also 0. Disabled graders are never reported.
     */
    public Set<Grader> getMissingGraderInformation(PackingShed<?> packingShed) {
        Set<Grader> missing = new LinkedHashSet<>();
        missingGraderInformation = new ArrayList<>();
        // Calling getRfTagString here also refreshes rfTagString from rfid before the emptiness
        // test.
        if (packingShed == null || Strings.isNullOrEmpty(getRfTagString())) {
            missingGraders = 0;
        } else {
            for (Grader grader : packingShed.getAllGraders()) {
                if (grader.isEnabled()) {
                    if (rfid != null && rfid != 0) {
                        if (!hasChecksum(grader.getGraderNumber())) {
                            missing.add(grader);
                            StaffMissingGraderDetails d = new StaffMissingGraderDetails();
                            d.setStationNumber(grader.getStationNumber());
                            d.setGraderId(grader.getId());
                            d.setGraderNumber(grader.getGraderNumber());
                            missingGraderInformation.add(d);
                        }
                    }
                }
            }
            missingGraderInformation.removeIf(Objects::isNull);
            // The detail list is sorted by station number, while the returned set keeps the shed's
            // order.
            missingGraderInformation.sort(Comparator.comparingInt(StaffMissingGraderDetails::getStationNumber));
            missingGraders = missingGraderInformation.size();
        }
        return missing;
    }

    @Override
    public int compareTo(PackingStaff o) {
        // The title comes first in the name, so it affects ordering. Because the name ends with
        // the staff id, two instances compare as 0 only when their title, names and id all render
        // identically.
        return getFullName().compareTo(o.getFullName());
    }

    @Override
    public String toString() {
        return getStaffId() + " - " + getFullName();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public PackingStaff setId(UUID id) {
        this.id = id;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public PackingStaff setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getUserName() {
        if (userName == null) {
            userName = Strings.nullToEmpty(firstName)
                    .replace(' ', '.') + Strings.nullToEmpty(lastName)
                    .replace(' ', '.') + "@packhouse.example";
        }
        return userName;
    }

    public PackingStaff setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A non-null title always overwrites gender, matching case-sensitively ("mr" gives "Not
     * Specified"), while a null title leaves gender unchanged. Jackson fills fields directly, so
     * this derivation does not run when reading JSON.
     */
    public PackingStaff setTitle(String title) {
        this.title = title;
        if (title != null) {
            switch (title) {
                case "Mr" -> setGender("Male");
                case "Mrs", "Miss" -> setGender("Female");
                default -> setGender("Not Specified");
            }
        }
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public PackingStaff setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getGender() {
        return gender;
    }

    public PackingStaff setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public Integer getRfid() {
        return rfid;
    }

    public PackingStaff setRfid(Integer rfid) {
        this.rfid = rfid;
        return this;
    }

    public Integer getStartingStationNumber() {
        return startingStationNumber;
    }

    public PackingStaff setStartingStationNumber(Integer startingStationNumber) {
        this.startingStationNumber = startingStationNumber;
        return this;
    }

    public Integer getCurrentStationNumber() {
        return currentStationNumber;
    }

    public PackingStaff setCurrentStationNumber(Integer currentStationNumber) {
        this.currentStationNumber = currentStationNumber;
        return this;
    }


    public Integer getPreviousStationNumber() {
        return previousStationNumber;
    }

    public PackingStaff setPreviousStationNumber(Integer previousStationNumber) {
        this.previousStationNumber = previousStationNumber;
        return this;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public PackingStaff setIdNumber(String idNumber) {
        this.idNumber = idNumber;
        return this;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public PackingStaff setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
        return this;
    }

    public String getEmergencyContactNumber() {
        return emergencyContactNumber;
    }

    public PackingStaff setEmergencyContactNumber(String emergencyContactNumber) {
        this.emergencyContactNumber = emergencyContactNumber;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public PackingStaff setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public LocalDateTime getLastModifiedDate() {
        return lastModifiedDate;
    }

    public PackingStaff setLastModifiedDate(LocalDateTime lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
        return this;
    }

    public String getCurrentPackshedName() {
        return currentPackshedName;
    }

    public PackingStaff setCurrentPackshedName(String currentPackshedName) {
        this.currentPackshedName = currentPackshedName;
        return this;
    }

    public Integer getMissingGraders() {
        return missingGraders;
    }

    public PackingStaff setMissingGraders(Integer missingGraders) {
        this.missingGraders = missingGraders;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is staffId alone, so two instances with null staffId are equal; hashCode uses
        // the same field to stay consistent.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PackingStaff that = (PackingStaff) o;
        return Objects.equals(staffId, that.staffId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(staffId);
    }
}
