/*
 * Defines the JSON messages exchanged with a server over MQTT, plus connection settings and topic
 * names. Outgoing messages (Pub) are assembled with builders that fill in defaults, and Gson's
 * @SerializedName annotations set their JSON keys. Incoming messages (Sub) are read by static
 * parseData methods that parse the payload with Gson. When the result is null, malformed or
 * missing fields, they return an instance rebuilt through a private copy constructor that replaces
 * absent values with empty ones. Cmd carries only the Name field and is the base of the specific
 * request types, and Server lists request-name strings.
 */
package imm.cms.mqtt;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import imm.utils.data.JsonHelper;
import imm.utils.data.JsonSerialization;

import java.util.ArrayList;
import java.util.List;

public class MqttAPI {
  private static final String STAG = MqttAPI.class.getSimpleName();

  protected static final String PASSWORD = "YOUR_MQTT_PASSWORD";
  protected static final String USERNAME = "SignageClient";

  /**
   * The MQTT protocol counts the keep-alive interval in seconds.
   */
  protected static final int CLIENT_KEEP_ALIVE_INTERVAL = 60;
  /**
   * QoS 2 is the MQTT level that delivers each message exactly once, using a four-step handshake.
   */
  protected static final int CLIENT_QOS = 2;

  /**
   * Topic names: one on the server path and several nested under the client path for RSS, offline
   * and online messages.
   */
  protected static final String SERVER = "ais/psn/psserver";
  protected static final String CLIENT = "ais/psn/psclient";
  protected static final String CLIENT_RSS = "ais/psn/psclient/rss";
  protected static final String CLIENT_OFFLINE = "ais/psn/psclient/offline";
  protected static final String CLIENT_ONLINE = "ais/psn/psclient/online";

  public static class Pub {
    private static final String STAG = MqttAPI.STAG + "." + Pub.class.getSimpleName();

    /**
     * With Gson's key names the payload has the shape
     * {"Name":"SubscribeRssRequest","Object":{"ClientId":...,"RssIds":[...]}}; the name is fixed
     * in the constructor and has no setter.
     */
    public static class GetRss extends JsonSerialization {
      private static final String STAG = Pub.STAG + "." + GetRss.class.getSimpleName();

      public static class Object extends JsonSerialization {
        private static final String STAG = GetRss.STAG + "." + Object.class.getSimpleName();

        public static class Builder {
          private Builder() {
          }

          public static Builder newInstance() {
            return new Builder();
          }

          public Object create() {
            return new Object(this);
          }

          /**
           * Kept in insertion order and free of null, empty and duplicate IDs by addRssID.
           */
          private String clientID = "";
          private final List<String> rssIds = new ArrayList<String>();

          public Builder setClientID(String clientID) {
            this.clientID = clientID == null ? "" : clientID;
            return this;
          }

          /**
           * Skips null or empty IDs and, after a linear scan of the list, any ID already present;
           * adding "a", "b", "a" leaves ["a", "b"].
           */
          public Builder addRssID(String rssID) {
            if (rssID == null || rssID.isEmpty()) {
              return this;
            }

            for (final String item : rssIds) {
              if (item.equals(rssID)) {
                return this;
              }
            }

            rssIds.add(rssID);

            return this;
          }

          public Builder clearRssID() {
            rssIds.clear();
            return this;
          }
        }

        @SerializedName("ClientId")
        public final String clientID;

        @SerializedName("RssIds")
        private final List<String> rssIds;

        /**
         * Copies the builder's list, so IDs added or cleared on the builder afterwards do not
         * change this object.
         */
        private Object(Builder builder) {
          clientID = builder.clientID;
          rssIds = new ArrayList<String>(builder.rssIds);
        }

        public List<String> getRssIds() {
          return JsonHelper.normalize(rssIds);
        }

        /**
         * Gives 0 when the list is null instead of throwing.
         */
        public int getRssIdsCount() {
          return rssIds == null ? 0 : rssIds.size();
        }

        @Override
        public String toString() {
          return STAG + " " + toJson();
        }
      }

      public static class Builder {
        private Builder() {
        }

