/*
 * Manages a farm's list of watering system names. The list is stored as one JSON string in the
 * farm involved party's FarmWateringSystems classification. Add, remove and rename each read the
 * current list, transform it in memory, and write the whole list back, so writes made between the
 * read and the write can be overwritten. Every list returned or written is normalized: trimmed,
 * blank entries dropped, duplicates merged without regard to case, and sorted case-insensitively.
 */
package za.co.pelbeto.server;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.implementations.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.FarmClassifications;
import za.co.pelbeto.server.services.IWateringService;

@Singleton
@Log4j2
public class WateringService implements IWateringService<WateringService>, IUWESystem {


  @Inject
  private IInvolvedPartyService<?> involvedPartyService;



  @Override
  public Uni<List<String>> list(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken) {
    // A missing classification, or one with a null value, reads as an empty list.
    return resolveFarmIP(session, farm)
      .chain(ip -> ip.findClassification(session, FarmClassifications.FarmWateringSystems, system, identityToken))
      .map(val -> parseList(val != null ? val.getValue() : null));
  }

  @Override
  public Uni<List<String>> add(Mutiny.Session session, String farmName, Farm<?> farm, String name, ISystems<?, ?> system, UUID... identityToken) {
    String trimmed = safe(name);
    // A blank name returns an empty list without reading or writing, so the caller does not see
    // the current list.
    if (trimmed.isBlank()) return Uni.createFrom().item(Collections.emptyList());
    return list(session, farm, system, identityToken)
      .map(list -> doAdd(list, trimmed))
      .chain(list -> writeList(session, farm, list, system, identityToken));
  }

  @Override
  public Uni<List<String>> remove(Mutiny.Session session, String farmName, Farm<?> farm, String name, ISystems<?, ?> system, UUID... identityToken) {
    // A null or blank name matches nothing, but the normalized list is still written back.
    return list(session, farm, system, identityToken)
      .map(list -> doRemove(list, safe(name)))
      .chain(list -> writeList(session, farm, list, system, identityToken));
  }

  @Override
  public Uni<List<String>> rename(Mutiny.Session session, String farmName, Farm<?> farm, String oldName, String newName, ISystems<?, ?> system, UUID... identityToken) {
    return list(session, farm, system, identityToken)
      .map(list -> doRename(list, safe(oldName), safe(newName)))
      .chain(list -> writeList(session, farm, list, system, identityToken));
  }

  private Uni<List<String>> writeList(Mutiny.Session session, Farm<?> farm, List<String> list, ISystems<?, ?> system, UUID... identityToken) {
    // The farm's party is looked up again for the write rather than reusing the one from the read.
    return resolveFarmIP(session, farm)
      .chain(ip -> ip.addOrUpdateClassification(session, FarmClassifications.FarmWateringSystems, toJson(list), system, identityToken))
      .replaceWith(list);
  }

  private Uni<IInvolvedParty<?, ?>> resolveFarmIP(Mutiny.Session session, Farm<?> farm) {
    return involvedPartyService.find(session, farm.getId());
  }

  private static String toJson(List<String> list) {
    // If serialization fails, a comma-joined string is stored instead; parseList falls back to
    // splitting on commas, so both forms read back.
    try { return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsString(list != null ? list : List.of()); }
    catch (Exception e) { return String.join(",", list != null ? list : List.of()); }
  }

  @SuppressWarnings("unchecked")
  private static List<String> parseList(String value) {
    if (value == null || value.isBlank()) return new ArrayList<>();
    // Non-string JSON elements are kept via String.valueOf. When the value is not a JSON array, it
    // is split on commas, so the comma form written by toJson also parses.
    try { List<?> raw = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).readValue(value, List.class); List<String> out = new ArrayList<>(); if (raw != null) for (Object o : raw) if (o != null) out.add(String.valueOf(o)); return normalize(out); }
    catch (Exception ignore) { String[] parts = value.split(","); List<String> out = new ArrayList<>(); for (String p : parts) if (p != null && !p.isBlank()) out.add(p.trim()); return normalize(out); }
  }

  private static List<String> doAdd(List<String> list, String name) {
    List<String> out = new ArrayList<>(list == null ? List.of() : list);
    if (name != null && !name.isBlank()) {
      // The existence check ignores case, so adding "drip" when "Drip" exists changes nothing.
      boolean exists = out.stream().anyMatch(x -> x.equalsIgnoreCase(name));
      if (!exists) out.add(name.trim());
    }
    return normalize(out);
  }

  private static List<String> doRemove(List<String> list, String name) {
    if (list == null) return new ArrayList<>();
    List<String> out = new ArrayList<>(list);
    out.removeIf(x -> x != null && x.equalsIgnoreCase(name));
    return normalize(out);
  }

  private static List<String> doRename(List<String> list, String oldName, String newName) {
    if (list == null) return new ArrayList<>();
    List<String> out = new ArrayList<>();
    for (String s : list) {
      if (s != null && s.equalsIgnoreCase(oldName)) {
        // A blank new name drops the matched entry, so rename then acts as remove. Renaming to an
        // existing name merges the two entries in normalize.
        if (newName != null && !newName.isBlank()) out.add(newName.trim());
      } else if (s != null) out.add(s);
    }
    return normalize(out);
  }

  private static List<String> normalize(List<String> list) {
    if (list == null) return new ArrayList<>();
    // The set keeps the first spelling it sees for each case-insensitive value. For example,
    // ["pump B", " Drip", "drip"] becomes ["Drip", "pump B"].
    TreeSet<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    for (String s : list) if (s != null && !s.isBlank()) set.add(s.trim());
    return new ArrayList<>(set);
  }

  private static String safe(String v) { return v == null ? "" : v.trim(); }
}
