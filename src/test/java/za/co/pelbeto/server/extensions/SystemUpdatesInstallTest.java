package za.co.pelbeto.server.extensions;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.ISystemsService;
import com.guicedee.activitymaster.fsdm.implementations.FsdmInstall;
import com.guicedee.activitymaster.fsdm.implementations.Warehouse;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.server.dbfields.FarmClassifications;
import za.co.pelbeto.server.extensions.update2027.UWE2027SecurityStructureEnablementUpdate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class SystemUpdatesInstallTest
{
	private static final String UPDATES = "SELECT u.updatename, u.warehousecreatedtimestamp FROM enterprise.systemupdate u "
	                                      + "JOIN enterprise.enterprise e ON e.enterpriseid = u.enterpriseid WHERE e.enterprisename = :name";

	@Test
	void installersRunOncePerDatabaseAndTheirClassificationsAreFound()
	{
		GuiceContext.instance().inject();
		Mutiny.SessionFactory factory = IGuiceContext.get(Mutiny.SessionFactory.class);
		@SuppressWarnings("unchecked") ISystemsService<?> systems = IGuiceContext.get(ISystemsService.class);
		String enterprise = "install-test-" + UUID.randomUUID();
		// an enterprise of its own, with the grader system that the installers work in
		factory.withTransaction(s -> Warehouse.createEnterprise(s, enterprise)
		                                      .chain(e -> systems.create(s, e, "GraderSystem", "Graders")
		                                                         .chain(system -> systems.registerNewSystem(s, e, system))))
		       .await().indefinitely();
		FsdmInstall install = IGuiceContext.get(FsdmInstall.class);
		try
		{
			assertTrue(install.install(enterprise).await().indefinitely());
			Map<String, Object> first = updates(factory, enterprise);
			assertTrue(first.keySet().containsAll(List.of(UWE2026CultivarClassificationsUpdate.class.getName(), UWE2026WateringClassificationsUpdate.class.getName(),
			                                              UWE2026CultivarProductTypeUpdate.class.getName(), UWE2026WateringProductTypeUpdate.class.getName(),
			                                              GraderMasterInstall.class.getName(), UWE2023Update.class.getName(), BarcodesModuleUpdateInstall.class.getName(),
			                                              FarmStateJSONStorageUpdate.class.getName(), FarmStaffStatesJSONUpdate.class.getName(),
			                                              UWE2026BlockClassificationsUpdate.class.getName(), UWE2026EventClassificationsUpdate.class.getName())), first.toString());
			// the master system registered itself with its token
			assertNotNull(factory.withTransaction(s -> Warehouse.findEnterprise(s, enterprise)
			                                                    .chain(e -> IActivityMasterService.getISystemToken(s, "MessagingServerCraftSystem", e)))
			                     .await().indefinitely());
			// what the watering installer made is found by its description, as the blocks' native SQL finds classifications
			List<?> found = factory.withSession(s -> Warehouse.rows(s, "SELECT classificationname FROM classification.classification WHERE classificationdesc = :d",
			                                                     "d", FarmClassifications.FarmWateringSystems.classificationDescription()))
			                       .await().indefinitely();
			assertEquals("FarmWateringSystems", ((Object[]) found.getFirst())[0]);

			// a second start repeats none of them, but the forced one
			assertTrue(install.install(enterprise).await().indefinitely());
			Map<String, Object> second = updates(factory, enterprise);
			assertEquals(first.get(UWE2026WateringClassificationsUpdate.class.getName()), second.get(UWE2026WateringClassificationsUpdate.class.getName()));
			String forced = UWE2027SecurityStructureEnablementUpdate.class.getName();
			assertNotEquals(first.get(forced), second.get(forced));
		}
		finally
		{
			factory.withTransaction(s -> Warehouse.execute(s, "DELETE FROM enterprise.systemupdate WHERE enterpriseid IN (SELECT enterpriseid FROM enterprise.enterprise WHERE enterprisename = :n)", "n", enterprise)
			                                      .chain(() -> Warehouse.execute(s, "DELETE FROM enterprise.systems WHERE enterpriseid IN (SELECT enterpriseid FROM enterprise.enterprise WHERE enterprisename = :n)", "n", enterprise))
			                                      .chain(() -> Warehouse.execute(s, "DELETE FROM enterprise.enterprise WHERE enterprisename = :n", "n", enterprise)))
			       .await().indefinitely();
		}
	}

	private static Map<String, Object> updates(Mutiny.SessionFactory factory, String enterprise)
	{
		Map<String, Object> done = new HashMap<>();
		factory.withSession(s -> Warehouse.rows(s, UPDATES, "name", enterprise)).await().indefinitely()
		       .forEach(row -> done.put((String) row[0], row[1]));
		return done;
	}
}
