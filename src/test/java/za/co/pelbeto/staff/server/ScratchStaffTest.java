package za.co.pelbeto.staff.server;

import com.guicedee.guicedinjection.GuiceContext;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.staff.PackingStaff;
import java.util.Map;
import java.util.UUID;

class ScratchStaffTest {
    @Test
    void t() throws Exception {
        var m = GuiceContext.defaultObjectMapper();
        PackingStaff p = new PackingStaff().setStaffId(5).setFirstName("Ann").setLastName("Scratch").setRfid(0xABCDEF12);
        System.out.println("MAP " + m.convertValue(p, Map.class));
        p.setId(UUID.randomUUID()); p.getUserName(); p.getRfTagString();
        String j = m.writeValueAsString(p);
        System.out.println("JSON " + j);
        PackingStaff r = m.readValue(j, PackingStaff.class); System.out.println("DIS " + m.writeValueAsString(r.setEnabled(false)));
        System.out.println("READ " + r + " " + r.getId() + " " + r.getRfTagString() + " " + r.getEnabled());
    }
}
