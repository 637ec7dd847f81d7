/*
 * Serializable packing-material row with chained Lombok accessors. Its image's details sit in the
 * same object, so no nested image type is sent. It fills the three image slots of a
 * PackInstructionDTO.
 */
package za.co.pelbeto.web.dto;

import com.jwebmp.core.base.angular.client.annotations.angular.NgDataType;
import com.jwebmp.core.base.angular.client.services.interfaces.INgDataType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A packing material with its image flattened in: size is the image's file size, file its image
 * number and required the number of graders that still lack it.
 */
@Getter
@Setter
@Accessors(chain = true)
@NgDataType
public class MaterialDTO implements INgDataType<MaterialDTO>, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String materialCategoryId;
    private String imageId;
    /**
     * This checksum and the original file checksum are separate values; nothing here keeps them in
     * step.
     */
    private Integer checksum;
    private Integer originalFileChecksum;
    private Integer size;
    private Integer file;
    private String extension;
    private Integer required;
}
