/*
 * Holds the timing settings for talking to one grader, as a serialisable, chainable Jackson bean.
 * There are three timing groups: a server interval, delay/timeout/retry for general messages, and
 * delay/timeout/retry for statistics messages. Next to these sit an id, the time of the last
 * received message and a firmware version. Preset methods overwrite all seven timing values in one
 * call, while each setter changes one value and returns this so calls can be chained. Jackson
 * reads and writes the private fields directly, so getters and setters play no part in the JSON
 * mapping.
 */
package za.co.pelbeto.constants.enumerations;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Null fields are dropped from JSON output, so before configuration the id, server interval,
 * general message values and last-message time are absent. On input, unknown properties and any
 * property named inspection are skipped.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"inspection"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class UWEGraderConnectionProperties<J extends UWEGraderConnectionProperties<J>> implements Serializable {

    // Pins the serialisation version, so unrelated class edits do not cause a computed version
    // mismatch when deserialising.
    private static final long serialVersionUID = 1L;

    private UUID id;

    private Integer serverInterval;

    private Integer generalMessageDelay;
    private Integer generalMessageTimeout;
    private Double generalMessageRetry;

    // Statistics values start at 3000, 3500 and 1.0, unlike the general values, which start null;
    // every preset overwrites them.
    private Integer getStatisticsMessageDelay = 3000;
    private Integer getStatisticsMessageTimeout = 3500;
    private Double getStatisticsMessageRetry = 1.0;

    private LocalDateTime lastMessageReceived;
    // Defaults to V1_1_17 for a new instance; no preset touches it, nor the last-message time.
    private GraderFirmwareVersions firmwareVersion = GraderFirmwareVersions.V1_1_17;

    /**
     * Sets the server interval and every delay, timeout and retry value to zero.
     */
    public UWEGraderConnectionProperties configureZeros() {
        setServerInterval(0);
        setGeneralMessageDelay(0);
        setGeneralMessageTimeout(0);
        setGeneralMessageRetry(0.0);
        setGetStatisticsMessageDelay(0);
        setGetStatisticsMessageTimeout(0);
        setGetStatisticsMessageRetry(0.0);
        return this;
    }

    // Casts this to J without a runtime check, so a subclass declared with itself as J gets its
    // own type back for further chaining.
    public J configureForLora1() {
        setServerInterval(0);
        setGeneralMessageDelay(3000);
        setGeneralMessageTimeout(5000);
        setGeneralMessageRetry(3.0);
        setGetStatisticsMessageDelay(3000);
        setGetStatisticsMessageTimeout(2500);
        setGetStatisticsMessageRetry(2.0);
        return (J) this;
    }

    // Same as configureForLora1 except for the general message timeout, which is 2000 instead of
    // 5000.
    public UWEGraderConnectionProperties configureForLora2() {
        setServerInterval(0);
        setGeneralMessageDelay(3000);
        setGeneralMessageTimeout(2000);
        setGeneralMessageRetry(3.0);
        setGetStatisticsMessageDelay(3000);
        setGetStatisticsMessageTimeout(2500);
        setGetStatisticsMessageRetry(2.0);
        return this;
    }

    // The only preset that sets a nonzero server interval (60); its general delay is 2000 rather
    // than 3000.
    public UWEGraderConnectionProperties configureForSim20() {
        setServerInterval(60);
        setGeneralMessageDelay(2000);
        setGeneralMessageTimeout(4000);
        setGeneralMessageRetry(3.0);
        setGetStatisticsMessageDelay(3000);
        setGetStatisticsMessageTimeout(2500);
        setGetStatisticsMessageRetry(2.0);
        return this;
    }

    public UUID getId() {
        return id;
    }

    // Each setter returns UWEGraderConnectionProperties<J> rather than J, so a chain that starts
    // with a setter loses the subclass type.
    public UWEGraderConnectionProperties<J> setId(UUID id) {
        this.id = id;
        return this;
    }

    public Integer getServerInterval() {
        return serverInterval;
    }

    public UWEGraderConnectionProperties<J> setServerInterval(Integer serverInterval) {
        this.serverInterval = serverInterval;
        return this;
    }

    public Integer getGeneralMessageDelay() {
        return generalMessageDelay;
    }

    public UWEGraderConnectionProperties<J> setGeneralMessageDelay(Integer generalMessageDelay) {
        this.generalMessageDelay = generalMessageDelay;
        return this;
    }

    public Integer getGeneralMessageTimeout() {
        return generalMessageTimeout;
    }

    public UWEGraderConnectionProperties<J> setGeneralMessageTimeout(Integer generalMessageTimeout) {
        this.generalMessageTimeout = generalMessageTimeout;
        return this;
    }

    public Double getGeneralMessageRetry() {
        return generalMessageRetry;
    }

    public UWEGraderConnectionProperties<J> setGeneralMessageRetry(Double generalMessageRetry) {
        this.generalMessageRetry = generalMessageRetry;
        return this;
    }

    public Integer getGetStatisticsMessageDelay() {
        return getStatisticsMessageDelay;
    }

    public UWEGraderConnectionProperties<J> setGetStatisticsMessageDelay(Integer getStatisticsMessageDelay) {
        this.getStatisticsMessageDelay = getStatisticsMessageDelay;
        return this;
    }

    public Integer getGetStatisticsMessageTimeout() {
        return getStatisticsMessageTimeout;
    }

    public UWEGraderConnectionProperties<J> setGetStatisticsMessageTimeout(Integer getStatisticsMessageTimeout) {
        this.getStatisticsMessageTimeout = getStatisticsMessageTimeout;
        return this;
    }

    public Double getGetStatisticsMessageRetry() {
        return getStatisticsMessageRetry;
    }

    public UWEGraderConnectionProperties<J> setGetStatisticsMessageRetry(Double getStatisticsMessageRetry) {
        this.getStatisticsMessageRetry = getStatisticsMessageRetry;
        return this;
    }

    public LocalDateTime getLastMessageReceived() {
        return lastMessageReceived;
    }

    public UWEGraderConnectionProperties<J> setLastMessageReceived(LocalDateTime lastMessageReceived) {
        this.lastMessageReceived = lastMessageReceived;
        return this;
    }

    public GraderFirmwareVersions getFirmwareVersion() {
        return firmwareVersion;
    }

    public UWEGraderConnectionProperties<J> setFirmwareVersion(GraderFirmwareVersions firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        return this;
    }
}
