/*
 * Stand-in for the data-model framework's client API (not served by any registry here): an
 * involved party with its names, classifications and child parties.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IContainsClassifications;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.types.NameTypes;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

public interface IInvolvedParty<J extends IInvolvedParty<J, Q>, Q> extends IWarehouseTable, IContainsClassifications<J>
{
	/**
	 * Sets the party's name of that type (replacing an earlier one).
	 */
	Uni<IRelationshipValue<J, String, String>> addInvolvedPartyNameType(Mutiny.Session session, NameTypes nameType, String value, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Links the child under the classification (created when missing) with the value.
	 */
	Uni<IRelationshipValue<IInvolvedParty<?, ?>, IInvolvedParty<?, ?>, String>> addChild(Mutiny.Session session, IInvolvedParty<?, ?> child, String classification, String value, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * The children linked under the classification, only those with the value when it is not null.
	 */
	Uni<List<IRelationshipValue<IInvolvedParty<?, ?>, IInvolvedParty<?, ?>, String>>> findChildren(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken);
}
