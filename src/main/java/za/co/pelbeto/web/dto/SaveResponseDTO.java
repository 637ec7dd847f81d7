package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * POJO holding the status and message of a save response.
 */
@NgDataType
@Getter
@Setter
@Accessors(chain = true)
public class SaveResponseDTO implements INgDataType<SaveResponseDTO>
{
    /**
     * Both fields are null until set. The chained setters return this, so status and message can
     * be set in one expression.
     */
    private String status;
    private String message;
}
