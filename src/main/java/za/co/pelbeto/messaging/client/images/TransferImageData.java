/*
 * Builds a message from one line of a numbered image file. The wire message is the line at
 * lineNumber in the file named by getFileName, read from disk again on every build. It sends and
 * acknowledges $NO and simulates a NoResponse.
 */
package za.co.pelbeto.messaging.client.images;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.responses.NoResponse;

public class TransferImageData
		extends TxMessage<TransferImageData, NoResponse> {

	public TransferImageData() {
	}

	public TransferImageData(
			Integer assignedDelay,
			Double assignedRetry,
			Integer assignedTimeout,
			Double remainingTries,
			Integer comPort,
			Integer serverNumber
	) {
		super(
				assignedDelay,
				assignedRetry,
				assignedTimeout,
				remainingTries,
				comPort,
				serverNumber
		);
	}

	@JsonProperty
	private Integer imageNumber;

	@JsonProperty
	private Integer lineNumber;

	public String getFileName() {
		// The path is built from imageNumber; a null number produces "null" in the name.
		return "/opt/uwe/images/grader_new_" + imageNumber + ".txt";
	}

	@JsonIgnore
	@Override
	public String generateMessage() {
		setId(generateId());
		String s = buildWireMessage();
		setPayload(s);
		return s;
	}

	@Override
	protected String buildWireMessage() {
		String specific_line_text = null;
		try {
			// lineNumber is zero-based. Only IOException is caught (its stack trace is printed and
			// null is returned), so an index beyond the file throws from get.
			specific_line_text = Files.readAllLines(Paths.get(getFileName()))
			                          .get(lineNumber);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return specific_line_text;

	}

	@Override
	public ServerCommands getCommand() {
		return ServerCommands.$NO;
	}

	@Override
	public Set<ServerCommands> getAckCommand() {
		return new HashSet<>(EnumSet.of(ServerCommands.$NO));
	}

	@Override
	public NoResponse simulateResponse() {
		return new NoResponse(null, this);
	}


}
