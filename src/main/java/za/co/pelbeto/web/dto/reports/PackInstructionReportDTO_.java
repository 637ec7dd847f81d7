package za.co.pelbeto.web.dto.reports;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * This is the JPA static metamodel for PackInstructionReportDTO. The persistence provider fills
 * the volatile attribute fields at startup, and they are null before then. Renaming or adding an
 * entity field needs a matching change here, or typed criteria queries break.
 */
@StaticMetamodel(PackInstructionReportDTO.class)
public abstract class PackInstructionReportDTO_ {

	/**
	 * Each constant must equal the entity's field name exactly. String-based queries that use a
	 * stale name fail only at runtime.
	 */
	public static final String PK_ID = "pkId";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String FILE_NUMBER = "fileNumber";
	public static final String DELETED = "deleted";
	public static final String DESCRIPTION = "description";
	public static final String UNITS_PER_PALLET = "unitsPerPallet";
	public static final String UNITS_PER_BOX = "unitsPerBox";
	public static final String CENTS_BONUS_PER_STAFF_MEMBER = "centsBonusPerStaffMember";
	public static final String REPORT = "report";
	/**
	 * This is a ListAttribute rather than a SingularAttribute because the entity field is a List.
	 * A join is needed to reach its elements in criteria queries.
	 */
	public static final String LINE_REPORTS = "lineReports";
	public static final String FIRST = "first";
	public static final String LAST = "last";

	/**
	 * @see PackInstructionReportDTO
	 **/
	public static volatile EntityType<PackInstructionReportDTO> class_;

	/**
	 * The primary key. Queries by key must use this attribute, not id.
	 *
	 * @see PackInstructionReportDTO#pkId
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, UUID> pkId;

	/**
	 * The domain id of the instruction, not the key. A lookup through it may match more than one
	 * row.
	 *
	 * @see PackInstructionReportDTO#id
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, UUID> id;

	/**
	 * @see PackInstructionReportDTO#name
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, String> name;

	/**
	 * @see PackInstructionReportDTO#fileNumber
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, String> fileNumber;

	/**
	 * @see PackInstructionReportDTO#deleted
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, Boolean> deleted;

	/**
	 * @see PackInstructionReportDTO#description
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, String> description;

	/**
	 * @see PackInstructionReportDTO#unitsPerPallet
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, Integer> unitsPerPallet;

	/**
	 * @see PackInstructionReportDTO#unitsPerBox
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, Integer> unitsPerBox;

	/**
	 * @see PackInstructionReportDTO#centsBonusPerStaffMember
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, Double> centsBonusPerStaffMember;

	/**
	 * @see PackInstructionReportDTO#report
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, ReportDTO> report;

	/**
	 * @see PackInstructionReportDTO#lineReports
	 **/
	public static volatile ListAttribute<PackInstructionReportDTO, SessionLineReportDTO> lineReports;

	/**
	 * @see PackInstructionReportDTO#first
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, LocalDateTime> first;

	/**
	 * @see PackInstructionReportDTO#last
	 **/
	public static volatile SingularAttribute<PackInstructionReportDTO, LocalDateTime> last;

}
