/*
 * Declares the releases in ascending version order, so ordinal order follows release order.
 */
package za.co.pelbeto.constants.enumerations;

/**
 * Grader firmware releases; a message definition lists the ones that understand it.
 */
public enum GraderFirmwareVersions
{
    V1_1_09,
    V1_1_11,
    V1_1_15,
    V1_1_16,
    V1_1_17,
    V1_1_18,
    V1_1_19
}
