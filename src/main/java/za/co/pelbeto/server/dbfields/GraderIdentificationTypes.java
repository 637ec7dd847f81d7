/*
 * Two party identification kinds, farm and block, named by constant.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Identification types of the parties of the grader system. The name is the type.
 */
public enum GraderIdentificationTypes
{
	Farm,
	Block
}
