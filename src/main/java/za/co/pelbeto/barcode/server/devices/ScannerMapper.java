/*
 * Maps a serial port connection to a new scanner; MapStruct generates the implementation, and
 * INSTANCE holds the one shared copy.
 */
package za.co.pelbeto.barcode.server.devices;

import com.guicedee.cerial.CerialPortConnection;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Copies a serial connection into a new scanner (ScannerMapperImpl).
 */
@Mapper
public interface ScannerMapper
{
    ScannerMapper INSTANCE = Mappers.getMapper(ScannerMapper.class);

    UWEGraderScanner toScanner(CerialPortConnection connection);
}
