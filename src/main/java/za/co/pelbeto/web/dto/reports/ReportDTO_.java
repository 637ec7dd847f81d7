/*
 * Describes the persistent attributes of ReportDTO for typed Criteria API queries. Each static
 * field is a handle that the JPA provider assigns when the persistence unit starts, and each
 * string constant spells the same attribute name for string-based paths. The handles and the
 * constants list the same attributes in the same order. Adding, renaming or retyping a field of
 * ReportDTO therefore means changing both its handle and its constant here. Until the provider has
 * filled them, the handles are null and cannot be used to build a query.
 */
package za.co.pelbeto.web.dto.reports;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Binds this class to ReportDTO so the provider knows which entity's attributes to assign. The
 * class is abstract and holds only static members, so it is never instantiated and is read only
 * through its fields.
 */
@StaticMetamodel(ReportDTO.class)
public abstract class ReportDTO_ {

	/**
	 * The metamodel view of the whole entity, through which an attribute can also be looked up by
	 * name at runtime with getAttribute.
	 */
	public static volatile EntityType<ReportDTO> class_;
	/**
	 * The identifier attribute is typed as UUID, so root.get(ReportDTO_.id) yields a Path<UUID>
	 * and comparisons against it need UUID values.
	 */
	public static volatile SingularAttribute<ReportDTO, UUID> id;
	/**
	 * From here to ekwEquivalentVsIntake the Double attributes come in fours: a base value
	 * followed by its VsScale, VsBarcode and VsIntake variants. The eight base metrics are count,
	 * weight, units, boxes, pallets, locks, ekwCount and ekwEquivalent, giving thirty-two handles
	 * in all. Being typed as Double, each can be passed to CriteriaBuilder.sum or avg without a
	 * cast.
	 */
	public static volatile SingularAttribute<ReportDTO, Double> count;
	public static volatile SingularAttribute<ReportDTO, Double> countVsScale;
	public static volatile SingularAttribute<ReportDTO, Double> countVsBarcode;
	public static volatile SingularAttribute<ReportDTO, Double> countVsIntake;
	public static volatile SingularAttribute<ReportDTO, Double> weight;
	public static volatile SingularAttribute<ReportDTO, Double> weightVsScale;
	public static volatile SingularAttribute<ReportDTO, Double> weightVsBarcode;
	public static volatile SingularAttribute<ReportDTO, Double> weightVsIntake;
	public static volatile SingularAttribute<ReportDTO, Double> units;
	public static volatile SingularAttribute<ReportDTO, Double> unitsVsScale;
	public static volatile SingularAttribute<ReportDTO, Double> unitsVsBarcode;
	public static volatile SingularAttribute<ReportDTO, Double> unitsVsIntake;
	public static volatile SingularAttribute<ReportDTO, Double> boxes;
	public static volatile SingularAttribute<ReportDTO, Double> boxesVsScale;
	public static volatile SingularAttribute<ReportDTO, Double> boxesVsBarcode;
	public static volatile SingularAttribute<ReportDTO, Double> boxesVsIntake;
	public static volatile SingularAttribute<ReportDTO, Double> pallets;
	public static volatile SingularAttribute<ReportDTO, Double> palletsVsScale;
	public static volatile SingularAttribute<ReportDTO, Double> palletsVsBarcode;
	public static volatile SingularAttribute<ReportDTO, Double> palletsVsIntake;
	public static volatile SingularAttribute<ReportDTO, Double> locks;
	public static volatile SingularAttribute<ReportDTO, Double> locksVsScale;
	public static volatile SingularAttribute<ReportDTO, Double> locksVsBarcode;
	public static volatile SingularAttribute<ReportDTO, Double> locksVsIntake;
	public static volatile SingularAttribute<ReportDTO, Double> ekwCount;
	public static volatile SingularAttribute<ReportDTO, Double> ekwCountVsScale;
	public static volatile SingularAttribute<ReportDTO, Double> ekwCountVsBarcode;
	public static volatile SingularAttribute<ReportDTO, Double> ekwCountVsIntake;
	public static volatile SingularAttribute<ReportDTO, Double> ekwEquivalent;
	public static volatile SingularAttribute<ReportDTO, Double> ekwEquivalentVsScale;
	public static volatile SingularAttribute<ReportDTO, Double> ekwEquivalentVsBarcode;
	public static volatile SingularAttribute<ReportDTO, Double> ekwEquivalentVsIntake;
	/**
	 * The remaining Double attributes stand alone, without the four-way split; they are typed the
	 * same way, so the same numeric aggregates apply to them.
	 */
	public static volatile SingularAttribute<ReportDTO, Double> bonusEkw;
	public static volatile SingularAttribute<ReportDTO, Double> bonusEkwCents;
	public static volatile SingularAttribute<ReportDTO, Double> targetKg;
	public static volatile SingularAttribute<ReportDTO, Double> targetEkw;
	public static volatile SingularAttribute<ReportDTO, Double> wasteCount;
	public static volatile SingularAttribute<ReportDTO, Double> wasteKg;
	public static volatile SingularAttribute<ReportDTO, Double> wasteEkw;
	public static volatile SingularAttribute<ReportDTO, Double> wastePercentageVsScale;
	public static volatile SingularAttribute<ReportDTO, Double> packedUnderTargetEkw;
	public static volatile SingularAttribute<ReportDTO, Double> packedBonusEkw;
	public static volatile SingularAttribute<ReportDTO, Double> wasteAsEkw;
	public static volatile SingularAttribute<ReportDTO, Double> averageEkw;
	public static volatile SingularAttribute<ReportDTO, Double> averageWaste;
	/**
	 * first and last are LocalDateTime, a Comparable type, so paths built from them work with
	 * range predicates such as CriteriaBuilder.between or greaterThan.
	 */
	public static volatile SingularAttribute<ReportDTO, LocalDateTime> first;
	public static volatile SingularAttribute<ReportDTO, LocalDateTime> last;
	/**
	 * timed is the only collection attribute here. As a ListAttribute, joining through it with
	 * root.join yields a ListJoin over TimeReportDTO rather than a plain Path.
	 */
	public static volatile ListAttribute<ReportDTO, TimeReportDTO> timed;

