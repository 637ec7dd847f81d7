/*
 * Serializable holder pairing a grader's id, grader and station numbers with a text message;
 * Lombok setters return this, so calls chain.
 */
package za.co.pelbeto.client.farms;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CultivarMissingGraderDetails implements Serializable {

  private UUID graderId;
  private Integer graderNumber;
  private Integer stationNumber;
  private String message;
}
