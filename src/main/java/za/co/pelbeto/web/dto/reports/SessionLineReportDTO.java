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

/**
 * Persisted in uwe.session_line_report. The generated pkId is the primary key. The UUID id is the
 * domain id of the line and does not identify the row.
 */
@NgDataType
@Entity
@Table(name = "session_line_report", schema = "uwe")
@Getter
@Setter
@Accessors(chain = true)
public class SessionLineReportDTO
		implements INgDataType<SessionLineReportDTO>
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
	private String lineName;

	/**
	 * The line_report_id column lives in this table. With orphanRemoval, replacing this report
	 * deletes the previous ReportDTO row.
	 */
	@NotNull
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "line_report_id")
	private ReportDTO lineReport;

	/**
	 * The session_line_report_id foreign key lives in the station table. Removing an entry deletes
	 * that station report.
	 */
	@NotNull
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "session_line_report_id")
	private List<SessionStationReportDTO> stationResults;

	private @Nullable LocalDateTime first;
	private @Nullable LocalDateTime last;

}
