/*
 * Serialisable carrier with Lombok getters and chained setters, like the material form but with
 * free-text status and note fields. Nothing here checks or limits their values.
 */
package za.co.pelbeto.client.packinstruction;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One grader that lacks the current checksum of a block or pack instruction, with the session line
 * its station is on.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InstructionMissingGraderDetails implements Serializable {

  private UUID graderId;
  private Integer graderNumber;
  private Integer stationNumber;
  private UUID lineId;
  private String lineName;
  private String status;
  private String note;
}
