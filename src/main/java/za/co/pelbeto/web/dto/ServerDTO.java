/*
 * Describes one server: its connection and properties, the range of stations it covers, grader
 * counts and the graders themselves. The setters return the instance so calls can be chained.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class ServerDTO implements INgDataType<ServerDTO>
{
    @NotNull
    private String id;
    private int serverNumber;
    @NotNull
    private String status;
    @NotNull
    private ServerPropertiesDTO properties;
    @NotNull
    private ServerConnectionDTO connection;
    @NotNull
    private Integer firstStation;
    @NotNull
    private Integer lastStation;
    @NotNull
    private Integer graderCount;
    @NotNull
    private Integer graderActiveCount;
    @NotNull
    private boolean enabled;
    @NotNull
    private boolean hasGradersInCurrentSession;
    /**
     * Unlike the list fields in the other types, this list has no initializer and is null until
     * set.
     */
    @NotNull
    private List<GraderDTO> graders;
}
