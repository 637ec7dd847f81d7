/*
 * Persistent, chainable report of one staff member at a station, stored in
 * uwe.session_station_staff_report and keyed by a generated pkId. It holds the name fields and
 * staff number. It also owns one ReportDTO under timesheets and a list of per-timesheet reports.
 * Every association cascades all operations, removes orphans and loads lazily.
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.jspecify.annotations.Nullable;

@NgDataType
@Entity
@Table(name = "session_station_staff_report", schema = "uwe")
@Accessors(chain = true)
@Getter
@Setter
public class SessionStationStaffReportDTO
		implements INgDataType<SessionStationStaffReportDTO>
{
	/**
	 * The row's own key, as in ScaleOrBarcodeDTO: the id below is the domain id (instruction,
	 * line, station, staff or timesheet), which a report repeats under each node.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "pk_id", nullable = false, updatable = false)
	private UUID pkId;

	@NotNull
	private UUID id;

	@NotNull
	private String staffName;

	@NotNull
	private String staffFirstName = "";

	@NotNull
	private String staffLastName = "";

	@NotNull
	private String staffNumber;

	@NotNull
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "timesheets_id")
	private ReportDTO timesheets;

	/**
	 * The key session_station_staff_report_id lives in the timesheet table. Without an order
	 * column, the list order is not persisted.
	 */
	@NotNull
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "session_station_staff_report_id")
	private List<SessionStationStaffTimesheetReportDTO> timesheetEntries;

	/**
	 * Both are nullable, so readers must handle an unset time.
	 */
	private @Nullable LocalDateTime lastWeighedLogTime;
	private @Nullable LocalDateTime lastScannedLogTime;

}
