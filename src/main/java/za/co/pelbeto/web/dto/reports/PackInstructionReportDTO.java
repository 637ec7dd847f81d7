/*
 * Persistent row for one pack instruction's report, stored in uwe.pack_instruction_report and also
 * exposed to the Angular client through @NgDataType. Lombok generates getters and setters that
 * return this, so setters can be chained. Each row owns one ReportDTO with its totals and a list
 * of SessionLineReportDTO rows; persisting, merging or removing this row cascades to both.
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

@Getter
@Setter
@Accessors(chain = true)
@NgDataType
@Entity
@Table(name = "pack_instruction_report", schema = "uwe")
public class PackInstructionReportDTO implements INgDataType<PackInstructionReportDTO> {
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
	private String name;

	@NotNull
	private String fileNumber;

	@NotNull
	private Boolean deleted;

	@NotNull
	private String description;

	@NotNull
	private Integer unitsPerPallet;
	@NotNull
	private Integer unitsPerBox;

	@NotNull
	private Double centsBonusPerStaffMember;

	/**
	 * The report_id foreign key sits in this table. With orphanRemoval, replacing or clearing the
	 * report deletes the old report row, and loading waits until first access.
	 */
	@NotNull
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "report_id")
	private ReportDTO report;
	/**
	 * The pack_instruction_report_id column lives in the line report table. Removing an element
	 * from this list deletes that line report row.
	 */
	@NotNull
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "pack_instruction_report_id")
	private List<SessionLineReportDTO> lineReports;

	private @Nullable LocalDateTime first;
	private @Nullable LocalDateTime last;

}
