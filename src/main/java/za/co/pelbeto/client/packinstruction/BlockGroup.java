/*
 * Holds up to five Block references in fixed slots for JSON and Java serialization. Each setter
 * returns this, so several slots can be filled in one chained call.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Jackson reads and writes the fields directly, not through the getters and setters. Unknown JSON
 * properties are skipped, and an absent block slot stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class BlockGroup
        implements Serializable
{

    private static final long serialVersionUID = 1L;

    private Block block1;

    private Block block2;

    private Block block3;

    private Block block4;

    private Block block5 ;

    public Block getBlock1()
    {
        return block1;
    }

    public BlockGroup setBlock1(Block block1)
    {
        this.block1 = block1;
        return this;
    }

    public Block getBlock2()
    {
        return block2;
    }

    public BlockGroup setBlock2(Block block2)
    {
        this.block2 = block2;
        return this;
    }

    public Block getBlock3()
    {
        return block3;
    }

    public BlockGroup setBlock3(Block block3)
    {
        this.block3 = block3;
        return this;
    }

    public Block getBlock4()
    {
        return block4;
    }

    public BlockGroup setBlock4(Block block4)
    {
        this.block4 = block4;
        return this;
    }

    public Block getBlock5()
    {
        return block5;
    }

    public BlockGroup setBlock5(Block block5)
    {
        this.block5 = block5;
        return this;
    }
}
