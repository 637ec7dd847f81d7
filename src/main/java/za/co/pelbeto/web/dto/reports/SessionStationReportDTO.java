/*
 * Persistent, chainable report for one station, stored in uwe.session_station_report and keyed by
 * a generated pkId, while id carries the station's domain id. It owns one ReportDTO of station
 * results and a list of per-staff reports. All operations cascade to them, and orphan removal
 * deletes any child dropped from its link.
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
@Table(name = "session_station_report", schema = "uwe")
@Accessors(chain = true)
@Getter
@Setter
public class SessionStationReportDTO
		implements INgDataType<SessionStationReportDTO>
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
	private String stationName;

	@NotNull
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "station_results_id")
	private ReportDTO stationResults;

	/**
	 * The foreign key session_station_report_id sits in the staff report table. No order column is
	 * mapped, so the list order is not stored and reloads in whatever order the database returns.
	 */
	@NotNull
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "session_station_report_id")
	private List<SessionStationStaffReportDTO> sessionStaffResults;

	/**
	 * This field is a primitive, so it defaults to false and this object never writes null for it.
	 */
	private boolean intake;

	private @Nullable LocalDateTime first;
	private @Nullable LocalDateTime last;
}
