/*
 * Test helper that runs one piece of server work inside one reactive transaction as the fixed
 * system "GraderSystem" of the enterprise named by BootConfigServer.applicationName, blocking
 * until it finishes. The transaction looks up the enterprise, then that system, then its token,
 * and hands all three with the open session to the caller's Call. Every test call therefore gets
 * its own transaction and sees what earlier calls committed.
 */
package za.co.pelbeto.server;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.server.services.IFarmService;

import java.util.UUID;

/**
 * Runs a call of the server's services in one transaction, as the grader system of the
 * program's enterprise, after the start.
 */
final class GraderSystemCalls
{
	/**
	 * Work to run once the session, system and token are known; its Uni becomes the result of
	 * call.
	 */
	interface Call<T>
	{
		Uni<T> apply(Mutiny.Session session, ISystems<?, ?> system, UUID token);
	}

	static <T> T call(Call<T> call)
	{
		// Builds the injection context first so that the IGuiceContext.get lookups below find
		// bound services.
		GuiceContext.instance().inject();
		@SuppressWarnings("unchecked") IEnterpriseService<?> enterprises = IGuiceContext.get(IEnterpriseService.class);
		// The lookups are chained, so the Call runs only after the token resolves.
		// await().indefinitely() blocks the test thread with no timeout and rethrows any failure
		// from the chain.
		return IGuiceContext.get(Mutiny.SessionFactory.class)
		                    .withTransaction(session -> enterprises.getEnterprise(session, BootConfigServer.applicationName)
		                                                           .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
		                                                                                                      .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
		                                                                                                                                             .chain(token -> call.apply(session, system, token)))))
		                    .await().indefinitely();
	}

	/**
	 * A new farm of its own, made through the farm service.
	 */
	static Farm<?> newFarm()
	{
		// A random name keeps each test's farm apart from those of other tests and earlier runs.
		String name = "farm-" + UUID.randomUUID();
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		return call((s, system, token) -> farms.createFarm(s, name, system, token));
	}

	private GraderSystemCalls()
	{
	}
}
