/*
 * Persists one row in uwe.scale_or_barcode together with optional first and last times. The row
 * owns one ReportDTO through report_id and a list of PackInstructionReportDTO rows through
 * scale_or_barcode_id. Both links cascade every operation with orphan removal, so persisting or
 * deleting this row does the same to its report and child rows.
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
@Table(name = "scale_or_barcode", schema = "uwe")
@Getter
@Setter
@Accessors(chain = true)
public class ScaleOrBarcodeDTO
		implements INgDataType<ScaleOrBarcodeDTO>
{
	/**
	 * The row key is assigned by the provider on persist and left out of updates. The String id
	 * below is separate and does not identify the row.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "pk_id", nullable = false, updatable = false)
	private UUID pkId;

	@NotNull
	private String id;

	@NotNull
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "report_id")
	private ReportDTO sessionReport;

	@NotNull
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "scale_or_barcode_id")
	private List<PackInstructionReportDTO> perInstructionReports;

	private @Nullable LocalDateTime first;
	private @Nullable LocalDateTime last;


}
