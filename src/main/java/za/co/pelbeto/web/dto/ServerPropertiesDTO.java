/*
 * Serializable grader server settings with chained Lombok accessors: the polling interval, the
 * delay, timeout and retry settings for general and statistics messages, and the firmware version.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The message timings a grader server is driven with.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class ServerPropertiesDTO implements INgDataType<ServerPropertiesDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Integer serverInterval;
    private Integer generalMessageDelay;
    private Integer generalMessageTimeout;
    /**
     * Retry values are Double while the delays and timeouts are Integer, matching TxMessageDTO's
     * assigned retry and timeout.
     */
    private Double generalMessageRetry;
    private Integer getStatisticsMessageDelay;
    private Integer getStatisticsMessageTimeout;
    private Double getStatisticsMessageRetry;
    private String firmwareVersion;
}
