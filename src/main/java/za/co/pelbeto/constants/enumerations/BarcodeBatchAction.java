package za.co.pelbeto.constants.enumerations;

/**
 * The action a BarcodeIdentifiableAction carries. No action of this kind is sent in this program,
 * so no constant is declared yet.
 */
public enum BarcodeBatchAction
{
}
