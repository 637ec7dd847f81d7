/*
 * Keeps packing staff as parties of the remote "GraderSystem" through RestClients and mirrors them
 * in a map keyed by party id. The first read searches parties by the "StaffMember" identification,
 * parses each party's "StaffState" JSON and sets the loaded flag; every lookup after that filters
 * the map. Create and update write the JSON to the remote party first and touch the map only when
 * that call succeeds, so a failed write leaves memory as it was. removeCache and both updateCache
 * overloads change memory alone.
 */
package za.co.pelbeto.staff.server;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.rest.RelationshipUpdateEntry;
import com.guicedee.activitymaster.fsdm.client.services.rest.RestClients;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyCreateDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyDataIncludes;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartySearchByIdentificationDTO;
import com.guicedee.activitymaster.fsdm.client.services.rest.parties.PartyUpdateDTO;
import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.services.IStaffService;

/**
 * The staff register. Each staff member is a party of the GraderSystem system (its id is the staff
 * member's id), identified as a staff member by its staff number, and keeps its fields as JSON in a
 * classification. The register is read once and then served from memory; writes go to both.
 */
@Log4j2
@Singleton
public class StaffService implements IStaffService<StaffService>, IUWESystem
{
    /**
     * Identification type shared by the search in allStaff and the party create, so created
     * members are found by the next load; the staff number is its value.
     */
    static final String StaffIdentificationType = "StaffMember";
    /**
     * Classification name under which each party holds the member's JSON; parties without it are
     * skipped on load.
     */
    static final String StaffState = "StaffState";
    /**
     * Negative, so it never raises the maximum used to number new members.
     */
    public static final int UnallocatedStaffNumber = -10111;

    @Inject
    private RestClients restClients;

    /**
     * Party id to member; every read and write of the service goes through this map once it is
     * loaded.
     */
    private final Map<UUID, PackingStaff> staff = new ConcurrentHashMap<>();
    /**
     * Volatile so a load finished on one thread is seen by the others; it is never reset, so the
     * remote register is read at most once after a successful load.
     */
    private volatile boolean loaded;

    /**
     * Runs the remote search only until a load succeeds; calls made while a search is still
     * running each start their own search.
     */
    private Uni<Collection<PackingStaff>> allStaff() {
        if (loaded) {
            return Uni.createFrom().item(staff.values());
        }
        PartySearchByIdentificationDTO search = new PartySearchByIdentificationDTO().setIdentificationType(StaffIdentificationType)
                                                                                    .setIncludes(List.of(PartyDataIncludes.Classifications));
        return restClients.searchPartiesByIdentification("GraderSystem", search)
                          .map(parties -> {
                              for (PartyDTO party : parties) {
                                  // A party with no classifications, or without the StaffState
                                  // entry, yields null here and is left out of the register.
                                  String json = party.getClassifications() == null ? null : party.getClassifications().get(StaffState);
                                  if (json != null) {
                                      // putIfAbsent keeps an entry that is already in the map, so
                                      // a member put there by updateCache during the search is not
                                      // replaced by the older remote copy.
                                      staff.putIfAbsent(party.getPartyId(), readStaff(json).setId(party.getPartyId()));
                                  }
                              }
                              // Set only after every party parsed; if readStaff throws, the Uni
                              // fails, loaded stays false and the next call searches again, while
                              // members added before the failure remain in the map.
                              loaded = true;
                              log.debug("Loaded {} staff members", staff.size());
                              return staff.values();
                          });
    }

    /**
     * Any Jackson error becomes an IllegalStateException that carries the raw JSON.
     */
    private static PackingStaff readStaff(String json) {
        try {
            return IJsonRepresentation.getObjectMapper().readValue(json, PackingStaff.class);
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable staff member: " + json, e);
        }
    }

