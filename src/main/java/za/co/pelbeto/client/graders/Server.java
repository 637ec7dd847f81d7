/*
 * One grader server's settings and its list of graders, serialised by field with empty values left
 * out. getGraders creates the list on demand. addGrader keeps each grader number on a single
 * server of the shed by removing it everywhere before adding it here.
 */
package za.co.pelbeto.client.graders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;

/**
 * A grader server: one COM port, the connection settings used on it, and the graders it reaches.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
				getterVisibility = JsonAutoDetect.Visibility.NONE,
				setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Server implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UUID id;
	private int serverNumber;
	private boolean enabled = true;
	private ComPortConnection<?> connection;
	private UWEGraderConnectionProperties<?> properties;
	private List<Grader> graders = new ArrayList<>();

	/**
	 * The graders by grader number, in ascending order.
	 */
	public Map<Integer, Grader> getGradersMap()
	{
		// The TreeMap orders by grader number whatever the list order; when two graders share a
		// number, the later one in the list wins.
		Map<Integer, Grader> map = new TreeMap<>();
		for (Grader grader : getGraders())
		{
			map.put(grader.getGraderNumber(), grader);
		}
		return map;
	}

	public List<Grader> getGraders()
	{
		if (graders == null)
		{
			graders = new ArrayList<>();
		}
		return graders;
	}

	/**
	 * A grader is on one server only: it leaves the shed's other servers, and replaces a grader of
	 * the same number here.
	 */
	public Server addGrader(Grader grader, PackingShed<?> packingShed)
	{
		if (packingShed != null)
		{
			for (Server other : packingShed.getServers())
			{
				// Removes the number from every server of the shed, this one included when the
				// shed lists it, before the local replace. Objects.equals also lets a null grader
				// number match other null numbers.
				other.getGraders().removeIf(g -> Objects.equals(g.getGraderNumber(), grader.getGraderNumber()));
			}
		}
		getGraders().removeIf(g -> Objects.equals(g.getGraderNumber(), grader.getGraderNumber()));
		// Appended at the end of the list; getGradersMap sorts by number anyway.
		getGraders().add(grader);
		return this;
	}
}
