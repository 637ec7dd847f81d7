/*
 * Describes one cultivar that belongs to a farm, with chainable Lombok accessors and serialization
 * support.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class CultivarDTO implements INgDataType<CultivarDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    @NotNull
    private UUID id;
    @NotNull
    private UUID farmId;
    /**
     * Once validated, NotBlank rejects null, an empty string and text made only of whitespace.
     */
    @NotBlank
    private String name;
    private String variety;
    private String rootstock;
    /**
     * A new instance counts as active until it is set otherwise.
     */
    private Boolean active = Boolean.TRUE;
    private String notes;
}