        public static Builder newInstance() {
          return new Builder();
        }

        public GetRss create() {
          return new GetRss(this);
        }

        /**
         * Starts as an empty Object with no client ID and no RSS IDs, so create() never yields a
         * null object; set(null) resets to the same default.
         */
        private Object object = Object.Builder.newInstance().create();

        public Builder set(Object object) {
          this.object = (object == null ? Object.Builder.newInstance().create() : object);
          return this;
        }
      }

      @SerializedName("Name")
      public final String name;

      @SerializedName("Object")
      public final Object object;

      private GetRss(Builder builder) {
        name = "SubscribeRssRequest";
        object = builder.object;
      }

      @Override
      public String toString() {
        return STAG + " " + toJson();
      }
    }
  }

  public static class Sub {
    private static final String STAG = MqttAPI.STAG + "." + Sub.class.getSimpleName();

    /**
     * Adds a single Item under the "Object" key to the Name inherited from Cmd.
     */
    public static class ReqRss extends Cmd {
      private static final String STAG = Sub.STAG + "." + ReqRss.class.getSimpleName();

      public static class Item extends JsonSerialization {
        private static final String STAG = ReqRss.STAG + "." + Item.class.getSimpleName();

        @SerializedName("LastUpdate")
        public final String lastUpdate;

        @SerializedName("RssId")
        public final String rssId;

        @SerializedName("Titles")
        private final List<String> titles;

        /**
         * A null source yields an item built from empty text and a null titles list, each passed
         * through JsonHelper.normalize.
         */
        private Item(Item item) {
          lastUpdate = JsonHelper.normalize(item == null ? "" : item.lastUpdate);
          rssId = JsonHelper.normalize(item == null ? "" : item.rssId);
          titles = JsonHelper.normalize(item == null ? null : item.titles);
        }

        public List<String> getTitles() {
          return JsonHelper.normalize(titles);
        }

        /**
         * Reads the raw field, so it gives 0 when titles is null, as for an Item Gson built from a
         * payload without that key.
         */
        public int getTitleCount() {
          return titles == null ? 0 : titles.size();
        }

        @Override
        public String toString() {
          return STAG + " " + toJson();
        }
      }

      /**
       * Gson yields null for an empty payload, so that case and a syntax error both return a
       * default message with an empty name and an empty Item. A parsed message missing Name or
       * Object is rebuilt so those fields get the same defaults, while a complete one is returned
       * as parsed.
       */
      public static ReqRss parseData(String payload) {
        try {
          ReqRss msg = new Gson().fromJson(payload, new TypeToken<ReqRss>() {
          }.getType());
          if (msg == null) {
            msg = new ReqRss(null);
          } else if (msg.name == null || msg.object == null) {
            msg = new ReqRss(msg);
          }
          return msg;
        } catch (JsonSyntaxException e) {
          Log.w(STAG, "parseData(): " + e);
          return new ReqRss(null);
        }
      }

      @SerializedName("Object")
      public final Item object;

      /**
       * super(msg) fills the name, defaulting to an empty string; the item is kept or replaced
       * with an empty default.
       */
      private ReqRss(ReqRss msg) {
        super(msg);
        object = (msg == null || msg.object == null) ? new Item(null) : msg.object;
      }

      @Override
      public String toString() {
        return STAG + " " + toJson();
      }
    }

    public static class ReqSysInfo extends Cmd {
      private static final String STAG = Sub.STAG + "." + ReqSysInfo.class.getSimpleName();

      /**
       * Always passes the parsed message through the constructor, because Gson skips transient
       * fields and the five flags exist only once the constructor derives them from object; a null
       * parse or a syntax error gives all flags false.
       */
      public static ReqSysInfo parseData(String payload) {
        try {
          ReqSysInfo msg = new Gson().fromJson(payload, new TypeToken<ReqSysInfo>() {
          }.getType());
          return new ReqSysInfo(msg);
        } catch (JsonSyntaxException e) {
          Log.w(STAG, "parseData(): " + e);
          return new ReqSysInfo(null);
        }
      }

