/*
 * Stand-in for the data-model framework's client API (not served by any registry here): the base
 * of a master system, which finds its own system in an enterprise.
 */
package com.guicedee.activitymaster.fsdm.client.services.administration;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.IMasterSystem;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

public abstract class MasterDefaultSystem<J extends MasterDefaultSystem<J>> implements IMasterSystem<J>
{
	public Uni<ISystems<?, ?>> getSystem(Mutiny.Session session, IEnterprise<?, ?> enterprise)
	{
		return IActivityMasterService.getISystem(session, getSystemName(), enterprise);
	}
}
