/*
 * Lists the attributes of ScaleOrBarcodeDTO for typed Criteria queries, with one provider-assigned
 * handle and one matching name constant per field. The handles stay null until the persistence
 * unit starts.
 */
package za.co.pelbeto.web.dto.reports;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;
import java.util.UUID;

@StaticMetamodel(ScaleOrBarcodeDTO.class)
public abstract class ScaleOrBarcodeDTO_ {

	public static volatile EntityType<ScaleOrBarcodeDTO> class_;
	/**
	 * pkId is the key, while id is a separate String attribute. A predicate on id is therefore not
	 * a primary-key lookup, and EntityManager.find needs the pkId value.
	 */
	public static volatile SingularAttribute<ScaleOrBarcodeDTO, UUID> pkId;
	public static volatile SingularAttribute<ScaleOrBarcodeDTO, String> id;
	public static volatile SingularAttribute<ScaleOrBarcodeDTO, ReportDTO> sessionReport;
	public static volatile ListAttribute<ScaleOrBarcodeDTO, PackInstructionReportDTO> perInstructionReports;
	public static volatile SingularAttribute<ScaleOrBarcodeDTO, LocalDateTime> first;
	public static volatile SingularAttribute<ScaleOrBarcodeDTO, LocalDateTime> last;

	public static final String PK_ID = "pkId";
	public static final String ID = "id";
	public static final String SESSION_REPORT = "sessionReport";
	public static final String PER_INSTRUCTION_REPORTS = "perInstructionReports";
	public static final String FIRST = "first";
	public static final String LAST = "last";
}
