/*
 * Extends PackingStaff with the IExcelRepresentation interface, adding no fields or methods of its
 * own.
 */
package za.co.pelbeto.staff.server.listeners;

import com.guicedee.modules.services.excelrepresentation.IExcelRepresentation;

import za.co.pelbeto.client.staff.PackingStaff;

public class ImportStaffExcelRow extends PackingStaff implements IExcelRepresentation {
}
