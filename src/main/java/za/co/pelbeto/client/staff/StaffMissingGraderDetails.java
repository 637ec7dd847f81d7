/*
 * Identifies a grader by id and number, together with a station number, as a serializable value
 * with chained setters.
 */
package za.co.pelbeto.client.staff;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One grader that has not yet received a staff member's registration.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StaffMissingGraderDetails implements Serializable {

  private UUID graderId;
  private Integer graderNumber;
  private Integer stationNumber;
}
