/*
 * Two event kinds, a weighed unit and a received barcode, named by constant.
 */
package za.co.pelbeto.server.dbfields;

/**
 * Event types of the grader system. The name is the type.
 */
public enum GraderEventTypes
{
	UnitWeighed,
	BarcodeReceived
}
