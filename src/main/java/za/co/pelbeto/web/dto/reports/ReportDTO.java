/*
 * Persistent row in uwe.report holding one set of totals, exposed to the Angular client through
 * @NgDataType, with Lombok getters and chained setters. A PackInstructionReportDTO points at it
 * through its own report_id column and cascades writes to it. This row in turn owns its list of
 * TimeReportDTO entries.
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
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NgDataType
@Entity
@Table(name = "report", schema = "uwe")
public class ReportDTO implements INgDataType<ReportDTO> {
	/**
	 * Generated on persist and never updated afterwards, so callers should leave it unset on new
	 * rows.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id", nullable = false, updatable = false)
	private UUID id;

	@NotNull
	private Double count;
	@NotNull
	private Double countVsScale;
	@NotNull
	private Double countVsBarcode;
	@NotNull
	private Double countVsIntake;
	@NotNull
	private Double weight;
	@NotNull
	private Double weightVsScale;
	@NotNull
	private Double weightVsBarcode;
	@NotNull
	private Double weightVsIntake;
	@NotNull
	private Double units;
	@NotNull
	private Double unitsVsScale;
	@NotNull
	private Double unitsVsBarcode;
	@NotNull
	private Double unitsVsIntake;
	@NotNull
	private Double boxes;
	@NotNull
	private Double boxesVsScale;
	@NotNull
	private Double boxesVsBarcode;
	@NotNull
	private Double boxesVsIntake;
	@NotNull
	private Double pallets;
	@NotNull
	private Double palletsVsScale;
	@NotNull
	private Double palletsVsBarcode;
	@NotNull
	private Double palletsVsIntake;
	@NotNull
	private Double locks;
	@NotNull
	private Double locksVsScale;
	@NotNull
	private Double locksVsBarcode;
	@NotNull
	private Double locksVsIntake;
	@NotNull
	private Double ekwCount;
	@NotNull
	private Double ekwCountVsScale;
	@NotNull
	private Double ekwCountVsBarcode;
	@NotNull
	private Double ekwCountVsIntake;
	@NotNull
	private Double ekwEquivalent;
	@NotNull
	private Double ekwEquivalentVsScale;
	@NotNull
	private Double ekwEquivalentVsBarcode;
	@NotNull
	private Double ekwEquivalentVsIntake;
	/**
	 * From here on, the bonus, target, waste and average measures stand alone rather than in
	 * groups of four.
	 */
	@NotNull
	private Double bonusEkw;
	@NotNull
	private Double bonusEkwCents;
	@NotNull
	private Double targetKg;
	@NotNull
	private Double targetEkw;
	@NotNull
	private Double wasteCount;
	@NotNull
	private Double wasteKg;
	@NotNull
	private Double wasteEkw;
	@NotNull
	private Double wastePercentageVsScale;
	@NotNull
	private Double packedUnderTargetEkw;
	@NotNull
	private Double packedBonusEkw;
	@NotNull
	private Double wasteAsEkw;
	@NotNull
	private Double averageEkw;
	@NotNull
	private Double averageWaste;

	private LocalDateTime first;
	private LocalDateTime last;

	/**
	 * This report_id foreign key lives in the TimeReportDTO table. Dropping an entry from the list
	 * deletes its row, and because loading is lazy, reading the list needs an open persistence
	 * context.
	 */
	@NotNull
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "report_id")
	private List<TimeReportDTO> timed;

}
