/*
 * Sends an image file line by line as one message, where each retry attempt carries the next line.
 * writeFile expands a source text file into a send buffer that repeats every line assigned-retry
 * times, then sets assignedRetry to the total line count. getFileForImage resolves both files and
 * caches them in static maps that all instances share. buildWireMessage loads the send buffer
 * once, resets tries and Config to the line count, and picks the current line from assigned minus
 * remaining tries. Call setFileNumber(int) before generating the message so the send buffer
 * exists.
 */
package za.co.pelbeto.messaging.client.images;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.client.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import za.co.pelbeto.messaging.client.abstractions.TxMessage;
import za.co.pelbeto.messaging.client.enumerations.ServerCommands;
import za.co.pelbeto.messaging.client.responses.NoResponse;

@Log4j2
public class TransferImage
        extends TxMessage<TransferImage, NoResponse> {
  /**
   * Selects both the source and the send file, is appended to the id, and takes part in equals and
   * hashCode.
   */
  private int fileNumber;

  /**
   * Lines of the send buffer, indexed by attempt; it is kept out of both JSON and Java
   * serialization.
   */
  @JsonIgnore
  private transient String[] lines;
  /**
   * Becomes true only after a successful read of the send buffer, so a failed read is tried again
   * on the next build.
   */
  private boolean populated;
  private Double originalRetryCount;

  public TransferImage() {
    setAlwaysSucceed(true);
  }

  public TransferImage(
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
    setAlwaysSucceed(true);
    // Starts as the constructor's assigned retry; buildWireMessage later replaces it with the
    // buffer's line count.
    this.originalRetryCount = assignedRetry;
  }

  @Override
  public String generateId() {
    // Appending "_" and the file number gives transfers of different images distinct ids.
    return super.generateId() + "_" + fileNumber;
  }

  /**
   * Keyed by image number: imageFiles holds source files and imageSendingFiles holds expanded send
   * buffers.
   */
  private static final Map<Integer, File> imageFiles = new HashMap<>();
  private static final Map<Integer, File> imageSendingFiles = new HashMap<>();

  public TransferImage setFileNumber(int fileNumber) {
    this.fileNumber = fileNumber;
    try {
      // Floors the per-line repeat at 2: a null value, or a value such as 1.5 that truncates to 1,
      // becomes 2.0 before writeFile expands the file.
      if (getAssignedRetry() == null || getAssignedRetry().intValue() < 2) {
        setAssignedRetry(2.0);
      }
    } catch (Throwable ignored) {
      setAssignedRetry(2.0);
    }
    writeFile();
    return this;
  }

  public TransferImage setFileNumber(
      int fileNumber,
      boolean noWrite
  ) {
    // Sets only the number, skipping the retry floor and the expansion, so it relies on a send
    // buffer written earlier.
    this.fileNumber = fileNumber;
    return this;
  }

  public static File getFileForImage(
      int imageNumber,
      boolean... sending
  ) {
    // For image 5 this gives "grader_5.txt" for reading and "grader__send_5.txt" for sending; only
    // whether a sending argument is passed matters, not its value.
    var filename = "grader_" + (sending.length > 0 ? "_send_" : "") + imageNumber + ".txt";
    if (imageFiles.containsKey(imageNumber) && sending.length == 0) {
      return imageFiles.get(imageNumber);
    } else if (imageSendingFiles.containsKey(imageNumber) && sending.length > 0) {
      return imageSendingFiles.get(imageNumber);
    } else {
      try {
        // The base comes from the JWEBMP_ROOT_PATH property or environment variable, falling back
        // to the user's home directory; the files live under uwe/imagebuffers there.
        String userDir = Environment.getSystemPropertyOrEnvironment(
            "JWEBMP_ROOT_PATH",
            FileUtils.getUserDirectory()
                .getCanonicalPath()
        );
        File bufferDirectory = new File(userDir + "/uwe/imagebuffers/");
        log.trace("Checking for image file - " + bufferDirectory.getCanonicalPath());
        FileUtils.forceMkdirParent(bufferDirectory);
        FileUtils.forceMkdir(bufferDirectory);
        var imageFile = new File(FilenameUtils.concat(
            bufferDirectory.getCanonicalPath(),
            filename
        ));
        if (sending.length > 0) {
          try {
            imageFile = new File(FilenameUtils.concat(
                bufferDirectory.getCanonicalPath(),
                filename
            ));
            imageSendingFiles.put(
                imageNumber,
                imageFile
            );
          } catch (Throwable T) {
            log.error(
                "❌ Unable to write the send image file after couldn't find it -  {}",
                imageFile.getCanonicalPath(),
                T
            );
          }
          return imageSendingFiles.get(imageNumber);
        } else {
          // The path is cached whether or not the file exists, and later calls return it without
          // checking again.
          imageFiles.put(
              imageNumber,
              imageFile
          );
          log.trace("Fetching image - " + imageFile.getCanonicalPath() + " - Exists - " + imageFile.exists());
          return imageFiles.get(imageNumber);
        }
      } catch (Throwable e) {
        log.error(
              "❌ Unable to get file for image-\n",
              e
        );
        // Any failure, including failure to create the directory, is logged and returns null.
        return null;
      }
    }
  }

  public void writeFile(boolean... searchForSendingFile) {
    // Example: a 3-line source with assignedRetry 2 writes a,a,b,b,c,c to the send buffer and
    // leaves assignedRetry at 6.
    var sendingFile = getFileForImage(
        fileNumber,
        true
    );
    var readingFile = getFileForImage(fileNumber);
    int lineCount = 0;
    List<String> fileLines = null;
    try {
      // An unreadable source aborts with a RuntimeException before the send buffer is opened.
      fileLines = Files.readAllLines(readingFile.toPath());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Each source line is written once per assigned retry
    try (FileOutputStream fos = new FileOutputStream(sendingFile)) {
      for (String fileLine : fileLines) {
        for (int i = 0; i < getAssignedRetry(); i++) {
          fos.write((fileLine + "\n").getBytes(StandardCharsets.UTF_8));
          lineCount++;
        }
      }
    } catch (Throwable e) {
      log.error(
          "❌ Cannot read all lines from file into output",
          e
      );
    }
    // If writing fails partway, the failure is logged and assignedRetry becomes the count written
    // so far.
    setAssignedRetry((double) lineCount);
    try {
      // Reloading from the send buffer makes the array indices line up with attempt numbers.
      lines = Files.readAllLines(sendingFile.toPath())
                   .toArray(new String[0]);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void writeFile(File sendingFile) throws IOException {
    // An already loaded buffer is kept unchanged.
    if (lines != null && lines.length != 0) {
      return;
    }
    // A read failure leaves lines null and triggers regeneration; an empty send buffer yields an
    // empty, non-null array and skips it.
    try {
      lines = Files.readAllLines(getFileForImage(
                       fileNumber,
                       true
                   )
                   .toPath())
                   .toArray(new String[0]);
    } catch (IOException io) {
    }
    if (lines == null) {
      int lineCount = 0;
      try (FileOutputStream fos = new FileOutputStream(sendingFile)) {
        var fileLines = Files.readAllLines(getFileForImage(fileNumber).toPath());
        for (String fileLine : fileLines) {
          for (int i = 0; i < getAssignedRetry(); i++) {
            fos.write((fileLine + "\n").getBytes(StandardCharsets.UTF_8));
            lineCount++;
          }
        }
      } catch (Throwable e) {
        log.error(
            "❌ Cannot read all lines from file into output",
            e
        );
      }
      setAssignedRetry((double) lineCount);
      try {
        // After writing to the given file, lines are read back from the cached send-buffer path.
        lines = Files.readAllLines(getFileForImage(
                         fileNumber,
                         true
                     )
                     .toPath())
                     .toArray(new String[0]);
      } catch (IOException io) {
      }
    }
  }

  @Override
  public String generateMessage() {
    // The id is rebuilt on every call so it follows the current fileNumber.
    setId(generateId());
    String s = buildWireMessage();
    setPayload(s);
    return s;
  }

  @Override
  protected String buildWireMessage() {
    File fileForImage = getFileForImage(
        fileNumber,
        true
    );
    if (!populated) {
      try {
        var fileLines = FileUtils.readLines(
            fileForImage,
            StandardCharsets.UTF_8
        );
        lines = fileLines.toArray(new String[0]);
        populated = true;
        if (lines != null) {
          int total = lines.length;
          if (total > 0) {
            // Each attempt then consumes one line; an empty buffer leaves tries, retry counts and
            // Config unchanged.
            setTries(0);
            setOriginalRetryCount((double) total);
            setAssignedRetry((double) total);
            setConfig(new Config(
                total,
                getAssignedDelay(),
                getAssignedTimeout()
            ));
          }
        }
      }catch(Throwable e) {
        log.error(
        "❌ EXCEPTION on reading the file iterator - \n {}",
        ExceptionUtils.getStackTrace(e)
        );
      }
    }


    // Each attempt sends the line at its index, clamped to the available lines
    setMessageByAttemptSupplier(i -> {
      if (lines == null || lines.length == 0) {
        return "";
      }
      int idx = i;
      if (idx < 0) {
        idx = 0;
      }
      // With 6 lines, attempt 9 maps to index 5 and a negative attempt maps to index 0.
      if (idx >= lines.length) {
        idx = lines.length - 1;
      }
      String line = lines[idx];
      return line == null ? "" : line;
    });
    try {
      int lineIdx = (int) (getAssignedRetry() - getRemainingTries());
      var next = lines != null && lineIdx >= 0 && lineIdx < lines.length ? lines[lineIdx] : "";
      return next == null ? "" : next;
    } catch (Throwable T) {
      log.fatal(
      "❌ EXCEPTION on getting next message - \n {}",
      ExceptionUtils.getStackTrace(T)
      );
    }
    return "";
  }

  @Override
  public void onRetry(
      double retryCount,
      double totalRetries
  ) {
    super.onRetry(
        retryCount,
        totalRetries
    );
  }



  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TransferImage)) return false;
    // Equality needs the base-class fields to match as well as the same file number; hashCode
    // combines the same two parts.
    if (!super.equals(o)) return false;
    TransferImage that = (TransferImage) o;
    return fileNumber == that.fileNumber;
  }



  @Override
  public int hashCode() {
    return Objects.hash(
        super.hashCode(),
        fileNumber
    );
  }



  @Override
  public ServerCommands getCommand() {
    return ServerCommands.$NO;
  }



  @Override
  public Set<ServerCommands> getAckCommand() {
    // A new mutable set is returned on every call.
    return new HashSet<>(
        EnumSet.of(ServerCommands.$NO)
    );
  }



  @Override
  public NoResponse simulateResponse() {
    // The simulated reply carries no data and refers back to this message.
    return new NoResponse(
        null,
        this
    );
  }




  public Double getOriginalRetryCount() {
    return originalRetryCount;
  }



  public TransferImage setOriginalRetryCount(Double originalRetryCount) {
    this.originalRetryCount = originalRetryCount;
    return this;
  }
}
