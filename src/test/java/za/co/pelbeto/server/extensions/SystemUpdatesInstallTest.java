/*
 * Integration test of the install run for a new enterprise with a random name. The test first
 * creates the enterprise and registers its "GraderSystem" system in one transaction. It then runs
 * FsdmInstall for that enterprise and checks with native SQL that each listed installer's class
 * name was recorded as a system update. It also checks that the master system got a token and that
 * the watering classification can be found by its description. The finally block deletes the
 * enterprise's system update rows, its systems and the enterprise itself, in that order.
 */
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
import za.co.pelbeto.staff.server.implementations.updates.StaffTimeSheetsUpdater;
import za.co.pelbeto.staff.server.implementations.updates.UWE2024FarmStaffResourceItemUpdate;
import za.co.pelbeto.staff.server.implementations.updates.UWE2024SessionStaffTimeSheetsResourceItemUpdate;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class SystemUpdatesInstallTest
{
	/**
	 * The update names recorded for one enterprise, found by joining to the enterprise table on
	 * the name bound to :name.
	 */
	private static final String UPDATES = "SELECT u.updatename FROM enterprise.systemupdate u "
	                                      + "JOIN enterprise.enterprise e ON e.enterpriseid = u.enterpriseid WHERE e.enterprisename = :name";

	@Test
	void installersRunAndTheirClassificationsAreFound()
	{
		// Builds the injection context before any service is looked up.
		GuiceContext.instance().inject();
		Mutiny.SessionFactory factory = IGuiceContext.get(Mutiny.SessionFactory.class);
		@SuppressWarnings("unchecked") ISystemsService<?> systems = IGuiceContext.get(ISystemsService.class);
		// A random name gives the run an enterprise no earlier run has installed into.
		String enterprise = "install-test-" + UUID.randomUUID();
		// an enterprise of its own, with the grader system that the installers work in
		factory.withTransaction(s -> Warehouse.createEnterprise(s, enterprise)
		                                      .chain(e -> systems.create(s, e, "GraderSystem", "Graders")
		                                                         .chain(system -> systems.registerNewSystem(s, e, system))))
		       .await().indefinitely();
		FsdmInstall install = IGuiceContext.get(FsdmInstall.class);
		try
		{
			// install returns true when the run completes.
			assertTrue(install.install(enterprise).await().indefinitely());
			// Each row is an Object array; its first column is the update name. The list is passed
			// as the failure message so a missing installer can be seen.
			List<Object> done = factory.withSession(s -> Warehouse.rows(s, UPDATES, "name", enterprise)).await().indefinitely().stream().map(row -> row[0]).toList();
			assertTrue(done.containsAll(List.of(UWE2026CultivarClassificationsUpdate.class.getName(), UWE2026WateringClassificationsUpdate.class.getName(),
			                                              UWE2026CultivarProductTypeUpdate.class.getName(), UWE2026WateringProductTypeUpdate.class.getName(),
			                                              GraderMasterInstall.class.getName(), UWE2023Update.class.getName(), BarcodesModuleUpdateInstall.class.getName(),
			                                              FarmStateJSONStorageUpdate.class.getName(), FarmStaffStatesJSONUpdate.class.getName(),
			                                              UWE2026BlockClassificationsUpdate.class.getName(), UWE2026EventClassificationsUpdate.class.getName(),
			                                              StaffTimeSheetsUpdater.class.getName(), UWE2024FarmStaffResourceItemUpdate.class.getName(),
			                                              UWE2024SessionStaffTimeSheetsResourceItemUpdate.class.getName())), done.toString());
			// the master system registered itself with its token
			assertNotNull(factory.withTransaction(s -> Warehouse.findEnterprise(s, enterprise)
			                                                    .chain(e -> IActivityMasterService.getISystemToken(s, "MessagingServerCraftSystem", e)))
			                     .await().indefinitely());
			// what the watering installer made is found by its description, as the blocks' native SQL finds classifications
			List<?> found = factory.withSession(s -> Warehouse.rows(s, "SELECT classificationname FROM classification.classification WHERE classificationdesc = :d",
			                                                     "d", FarmClassifications.FarmWateringSystems.classificationDescription()))
			                       .await().indefinitely();
			assertEquals("FarmWateringSystems", ((Object[]) found.getFirst())[0]);
		}
		finally
		{
			// Rows that refer to the enterprise by enterpriseid are deleted before the enterprise
			// row, and all three deletes run in one transaction.
			factory.withTransaction(s -> Warehouse.execute(s, "DELETE FROM enterprise.systemupdate WHERE enterpriseid IN (SELECT enterpriseid FROM enterprise.enterprise WHERE enterprisename = :n)", "n", enterprise)
			                                      .chain(() -> Warehouse.execute(s, "DELETE FROM enterprise.systems WHERE enterpriseid IN (SELECT enterpriseid FROM enterprise.enterprise WHERE enterprisename = :n)", "n", enterprise))
			                                      .chain(() -> Warehouse.execute(s, "DELETE FROM enterprise.enterprise WHERE enterprisename = :n", "n", enterprise)))
			       .await().indefinitely();
		}
	}
}
