/*
 * Serializable queued-message row with chained Lombok accessors. It holds the server number and
 * send order, the assigned delay, retry and timeout, the tries left, six state flags and a
 * percentage.
 */
package za.co.pelbeto.web.dto.tasks;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A message queued for a grader, as the web client's task list shows it.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class TxMessageDTO implements INgDataType<TxMessageDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String friendlyName;
    private Integer serverNumber;
    private Integer sendOrder;
    private Integer assignedDelay;
    private Double assignedRetry;
    private Integer assignedTimeout;
    private Double remainingTries;
    /**
     * Primitive flags, so a message not yet reported reads as false on every state.
     */
    private boolean received;
    private boolean completed;
    private boolean inProgress;
    private boolean waitingForTimeout;
    private boolean errored;
    private boolean responseAsExpected;
    private Double percentage;
}
