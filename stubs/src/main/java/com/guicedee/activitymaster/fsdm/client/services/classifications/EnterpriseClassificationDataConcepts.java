/*
 * Stand-in for the data-model framework's client API (not served by any registry here): the kind
 * of row a classification is meant for (the relationship table its values live in).
 */
package com.guicedee.activitymaster.fsdm.client.services.classifications;

public enum EnterpriseClassificationDataConcepts
{
	InvolvedPartyXClassification,
	ArrangementXClassification,
	ArrangementXResourceItem,
	EventXClassification,
	EventXInvolvedParty,
	ProductXClassification,
	RulesTypeXClassification,
	ResourceItemXClassification,
}
