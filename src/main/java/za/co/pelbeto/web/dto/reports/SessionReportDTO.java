/*
 * Persistent, chainable report of one session, stored in uwe.session_report: its name, planned,
 * start and optional end times, an owned list of ScaleOrBarcodeDTO rows, and two owned one-to-one
 * configs. Every association cascades all operations and removes orphans, so saving or deleting
 * this row saves or deletes its children. The lazy links load only on access inside an open
 * persistence context.
 */
package za.co.pelbeto.web.dto.reports;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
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

import za.co.pelbeto.web.dto.DashboardConfigDTO;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@NgDataType
@Entity
@Table(name = "session_report", schema = "uwe")
@Accessors(chain = true)
@Getter
@Setter
public class SessionReportDTO
		implements INgDataType<SessionReportDTO>
{
	/**
	 * No value is generated here, so the caller must set the id before persisting. The column is
	 * not updatable, so it cannot change after insert.
	 */
	@Id
	@Column(name = "id", nullable = false, updatable = false)
	@NotNull
	private UUID id;

	@NotNull
	private String sessionName;
	@NotNull
	private LocalDateTime sessionPlanTime;

	@NotNull
	private LocalDateTime sessionStartTime;

	private @Nullable LocalDateTime sessionEndTime;

	/**
	 * The join column sits in the child table, so each ScaleOrBarcodeDTO row holds
	 * session_report_id. Removing an element from this list deletes that row on flush.
	 */
	@NotNull
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "session_report_id")
	private List<ScaleOrBarcodeDTO> scaleOrBarcode;

	/**
	 * Both one-to-one links keep their foreign key in this table, as config_id and
	 * dashboard_config_id. Replacing either object deletes the old row through orphan removal.
	 */
	@NotNull
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "config_id")
	private PackingSessionBonusStructureDTO config;

	@NotNull
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "dashboard_config_id")
	private DashboardConfigDTO dashboardConfig;

	/**
	 * Both are nullable, so readers must allow for an unset time.
	 */
	private @Nullable LocalDateTime first;
	private @Nullable LocalDateTime last;

}
