/*
 * Serializable cultivar record tied to a farm by farmId; Lombok setters return this, so calls
 * chain.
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
public class Cultivar implements Serializable {

  private UUID id;
  private UUID farmId;
  private String name;
  private String variety;
  private String rootstock;
  /**
   * Starts true, but being boxed it may still be set to null.
   */
  private Boolean active = Boolean.TRUE;
  private String notes;
}
