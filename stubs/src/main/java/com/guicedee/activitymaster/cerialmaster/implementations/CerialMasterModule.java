/*
 * Stand-in for the serial framework (not served by any registry here): binds its service.
 */
package com.guicedee.activitymaster.cerialmaster.implementations;

import com.google.inject.AbstractModule;
import com.guicedee.activitymaster.cerialmaster.client.services.ICerialMasterService;
import com.guicedee.client.services.lifecycle.IGuiceModule;

public class CerialMasterModule extends AbstractModule implements IGuiceModule<CerialMasterModule>
{
	@Override
	protected void configure()
	{
		bind(ICerialMasterService.class).to(CerialMasterService.class);
	}
}
