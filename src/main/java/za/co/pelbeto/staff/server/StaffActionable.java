/*
 * Type-level marker kept at runtime, so scanning can read the StaffAction value that the annotated
 * action class handles.
 */
package za.co.pelbeto.staff.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import za.co.pelbeto.constants.enumerations.StaffAction;

/**
 * Marks a staff action class: the "StaffUpdate" listener finds it in the scan and runs it for the
 * StaffAction named here.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StaffActionable {
    StaffAction value();
}