      @SerializedName("Object")
      public final String object;
      public final transient boolean platformInfo;
      public final transient boolean network;
      public final transient boolean processes;
      public final transient boolean hdSmart;
      public final transient boolean hardwareSensors;

      /**
       * Flags are read by position in this order: platformInfo, network, processes, hdSmart,
       * hardwareSensors. Only an exact "1" sets a flag, so for "1|0|1" the first and third are
       * true and the rest false. An empty string splits into one empty element, so every flag
       * stays false, and missing trailing positions are false too.
       */
      private ReqSysInfo(ReqSysInfo ori) {
        super(ori);

        object = ori == null || ori.object == null ? "" : ori.object;

        // "|"-separated flags, "1" means requested
        final String[] flags = object.split("\\|");
        platformInfo = flags.length > 0 && flags[0].equals("1") ? true : false;
        network = flags.length > 1 && flags[1].equals("1") ? true : false;
        processes = flags.length > 2 && flags[2].equals("1") ? true : false;
        hdSmart = flags.length > 3 && flags[3].equals("1") ? true : false;
        hardwareSensors = flags.length > 4 && flags[4].equals("1") ? true : false;
      }

      @Override
      public String toString() {
        return STAG + " " + toJson();
      }
    }

    /**
     * Base message holding only Name; parseData reads any payload just for its name, and ReqRss
     * and ReqSysInfo extend it to add their Object field.
     */
    public static class Cmd extends JsonSerialization {
      private static final String STAG = Sub.STAG + "." + Cmd.class.getSimpleName();

      /**
       * Returns a message whose name is never null: a null result or a syntax error gives an empty
       * name, and a parsed message without Name is rebuilt with one.
       */
      public static Cmd parseData(String payload) {
        try {
          Cmd msg = new Gson().fromJson(payload, new TypeToken<Cmd>() {
          }.getType());
          if (msg == null) {
            msg = new Cmd(null);
          } else if (msg.name == null) {
            msg = new Cmd(msg);
          }
          return msg;
        } catch (JsonSyntaxException e) {
          Log.w(STAG, "parseData(): " + e);
          return new Cmd(null);
        }
      }

      @SerializedName("Name")
      public final String name;

      /**
       * Private, yet callable from ReqRss and ReqSysInfo, because Java allows access to private
       * members within the same top-level class.
       */
      private Cmd(Cmd msg) {
        name = msg == null || msg.name == null ? "" : msg.name;
      }

      @Override
      public String toString() {
        return STAG + " " + toJson();
      }
    }
  }

  /**
   * Holds request-name string constants and nothing else.
   */
  public static class Server {
    public static final String REQ_UPLOAD_CLIENT_LOG = "UploadRecentClientLog";
    public static final String REQ_POWER_ON = "PowerOn";
    public static final String REQ_REBOOT = "Reboot";
    public static final String REQ_SHUTDOWN = "Shutdown";
    public static final String REQ_WAKE_UP = "WakeUp";
    public static final String REQ_SEND_ONLINE_MESSAGE = "SendOnlineMessage";
    public static final String REQ_SEND_HEARTBEAT = "SendHeartbeat";
    public static final String REQ_SEND_HEARTBEAT_SYNC = "SendHeartbeatSync";
    public static final String REQ_UPLOAD_SCREENSHOT = "UploadScreenshot";
    public static final String REQ_UPLOAD_SYSTEM_INFO = "UploadSystemInfo";
    public static final String REQ_DEVICE_CREATED = "DeviceCreated";
    public static final String REQ_DEVICE_REMOVED = "DeviceRemoved";

    public static final String REQ_GET_DISPATCH = "GetDispatch";
    public static final String REQ_CHECK_VERSION = "CheckVersion";
    public static final String REQ_EMERGENCY_MARQUEE = "EmergencyMarquee";
    public static final String REQ_PUBLISH_RSS_REQUEST = "PublishRssRequest";

    public static final String REQ_DEVICE_MODIFIED = "DeviceModified";
    public static final String REQ_CLEAN_SPACE = "ClearSpace";
  }
}
