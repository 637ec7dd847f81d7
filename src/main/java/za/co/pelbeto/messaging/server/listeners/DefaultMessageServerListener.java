package za.co.pelbeto.messaging.server.listeners;

import za.co.pelbeto.config.IUWESystem;

/**
 * The base of the grader server listeners: the system's farm, shed and session.
 */
public abstract class DefaultMessageServerListener implements IUWESystem
{
}
