/*
 * Declares lookup, creation, update and cache maintenance for packing staff, plus a username
 * generator and a byte export. Everything except generateUsername returns a Mutiny Uni.
 * generateUsername is synchronous and returns a plain String.
 */
package za.co.pelbeto.server.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;

public interface IStaffService<J extends IStaffService<J>>
{

    Uni<Set<PackingStaff>> getStaffEnabled(Session session);

    Uni<Set<PackingStaff>> getStaffTagEnabled(Session session);

    /**
     * The three getStaff overloads differ only in the key type: Integer, String or UUID. A call
     * with a bare null literal is therefore ambiguous and does not compile, so cast the null to
     * pick one.
     */
    Uni<PackingStaff> getStaff(Session session, Integer staffNumber);

    Uni<PackingStaff> getStaffByHex(Session session, String rfID);

    Uni<PackingStaff> getStaff(Session session, String username);

    Uni<PackingStaff> getStaff(Session session, UUID id);

    Uni<Set<PackingStaff>> getAllStaff(Session session, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingStaff> getNoStaffMember(Session session);

    /**
     * Farm is a raw type in these methods.
     */
    Uni<PackingStaff> createStaffMember(Session session, String farmName, Farm farm, String username, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);

    String generateUsername(PackingStaff staff);

    Uni<PackingStaff> updateStaffMember(Session session, String farmName, Farm farm, String username, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingStaff> findStaffMember(Session session, String farmName, Farm farm, String username, ISystems<?, ?> system, UUID... identityToken);

    Uni<Void> removeCache(Session session, Farm farm, PackingStaff staff, ISystems<?, ?> system, UUID... identityToken);

    /**
     * updateCache has two overloads. This one also takes the farm, username and ISystems, while
     * the other needs only the Session and the staff member.
     */
    Uni<PackingStaff> updateCache(Session session, String farmName, Farm farm, String username, PackingStaff packingStaff, ISystems<?, ?> system, UUID... identityToken);

    Uni<PackingStaff> updateCache(Session session, PackingStaff packingStaff);

    Uni<byte[]> exportStaff(Session session);

}