    /**
     * LinkedHashSet keeps the map's iteration order in the result.
     */
    private Uni<Set<PackingStaff>> filter(Predicate<PackingStaff> which) {
        return allStaff().map(all -> all.stream().filter(which).collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    /**
     * Null item when no member matches; with several matches, the first in map order wins.
     */
    private Uni<PackingStaff> first(Predicate<PackingStaff> which) {
        return allStaff().map(all -> all.stream().filter(which).findFirst().orElse(null));
    }

    @Override
    public Uni<Set<PackingStaff>> getStaffEnabled(Session session) {
        return filter(member -> Boolean.TRUE.equals(member.getEnabled()));
    }

    @Override
    public Uni<Set<PackingStaff>> getStaffTagEnabled(Session session) {
        return filter(member -> Boolean.TRUE.equals(member.getEnabled()) && !Strings.isNullOrEmpty(member.getRfTagString()));
    }

    /**
     * By staff number; a null item when there is none (or no number is given).
     */
    @Override
    public Uni<PackingStaff> getStaff(Session session, Integer staffNumber) {
        // Example: 42 matches the member whose staff id is 42; no match or a null number gives a
        // null item.
        return staffNumber == null ? Uni.createFrom().nullItem() : first(member -> staffNumber.equals(member.getStaffId()));
    }

    @Override
    public Uni<PackingStaff> getStaffByHex(Session session, String rfID) {
        return first(member -> member.getRFIDHex().equalsIgnoreCase(rfID));
    }

    @Override
    public Uni<PackingStaff> getStaff(Session session, String username) {
        return first(member -> member.getUserName().equalsIgnoreCase(username));
    }

    @Override
    public Uni<PackingStaff> getStaff(Session session, UUID id) {
        // The register is loaded first, so a lookup by id before any other call still finds a
        // member that exists remotely.
        return id == null ? Uni.createFrom().nullItem() : allStaff().map(all -> staff.get(id));
    }

    /**
     * The whole register, enabled or not; it serves every farm.
     */
    @Override
    public Uni<Set<PackingStaff>> getAllStaff(Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken) {
        // The farm, system and token are not used; the result is every member in memory.
        return filter(member -> true);
    }

    /**
     * The "Unallocated" placeholder (staff number -10111) that CreateUnallocatedStaff makes; null
     * until it is made.
     */
    @Override
    public Uni<PackingStaff> getNoStaffMember(Session session) {
        // Goes through the staff-number lookup with -10111.
        return getStaff(session, UnallocatedStaffNumber);
    }

    /**
     * Registers the staff member as a new party. A member without a staff number gets the next free
     * one; one whose number is taken replaces the member holding it.
     */
    @Override
    public Uni<PackingStaff> createStaffMember(Session session, String farmName, Farm farm, String username, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken) {
        // The register is loaded first so the staff-number checks below see every member.
        return allStaff().chain(all -> {
            // Here the parameter staff shadows the field; "this.staff" below is the map.
            PackingStaff holder = staff.getStaffId() == null ? null : all.stream().filter(member -> staff.getStaffId().equals(member.getStaffId())).findFirst().orElse(null);
            if (holder != null) {
                // Taking the holder's party id turns the create into an update of that party, so
                // two parties never share a staff number through this method.
                staff.setId(holder.getId());
                return updateStaffMember(session, farmName, farm, username, staff, system, identityToken);
            }
            if (staff.getStaffId() == null) {
                // Next number is one above the highest existing one, counting from 0: numbers 3
                // and 7 give 8, an empty register gives 1, and -10111 never counts.
                staff.setStaffId(all.stream().map(PackingStaff::getStaffId).filter(Objects::nonNull).reduce(0, Math::max) + 1);
            }
            // A caller-supplied id is kept and becomes the party key.
            if (staff.getId() == null) {
                staff.setId(UUID.randomUUID());
            }
            PartyCreateDTO create = new PartyCreateDTO().setKey(staff.getId())
                                                        .setIdentificationType(StaffIdentificationType)
                                                        .setIdentificationValue(String.valueOf(staff.getStaffId()))
                                                        .setClassifications(Map.of(StaffState, toJson(staff)));
            // The map entry is keyed by the party id the server returns, which is also written
            // back onto the member.
            return restClients.createParty("GraderSystem", create)
                              .map(party -> {
                                  this.staff.put(party.getPartyId(), staff.setId(party.getPartyId()));
                                  log.info("Created staff member {}", staff);
                                  return staff;
                              });
        });
    }

    private String toJson(PackingStaff staff) {
        staff.getUserName();
        staff.getRfTagString();
        // Every create or update stamps the member with the current time before the JSON is made,
        // so the stored JSON always carries the write time.
        staff.setLastModifiedDate(LocalDateTime.now());
        return writeValueAsString(staff);
    }

    @Override
    public String generateUsername(PackingStaff staff) {
        return staff.getUserName();
    }

    @Override
    public Uni<PackingStaff> updateStaffMember(Session session, String farmName, Farm farm, String username, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken) {
        // staff.getId() must be the member's party id; the JSON replaces the StaffState
        // classification of that party.
        PartyUpdateDTO update = new PartyUpdateDTO().setPartyId(staff.getId())
                                                    .setClassifications(new RelationshipUpdateEntry().setAddOrUpdate(Map.of(StaffState, toJson(staff))));
        // The map is updated only after the remote update completes; a failed update fails the Uni
        // and skips the map.
        return restClients.updateParty("GraderSystem", update)
                          .chain(() -> updateCache(session, staff));
    }

    @Override
    public Uni<PackingStaff> findStaffMember(Session session, String farmName, Farm farm, String username, ISystems<?, ?> system, UUID... identityToken) {
        return getStaff(session, username);
    }

    @Override
    public Uni<Void> removeCache(Session session, Farm farm, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken) {
        // Removes the member from memory only; the party stays remote, and since the register is
        // not reloaded once loaded, the member stays out of every lookup.
        this.staff.remove(staff.getId());
        return Uni.createFrom().voidItem();
    }

    @Override
    public Uni<PackingStaff> updateCache(Session session, String farmName, Farm farm, String username, PackingStaff packingStaff, ISystems<?, ?> system, UUID... identityToken) {
        return updateCache(session, packingStaff);
    }

    @Override
    public Uni<PackingStaff> updateCache(Session session, PackingStaff packingStaff) {
        // Keyed by the member's id; a member whose id is null is put under a null key, which
        // ConcurrentHashMap rejects with an exception.
        staff.put(packingStaff.getId(), packingStaff);
        return Uni.createFrom().item(packingStaff);
    }

    /**
     * The whole register as JSON.
     */
    @Override
    public Uni<byte[]> exportStaff(Session session) {
        // Loads the register first if needed, then serialises the collection of every member.
        return allStaff().map(this::writeValueAsBytes);
    }
}
