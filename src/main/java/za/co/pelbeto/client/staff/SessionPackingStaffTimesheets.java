/*
 * Carries one session's id with its timesheets, as a serializable value with chained setters.
 */
package za.co.pelbeto.client.staff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The timesheets of one packing session.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SessionPackingStaffTimesheets implements Serializable
{
    private static final long serialVersionUID = 1L;

    private UUID sessionId;
    /**
     * Starts empty, keeps insertion order and allows duplicates.
     */
    private List<PackingStaffTimesheet> timesheetList = new ArrayList<>();
}
