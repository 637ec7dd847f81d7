/*
 * Stand-in for the data-model framework's client API (not served by any registry here): a
 * warehouse row that carries classification values. The classification is named by an enum
 * constant of any of the callers' enums (its name()).
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.classifications.IClassification;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IContainsClassifications<J>
{
	/**
	 * Keeps the link when the row already has the classification with that value, else adds one.
	 */
	Uni<IRelationshipValue<J, IClassification<?, ?>, String>> addOrReuseClassification(Mutiny.Session session, Enum<?> classification, String value, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Sets the value of the row's link to the classification, adding the link when there is none.
	 */
	Uni<IRelationshipValue<J, IClassification<?, ?>, String>> addOrUpdateClassification(Mutiny.Session session, Enum<?> classification, String value, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * As above, but only the link whose value is searchValue is updated (any link when null).
	 */
	Uni<IRelationshipValue<J, IClassification<?, ?>, String>> addOrUpdateClassification(Mutiny.Session session, Enum<?> classification, String searchValue, String value, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * The row's current link to the classification, a null item when there is none.
	 */
	Uni<IRelationshipValue<J, IClassification<?, ?>, String>> findClassification(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, UUID... identityToken);
}
