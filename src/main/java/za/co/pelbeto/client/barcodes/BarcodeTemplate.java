/*
 * Empty serialisable type; it declares nothing but its serialVersionUID, so all instances carry
 * the same content.
 */
package za.co.pelbeto.client.barcodes;

import java.io.Serializable;

/**
 * The label template a barcode batch is printed with. The labels are laid out by the packing
 * shed's barcode rules, so a template carries nothing of its own yet.
 */
public class BarcodeTemplate implements Serializable
{
    private static final long serialVersionUID = 1L;
}
