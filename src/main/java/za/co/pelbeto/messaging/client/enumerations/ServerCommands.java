/*
 * Lists the commands by the three-letter names written on the wire. It also holds the numbered
 * acknowledgement constants that RxMessage.commandOf builds by name.
 */
package za.co.pelbeto.messaging.client.enumerations;

/**
 * The commands of the grader frames, each written on the wire by its three-letter name. A grader
 * acknowledges on the wire as "ACK" followed by the number of the acknowledgement as the option:
 * ACK4 is "ACK" with option 04. $NO marks raw lines that no frame answers.
 */
public enum ServerCommands
{
    /** Recall pack instructions: the instruction files of the five products. */
    RPI,
    /** Restart the grader. */
    RST,
    /** Set the images of a product. */
    SPI,
    /** Set the standard weights. */
    STD,
    /** Get the production statistics, answered by XST. */
    GST,
    /** The production statistics of a grader. */
    XST,
    /** Clear what the option names: statistics, pack instructions, UIDs, buffer, images or session. */
    CLS,
    /** Get the information of an image file, to verify its checksum. */
    GFI,
    /** Save pack instructions. */
    SPK,
    /** Save a pack instruction in a single command. */
    SPS,
    /** Save a staff member's name and tag to the grader's register, answered by UID. */
    SSN,
    /** The register's answer to a saved staff member. */
    UID,
    $NO,
    /**
     * commandOf looks these up with valueOf on ACK plus the parsed number. An acknowledgement
     * number without a constant here gives null, so nothing is answered by it.
     */
    ACK1,
    ACK2,
    ACK4,
    ACK7,
    ACK15,
    ACK17,
    ACK19,
    ACK27
}
