/*
 * Has no fields or methods; only its class and serialVersionUID remain for Java serialization to
 * match.
 */
package za.co.pelbeto.client.session.totals;

import java.io.Serializable;

/**
 * The former per-pack-instruction results of a station, kept so that stored stations still read.
 * The live totals are the Totals entries keyed by pack instruction.
 */
@Deprecated
public class PackInstructionResults implements Serializable
{
    private static final long serialVersionUID = 1L;
}
