/*
 * Lists the classification keys kept for a planting block and for a pack instruction group. Each
 * constant pairs a free-text description with the EnterpriseClassificationDataConcepts kind it
 * belongs to. Callers read the stored key through classificationValue(), which is the constant's
 * own identifier. They read the display text through classificationDescription() and the kind
 * through concept(). No method changes the fields after construction, so the accessors can be
 * called in any order.
 */
package za.co.pelbeto.server.dbfields;

import com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts;

import static com.guicedee.activitymaster.fsdm.client.services.classifications.EnterpriseClassificationDataConcepts.*;

public enum BlockClassifications
{
    //------ String Data section ---------
    BlockClassifications(
            "Block Planting Classifications ", InvolvedPartyXClassification
    ),
    BlockNumber(
            "Block Number ", InvolvedPartyXClassification
    ),
    BlockYear(
            "Block Year ", InvolvedPartyXClassification
    ),
    BlockPlantYear(
            "Block Plant Year ", InvolvedPartyXClassification
    ),
    BlockVariety(
            "Block Variety ", InvolvedPartyXClassification
    ),

    BlockRootStock(
            "Block Root Stock ", InvolvedPartyXClassification
    ),

    BlockBetweenRow(
            "Block Between Row ", InvolvedPartyXClassification
    ),
    BlockInRow(
            "Block In Row ", InvolvedPartyXClassification
    ),

    /**
     * Its key is BlockTotalStock although its description reads Block Total, because
     * classificationValue() uses the identifier and never the text.
     */
    BlockTotalStock(
            "Block Total ", InvolvedPartyXClassification
    ),

    BlockArea(
            "Block Area ", InvolvedPartyXClassification
    ),

    BlockWateringSystem(
            "Block Watering System ", InvolvedPartyXClassification
    ),
    BlockShade(
            "Block Shade ", InvolvedPartyXClassification
    ),

    BlockBerryWeight(
            "The desired block berry weight ", InvolvedPartyXClassification
    ),

    /**
     * The low and high limit entries that follow are separate, independent keys; nothing in this
     * enum checks that a stored low value sits below its high partner.
     */
    BlockLowLimit(
            "The block low limit in the range", InvolvedPartyXClassification
    ),
    BlockHighLimit(
            "The block high limit in the range", InvolvedPartyXClassification
    ),
    BlockTareLowLimit(
            "The block low limit for tare weight in the range", InvolvedPartyXClassification
    ),
    BlockTareHighLimit(
            "The block high limit for tare weight in the range", InvolvedPartyXClassification
    ),
    BlockLockoutLowLimit(
            "The block low limit for lockouts in the range", InvolvedPartyXClassification
    ),
    BlockLockoutDelay(
            "The block delay for lockouts in the range", InvolvedPartyXClassification
    ),
    BlockBerrySizeLow(
            "The block low limit for berry size in the range", InvolvedPartyXClassification
    ),
    BlockBerrySizeHigh(
            "The block high limit for berry size in the range", InvolvedPartyXClassification
    ),

    BlockFileNumber(
            "The block file number for a given block on a grader", InvolvedPartyXClassification
    ),

    /**
     * From here the kind is RulesTypeXClassification, so these three keys attach to a different
     * kind from the block entries above.
     */
    PackInstructionGroupClassifications(
            "The current or last registered total waste for the pack instruction group ", RulesTypeXClassification
    ),
    PackInstructionGroupDefaultBlock(
            "The default block involved party id to assign to the ruleset ", RulesTypeXClassification
    ),
    PackInstructionGroupIcon(
            "The icon for the pack instruction group", RulesTypeXClassification
    );


    /**
     * Returns the kind fixed at construction; for a constant built through the one-argument
     * constructor this would be null.
     */
    public EnterpriseClassificationDataConcepts concept()
    {
        return concept;
    }

    private EnterpriseClassificationDataConcepts concept;

    private final String description;

    /**
     * Every constant above is declared with two arguments and passes this constructor, so
     * concept() is non-null for each of them.
     */
    BlockClassifications(String description,
                         EnterpriseClassificationDataConcepts concept)
    {
        this.description = description;
        this.concept = concept;
    }

    BlockClassifications(String description)
    {
        this.description = description;
    }

    /**
     * Returns the description verbatim, trailing spaces included, e.g. "Block Number " for
     * BlockNumber.
     */
    public String classificationDescription()
    {
        return description;
    }

    /**
     * Uses name(), so renaming a constant changes the stored key;
     * BlockClassifications.valueOf(x.classificationValue()) gives back x.
     */
    public String classificationValue()
    {
        return name();
    }
}
