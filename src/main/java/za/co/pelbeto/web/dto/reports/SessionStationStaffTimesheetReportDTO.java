/*
 * Persistent, chainable report of one timesheet for a staff member, stored in
 * uwe.session_station_staff_timesheet_report. It is keyed by a generated pkId, and id holds the
 * timesheet's domain id. Unlike the other report classes here, it has no @NotNull fields, so
 * validation accepts null for id, the times or results.
 */
package za.co.pelbeto.web.dto.reports;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@NgDataType
@Entity
@Table(name = "session_station_staff_timesheet_report", schema = "uwe")
@Accessors(chain = true)
@Getter
@Setter
public class SessionStationStaffTimesheetReportDTO
		implements INgDataType<SessionStationStaffTimesheetReportDTO>
{
	/**
	 * The row's own key, as in ScaleOrBarcodeDTO: the id below is the domain id (instruction,
	 * line, station, staff or timesheet), which a report repeats under each node.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "pk_id", nullable = false, updatable = false)
	private UUID pkId;

	private UUID id;

	private LocalDateTime startTime;

	private LocalDateTime endTime;

	/**
	 * Owns its ReportDTO: the foreign key results_id is in this table, and replacing or clearing
	 * the link deletes the old ReportDTO through orphan removal.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "results_id")
	private ReportDTO results;

}
