/*
 * Stand-in for the data-model framework's REST client API (not served by any registry here): the changes to one kind of
 * relationship of a row, by classification name: the values to add or set.
 */
package com.guicedee.activitymaster.fsdm.client.services.rest;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RelationshipUpdateEntry
{
	private Map<String, String> addOrUpdate;
}
