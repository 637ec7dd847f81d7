/*
 * Declared in lifecycle order, so ordinal comparison follows a session's progress.
 */
package za.co.pelbeto.constants.enumerations;

/**
 * A packing session is planned, then started, then finalized.
 */
public enum PackingSessionStatus
{
    PackingSessionPlanned,
    PackingSessionStarted,
    PackingSessionFinalized
}
