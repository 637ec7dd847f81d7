/*
 * Stand-in for the data-model framework's client API (not served by any registry here): reads
 * several classification values of one row in a single query.
 */
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.UUID;

public interface IQueryBuilderClassifications
{
	/**
	 * One row per entity: [0] the entity id, [1] the value of the first classification, [2 + i]
	 * the value of classifications[i] (null where the entity has none). Empty when the entity has
	 * none of them.
	 */
	Uni<List<Object[]>> getClassificationsValuePivot(Mutiny.Session session, String firstClassification, String entityId, ISystems<?, ?> system, UUID[] identityToken, String... classifications);
}
