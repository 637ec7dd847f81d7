/*
 * Persistent, chainable report tied to a date-time, stored in uwe.time_report with a generated id
 * and an owned ReportDTO linked through the time_result_id column. Saving or deleting this row
 * saves or deletes its ReportDTO too. Replacing timeResult deletes the old one through orphan
 * removal.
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
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@NgDataType
@Entity
@Table(name = "time_report", schema = "uwe")
@Accessors(chain = true)
@Getter
@Setter
public class TimeReportDTO implements INgDataType<TimeReportDTO>
{
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id", nullable = false, updatable = false)
	private UUID id;
	/**
	 * This field holds a time as well as a day, so grouping by calendar day has to truncate it.
	 */
	@NotNull
	private LocalDateTime date;
	@NotNull
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@JoinColumn(name = "time_result_id")
	private ReportDTO timeResult;
}
