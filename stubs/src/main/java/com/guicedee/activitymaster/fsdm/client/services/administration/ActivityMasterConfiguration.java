/*
 * Stand-in for the data-model framework's client API (not served by any registry here): the
 * process-wide settings, the enterprise this program works in and the framework server's address.
 * The stand-in keeps the data in the local database, so the address is only kept.
 */
package com.guicedee.activitymaster.fsdm.client.services.administration;

public class ActivityMasterConfiguration
{
	private static final ActivityMasterConfiguration INSTANCE = new ActivityMasterConfiguration();

	public static String applicationEnterpriseName;
	private static String activityMasterHost;

	public static ActivityMasterConfiguration get()
	{
		return INSTANCE;
	}

	public ActivityMasterConfiguration setApplicationEnterpriseName(String name)
	{
		applicationEnterpriseName = name;
		return this;
	}

	public static void setActivityMasterHost(String host)
	{
		activityMasterHost = host;
	}
}
