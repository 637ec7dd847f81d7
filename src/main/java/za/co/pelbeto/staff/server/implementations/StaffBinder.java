/*
 * Guice module that maps the staff register and timesheet service interfaces to their
 * implementations. Each interface is bound twice: its wildcard-typed key points at the concrete
 * class, and its raw key is linked to the wildcard key. Injections of either form therefore
 * resolve through one binding.
 */
package za.co.pelbeto.staff.server.implementations;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.guicedee.client.services.lifecycle.IGuiceModule;

import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.staff.server.StaffService;
import za.co.pelbeto.staff.server.StaffTimesheetService;

/**
 * Binds the staff register and the timesheet store, under their wildcard and raw keys.
 */
public class StaffBinder extends AbstractModule implements IGuiceModule<StaffBinder>
{
    @Override
    protected void configure()
    {
        bind(new TypeLiteral<IStaffService<?>>() {}).to(StaffService.class);
        // Linking to the wildcard Key rather than to StaffService itself keeps raw and wildcard
        // lookups on one binding, so changing the target on the line above changes both.
        bind(IStaffService.class).to(Key.get(new TypeLiteral<IStaffService<?>>() {}));
        bind(new TypeLiteral<IStaffTimesheetService<?>>() {}).to(StaffTimesheetService.class);
        bind(IStaffTimesheetService.class).to(Key.get(new TypeLiteral<IStaffTimesheetService<?>>() {}));
    }
}
