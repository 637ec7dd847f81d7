/*
 * A station's scale, holding its health times, calibration weights and device details, with Lombok
 * getters and chained setters. status has no plain setter and changes only through the
 * two-argument setStatus.
 */
package za.co.pelbeto.client.graders;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The scale on a station. Its grader number is one above the station number, so grader 4 weighs
 * for station 3.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Grader extends Station<Grader>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts true, so a grader built in code without setting it counts as enabled.
	 */
	private boolean enabled = true;
	@Setter(lombok.AccessLevel.NONE)
	private GraderStatus status;
	private LocalDateTime lastClearedTime;
	private LocalDateTime lastStatsTime;
	private LocalDateTime lastAckTime;
	private LocalDateTime idleSinceTime;
	private double standardWeight1;
	private double standardWeight2;
	private double standardWeight3;
	private double standardWeight4;
	private double standardWeight5;
	private double standardWeight6;
	private double standardWeight7;
	private int filter;
	private int statsDisplayMode;
	private int style;
	private double wasteTare;
	private int signal;
	private String serial;
	private String module;
	private String firmware;

	/**
	 * Stores the station number one below, so getGraderNumber gives the number back. JSON may carry
	 * graderNumber instead of stationNumber.
	 */
	@JsonProperty("graderNumber")
	public Grader setGraderNumber(Integer graderNumber)
	{
		// graderNumber must not be null, because it is unboxed for the subtraction; grader 7, for
		// example, stores station 6.
		setStationNumber(graderNumber - 1);
		return this;
	}

	/**
	 * The loader passes true for a status read back from the store; the status is kept either way.
	 */
	public Grader setStatus(GraderStatus status, boolean stored)
	{
		this.status = status;
		return this;
	}
}
