/*
 * Names the three arrangement levels a packing session is built from: session, line and grader.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Arrangement types of the grader system: a packing session, its lines and its stations (graders). The name is the type.
 */
public enum GraderArrangementTypes
{
	PackingSession,
	PackingSessionLine,
	PackingSessionGrader
}