	/**
	 * Each constant equals the name of its matching handle; for example COUNT is "count", so
	 * root.get(ReportDTO_.COUNT) reaches the same attribute as root.get(ReportDTO_.count). Being
	 * compile-time constants, they also work inside annotations and before the provider has
	 * started.
	 */
	public static final String ID = "id";
	public static final String COUNT = "count";
	public static final String COUNT_VS_SCALE = "countVsScale";
	public static final String COUNT_VS_BARCODE = "countVsBarcode";
	public static final String COUNT_VS_INTAKE = "countVsIntake";
	public static final String WEIGHT = "weight";
	public static final String WEIGHT_VS_SCALE = "weightVsScale";
	public static final String WEIGHT_VS_BARCODE = "weightVsBarcode";
	public static final String WEIGHT_VS_INTAKE = "weightVsIntake";
	public static final String UNITS = "units";
	public static final String UNITS_VS_SCALE = "unitsVsScale";
	public static final String UNITS_VS_BARCODE = "unitsVsBarcode";
	public static final String UNITS_VS_INTAKE = "unitsVsIntake";
	public static final String BOXES = "boxes";
	public static final String BOXES_VS_SCALE = "boxesVsScale";
	public static final String BOXES_VS_BARCODE = "boxesVsBarcode";
	public static final String BOXES_VS_INTAKE = "boxesVsIntake";
	public static final String PALLETS = "pallets";
	public static final String PALLETS_VS_SCALE = "palletsVsScale";
	public static final String PALLETS_VS_BARCODE = "palletsVsBarcode";
	public static final String PALLETS_VS_INTAKE = "palletsVsIntake";
	public static final String LOCKS = "locks";
	public static final String LOCKS_VS_SCALE = "locksVsScale";
	public static final String LOCKS_VS_BARCODE = "locksVsBarcode";
	public static final String LOCKS_VS_INTAKE = "locksVsIntake";
	public static final String EKW_COUNT = "ekwCount";
	public static final String EKW_COUNT_VS_SCALE = "ekwCountVsScale";
	public static final String EKW_COUNT_VS_BARCODE = "ekwCountVsBarcode";
	public static final String EKW_COUNT_VS_INTAKE = "ekwCountVsIntake";
	public static final String EKW_EQUIVALENT = "ekwEquivalent";
	public static final String EKW_EQUIVALENT_VS_SCALE = "ekwEquivalentVsScale";
	public static final String EKW_EQUIVALENT_VS_BARCODE = "ekwEquivalentVsBarcode";
	public static final String EKW_EQUIVALENT_VS_INTAKE = "ekwEquivalentVsIntake";
	public static final String BONUS_EKW = "bonusEkw";
	public static final String BONUS_EKW_CENTS = "bonusEkwCents";
	public static final String TARGET_KG = "targetKg";
	public static final String TARGET_EKW = "targetEkw";
	public static final String WASTE_COUNT = "wasteCount";
	public static final String WASTE_KG = "wasteKg";
	public static final String WASTE_EKW = "wasteEkw";
	public static final String WASTE_PERCENTAGE_VS_SCALE = "wastePercentageVsScale";
	public static final String PACKED_UNDER_TARGET_EKW = "packedUnderTargetEkw";
	public static final String PACKED_BONUS_EKW = "packedBonusEkw";
	public static final String WASTE_AS_EKW = "wasteAsEkw";
	public static final String AVERAGE_EKW = "averageEkw";
	public static final String AVERAGE_WASTE = "averageWaste";
	public static final String FIRST = "first";
	public static final String LAST = "last";
	public static final String TIMED = "timed";
}
