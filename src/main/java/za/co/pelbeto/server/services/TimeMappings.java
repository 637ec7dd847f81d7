package za.co.pelbeto.server.services;

/**
 * Mappings of times shared by the staff timesheet listeners. The listeners call no member of it.
 */
public interface TimeMappings
{
}
