/*
 * One resource item type; GraderMasterInstall creates it under Grader.name().
 */
package za.co.pelbeto.server.dbfields;

/**
 * Resource item types of the grader system. The name is the type.
 */
public enum GraderMasterResourceItemTypes
{
	Grader
}
