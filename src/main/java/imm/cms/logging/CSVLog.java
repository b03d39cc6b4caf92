/*
 * Builds immutable log records for content playback and for touches, and turns each into one
 * comma-separated line with every column wrapped in double quotes. Callers fill a Builder through
 * chained setters, which replace null text with an empty string, null enums with UNKNOWN and
 * non-positive times with the TIMESTAMP_UNDEFINE sentinel. create() then copies the builder's
 * state into final public fields. toCSV() formats defined timestamps with the shared date pattern
 * and leaves undefined ones as empty columns, and toString() puts a per-instance tag in front of
 * that line.
 */
package imm.cms.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CSVLog {
  private static final String TAG = CSVLog.class.getSimpleName();

  private CSVLog() {
  }

  /**
   * Sentinel for an unset time; setters map any non-positive input to it, so zero or negative
   * milliseconds are never stored as a real time.
   */
  public static final long TIMESTAMP_UNDEFINE = Long.MIN_VALUE;
  /**
   * Second resolution on a 24-hour clock; SimpleDateFormat applies it in the JVM's default time
   * zone.
   */
  private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

  public static final boolean isUndefineTime(long timeMilli) {
    return timeMilli == TIMESTAMP_UNDEFINE;
  }

  /**
   * Common contract for records that can render themselves as a single CSV line.
   */
  public static interface Serialization {
    public String toCSV();
  }

  public static class Play implements Serialization {
    /**
     * Includes the identity hash code in hex, so two records with equal contents still print with
     * different tags.
     */
    private final String TAG = CSVLog.TAG + "." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Each constant's value is the exact text written to its CSV column, as in Event and Media;
     * UNKNOWN writes an empty column.
     */
    public static enum EventSource {
      PROGRAM("Program"),
      MEDIA("Media"),
      UNKNOWN("");

      public final String value;

      private EventSource(String value) {
        this.value = value == null ? "" : value;
      }
    }

    public static enum Event {
      START("Start"),
      END("End"),
      FORCE_END("ForceEnd"),
      UNKNOWN("");

      public final String value;

      private Event(String value) {
        this.value = value == null ? "" : value;
      }
    }

    public static enum Media {
      IMAGE("Image"),
      VIDEO("Video"),
      MARQUEE("Marquee"),
      WEB("Web"),
      STREAM("Stream"),
      YOUTUBE("YouTube"),
      HTML("Html"),
      PDF("Pdf"),
      UNKNOWN("");

      public final String value;

      private Media(String value) {
        this.value = value == null ? "" : value;
      }
    }

    /**
     * Mutable staging area for a Play. Defaults give UNKNOWN enums, empty strings, undefined times
     * and a duration of 0, so a record built with no setters writes 0 in its duration column
     * rather than leaving it empty.
     */
    public static class Builder {
      private EventSource eventSource = EventSource.UNKNOWN;
      private Event event = Event.UNKNOWN;
      private long timeFrom = TIMESTAMP_UNDEFINE;
      private long timeStart = TIMESTAMP_UNDEFINE;
      private long timeEnd = TIMESTAMP_UNDEFINE;
      private long timeDuration = 0;
      private String programFileName = "";
      private String programName = "";
      private Media media = Media.UNKNOWN;
      private String mediaFileName = "";
      private String mediaName = "";

      private Builder() {
      }

      public static Builder newInstance() {
        return new Builder();
      }

      public Play create() {
        return new Play(this);
      }

      /**
       * Copies every field, including the stored duration as is, so the duration is not
       * recomputed; a null argument leaves the builder unchanged.
       */
      public Builder set(Play other) {
        if (other == null) {
          return this;
        }
        eventSource = other.eventSource;
        event = other.event;
        timeFrom = other.timeFrom;
        timeStart = other.timeStart;
        timeEnd = other.timeEnd;
        timeDuration = other.timeDuration;
        programFileName = other.programFileName;
        programName = other.programName;
        media = other.media;
        mediaFileName = other.mediaFileName;
        mediaName = other.mediaName;
        return this;
      }

      public Builder setEventSource(EventSource eventSource) {
        this.eventSource = eventSource == null ? EventSource.UNKNOWN : eventSource;
        return this;
      }

      public Builder setEvent(Event event) {
        this.event = event == null ? Event.UNKNOWN : event;
        return this;
      }

      public Builder setTimeFrom(long timeMilli) {
        this.timeFrom = timeMilli <= 0 ? TIMESTAMP_UNDEFINE : timeMilli;
        return this;
      }

      /**
       * Setting either end of the interval recomputes the duration in whole seconds, truncated by
       * integer division; for example start 10000 and end 75500 give 65. If the other end is still
       * undefined, the duration becomes the sentinel and its column is written empty.
       */
      public Builder setTimeStart(long timeMilli) {
        this.timeStart = timeMilli <= 0 ? TIMESTAMP_UNDEFINE : timeMilli;
        if (isUndefineTime(timeStart) || isUndefineTime(timeEnd)) {
          timeDuration = TIMESTAMP_UNDEFINE;
        } else {
          timeDuration = (timeEnd - timeStart) / 1000;
        }

        return this;
      }

      /**
       * Mirrors setTimeStart, so the two may be called in either order; whichever runs last with
       * both ends defined sets the final duration.
       */
      public Builder setTimeEnd(long timeMilli) {
        this.timeEnd = timeMilli <= 0 ? TIMESTAMP_UNDEFINE : timeMilli;
        if (isUndefineTime(timeStart) || isUndefineTime(timeEnd)) {
          timeDuration = TIMESTAMP_UNDEFINE;
        } else {
          timeDuration = (timeEnd - timeStart) / 1000;
        }
        return this;
      }

      /**
       * Takes milliseconds and stores whole seconds, e.g. 2500 becomes 2; non-positive input
       * stores 0, not the sentinel. A later setTimeStart or setTimeEnd overwrites this value, and
       * this call overwrites one they computed.
       */
      public Builder setTimeDuration(long timeMilli) {
        this.timeDuration = timeMilli > 0 ? (timeMilli / 1000) : 0;
        return this;
      }

      public Builder setProgramFileName(String programFileName) {
        this.programFileName = programFileName == null ? "" : programFileName;
        return this;
      }

      public Builder setProgramName(String programName) {
        this.programName = programName == null ? "" : programName;
        return this;
      }

      public Builder setMedia(Media media) {
        this.media = media == null ? Media.UNKNOWN : media;
        return this;
      }

      public Builder setMediaFileName(String mediaFileName) {
        this.mediaFileName = mediaFileName == null ? "" : mediaFileName;
        return this;
      }

      public Builder setMediaName(String mediaName) {
        this.mediaName = mediaName == null ? "" : mediaName;
        return this;
      }

      public boolean isTimeFromDefined() {
        return timeFrom != TIMESTAMP_UNDEFINE;
      }

      public boolean isTimeStartDefined() {
        return timeStart != TIMESTAMP_UNDEFINE;
      }

      public boolean isTimeEndDefined() {
        return timeEnd != TIMESTAMP_UNDEFINE;
      }
    }

    public final EventSource eventSource;
    public final Event event;
    public final long timeFrom;
    public final long timeStart;
    public final long timeEnd;
    /**
     * Whole seconds, unlike the three timestamps, which are epoch milliseconds.
     */
    public final long timeDuration;
    public final String programFileName;
    public final String programName;
    public final Media media;
    public final String mediaFileName;
    public final String mediaName;

    /**
     * Copies the builder field by field, so later builder changes do not alter a record already
     * created.
     */
    private Play(Builder builder) {
      eventSource = builder.eventSource;
      event = builder.event;
      timeFrom = builder.timeFrom;
      timeStart = builder.timeStart;
      timeEnd = builder.timeEnd;
      timeDuration = builder.timeDuration;
      programFileName = builder.programFileName;
      programName = builder.programName;
      media = builder.media;
      mediaFileName = builder.mediaFileName;
      mediaName = builder.mediaName;
    }

    @Override
    public String toCSV() {
      // Eleven columns in fixed order: source, event, from, start, end, duration, program file,
      // program name, media, media file, media name.
      String csvStr;
      // A new formatter on each call, since SimpleDateFormat keeps mutable state while formatting.
      final SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);

      // Times are formatted only when defined. Duration is written as the plain number held, or
      // empty when undefined.
      csvStr = "\"" + eventSource.value + "\","
          + "\"" + event.value + "\","
          + "\"" + (isUndefineTime(timeFrom) ? "" : sdf.format(new Date(timeFrom))) + "\","
          + "\"" + (isUndefineTime(timeStart) ? "" : sdf.format(new Date(timeStart))) + "\","
          + "\"" + (isUndefineTime(timeEnd) ? "" : sdf.format(new Date(timeEnd))) + "\","
          + "\"" + (isUndefineTime(timeDuration) ? "" : timeDuration) + "\","
          + "\"" + programFileName + "\","
          + "\"" + programName + "\","
          + "\"" + media.value + "\","
          + "\"" + mediaFileName + "\","
          + "\"" + mediaName + "\"";
      return csvStr;
    }

    @Override
    public String toString() {
      return TAG + " " + toCSV();
    }

    public boolean isTimeFromDefined() {
      return timeFrom != TIMESTAMP_UNDEFINE;
    }

    public boolean isTimeStartDefined() {
      return timeStart != TIMESTAMP_UNDEFINE;
    }

    public boolean isTimeEndDefined() {
      return timeEnd != TIMESTAMP_UNDEFINE;
    }
  }

  public static class Touch implements Serialization {
    private final String TAG = CSVLog.TAG + "." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Same conventions as Play.Builder: null text becomes empty and a non-positive touch time
     * becomes the sentinel.
     */
    public static class Builder {
      private long timeTouch = TIMESTAMP_UNDEFINE;
      private String programFileName = "";
      private String programName = "";
      private String buttonName = "";

      private Builder() {
      }

      public static Builder newInstance() {
        return new Builder();
      }

      public Touch create() {
        return new Touch(this);
      }

      public Builder setTimeTouch(long timeMilli) {
        timeTouch = timeMilli <= 0 ? TIMESTAMP_UNDEFINE : timeMilli;
        return this;
      }

      public Builder setProgramFileName(String programFileName) {
        this.programFileName = programFileName == null ? "" : programFileName;
        return this;
      }

      public Builder setProgramName(String programName) {
        this.programName = programName == null ? "" : programName;
        return this;
      }

      public Builder setButtonName(String buttonFileName) {
        buttonName = buttonFileName == null ? "" : buttonFileName;
        return this;
      }
    }

    public final long timeTouch;
    public final String programFileName;
    public final String programName;
    public final String buttonName;

    private Touch(Builder builder) {
      timeTouch = builder.timeTouch;
      programFileName = builder.programFileName;
      programName = builder.programName;
      buttonName = builder.buttonName;
    }

    @Override
    public String toCSV() {
      String csvStr;
      final SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);

      // Four columns: touch time, program file, program name, button name; an undefined touch time
      // gives an empty first column.
      csvStr = "\"" + (isUndefineTime(timeTouch) ? "" : sdf.format(new Date(timeTouch))) + "\","
          + "\"" + programFileName + "\","
          + "\"" + programName + "\","
          + "\"" + buttonName + "\"";
      return csvStr;
    }

    @Override
    public String toString() {
      return TAG + " " + toCSV();
    }
  }
}
