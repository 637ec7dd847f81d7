/*
 * Builds a UWEGraderScanner from a CerialPortConnection by copying the connection's port settings,
 * status fields, reconnect settings, listener and run flag through the getters and setters below.
 * UWEGraderScanner.from uses this mapping and then attaches its own barcode listener, so the
 * copied listener here is replaced afterwards. A null connection yields null.
 */
package za.co.pelbeto.barcode.server.devices;

import com.guicedee.cerial.CerialPortConnection;

import java.util.Arrays;

public class ScannerMapperImpl
        implements ScannerMapper {

    @Override
    public UWEGraderScanner toScanner(CerialPortConnection connection) {
        // Returning null is what makes UWEGraderScanner.from throw its conversion error.
        if (connection == null) {
            return null;
        }
        UWEGraderScanner uWEGraderScanner = new UWEGraderScanner();

        uWEGraderScanner.setConnectionPort(connection.getConnectionPort());
        uWEGraderScanner.setComPort(connection.getComPort());
        uWEGraderScanner.setBaudRate(connection.getBaudRate());
        uWEGraderScanner.setComPortStatus(connection.getComPortStatus());
        uWEGraderScanner.setComPortType(connection.getComPortType());
        uWEGraderScanner.setDataBits(connection.getDataBits());
        uWEGraderScanner.setFlowControl(connection.getFlowControl());
        uWEGraderScanner.setParity(connection.getParity());
        uWEGraderScanner.setStopBits(connection.getStopBits());
        uWEGraderScanner.setBufferSize(connection.getBufferSize());
        uWEGraderScanner.setWriter(connection.getWriter());
        uWEGraderScanner.setComPortStatusUpdate(connection.getComPortStatusUpdate());
        uWEGraderScanner.setComPortError(connection.getComPortError());
        uWEGraderScanner.setMonitor(connection.getMonitor());
        uWEGraderScanner.setLastMessageTime(connection.getLastMessageTime());
        uWEGraderScanner.setLog(connection.getLog());
        uWEGraderScanner.setFlow(connection.getFlow());
        uWEGraderScanner.setIdleTimerSeconds(connection.getIdleTimerSeconds());
        // The run flag is carried over so the scanner keeps the connection's running state.
        uWEGraderScanner.setRun(connection.isRun());
        uWEGraderScanner.setSerialPortMessageListener(connection.getSerialPortMessageListener());
        uWEGraderScanner.setReconnectTimerId(connection.getReconnectTimerId());
        uWEGraderScanner.setReconnectAttempts(connection.getReconnectAttempts());
        uWEGraderScanner.setInitialReconnectDelaySeconds(connection.getInitialReconnectDelaySeconds());
        uWEGraderScanner.setMaxReconnectDelaySeconds(connection.getMaxReconnectDelaySeconds());
        // A null end-of-message leaves whatever the no-arg constructor left in place. Otherwise
        // Arrays.copyOf gives the scanner its own array, so later changes to the connection's
        // array do not reach it.
        char[] endOfMessage = connection.getEndOfMessage();
        if (endOfMessage != null) {
            uWEGraderScanner.setEndOfMessage(Arrays.copyOf(endOfMessage, endOfMessage.length));
        }

        return uWEGraderScanner;
    }


}
