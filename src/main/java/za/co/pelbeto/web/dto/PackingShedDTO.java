/*
 * Describes one packing shed: its servers, scanners and monitors, plus the dashboard and barcode
 * configuration objects. The class is Serializable, and its setters return the instance so calls
 * can be chained.
 */
package za.co.pelbeto.web.dto;

import com.guicedee.modules.services.jsonrepresentation.IJsonRepresentation;
import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import jakarta.validation.constraints.NotNull;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Complete Packing Shed configuration: servers, scanners, monitors,
 * dashboard and barcode settings.
 */
@Accessors(chain = true)
@Getter
@Setter
@NgDataType
public class PackingShedDTO implements INgDataType<PackingShedDTO>, IJsonRepresentation<PackingShedDTO>, Serializable
{
    /**
     * Must stay the same for previously serialized instances to deserialize.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    @NotNull
    private String id;
    @NotNull
    private String name;
    @NotNull
    private List<ServerDTO> servers = new java.util.ArrayList<>();
    @NotNull
    private List<ScannerDTO> scanners = new java.util.ArrayList<>();
    @NotNull
    private List<MonitorDTO> monitors = new java.util.ArrayList<>();
    @NotNull
    private DashboardConfigDTO dashboardConfig;
    @NotNull
    private BarcodeConfigDTO barcodeConfig;


    /**
     * Optional season data id; may be null.
     */
    private String seasonDataId;

}
