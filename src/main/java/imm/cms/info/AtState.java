/*
 * Holds an immutable snapshot of device status, including playback, errors, delivery progress,
 * server and MQTT connection state, heartbeat token, device process and license. Every field is
 * final and is set only through Builder. To change a value, call getBuilder, which copies all
 * fields into a fresh Builder; adjust the values and call create to get a new snapshot, leaving
 * the old one untouched. The Builder's defaults and setters replace null with UNKNOWN, IDLE, an
 * empty string or DeviceProcess.create(null), so the enum and String fields of a built snapshot
 * are never null.
 */
package imm.cms.info;

public class AtState {

    /**
     * Combines the simple class name with the identity hash in hex, for example
     * "AtState@1b6d3586". This lets toString output tell apart separate snapshot instances that
     * hold equal values.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    /* ---------------------- Public Member ---------------------------------------- */
    public final Player player;
    public final Error error;
    public final Delivery delivery;
    public final DeliveryType deliveryType;
    public final DeliveryResult deliveryResult;
    public final Server server;
    public final MQTT mqtt;
    public final String appVersion;
    public final int deliveryCount;
    public final int deliveryIndex;
    public final long deliverySize;
    public final String deliveryException;
    public final String hbToken;
    public final DeviceProcess deviceProcess;
    public final License license;

    /**
     * Private, so Builder.create is the only way to build a snapshot; it copies each builder field
     * one by one.
     */
    private AtState(final Builder builder) {
        this.player = builder.player;
        this.error = builder.error;
        this.delivery = builder.delivery;
        this.deliveryType = builder.deliveryType;
        this.deliveryResult = builder.deliveryResult;
        this.server = builder.server;
        this.mqtt = builder.mqtt;
        this.appVersion = builder.appVersion;
        this.deliveryCount = builder.deliveryCount;
        this.deliveryIndex = builder.deliveryIndex;
        this.deliverySize = builder.deliverySize;
        this.deliveryException = builder.deliveryException;
        this.hbToken = builder.hbToken;
        this.deviceProcess = builder.deviceProcess;
        this.license = builder.license;
    }

    @Override
    public String toString() {
        // Prints every field except appVersion and deviceProcess.
        return TAG + " {"
                + "player=" + player
                + ", error=" + error
                + ", delivery=" + delivery
                + ", deliveryType=" + deliveryType
                + ", deliveryResult=" + deliveryResult
                + ", server=" + server
                + ", mqtt=" + mqtt
                + ", deliveryCount=" + deliveryCount
                + ", deliveryIndex=" + deliveryIndex
                + ", deliverySize=" + deliverySize
                + ", deliveryException=" + deliveryException
                + ", hbToken=" + hbToken
                + ", license=" + license
                + "}";
    }



    /**
     * A mutable accumulator whose fields start at neutral defaults. Calling create on a fresh
     * builder gives a state where every enum is UNKNOWN, mqtt is IDLE, the counts and size are 0,
     * and the strings are empty.
     */
    public static class Builder {
        private Player player = Player.UNKNOWN;
        private Error error = Error.UNKNOWN;
        private Delivery delivery = Delivery.UNKNOWN;
        private DeliveryType deliveryType = DeliveryType.UNKNOWN;
        private DeliveryResult deliveryResult = DeliveryResult.UNKNOWN;
        private Server server = Server.UNKNOWN;
        /**
         * MQTT has no UNKNOWN constant, so IDLE serves as the default here and as the null
         * fallback.
         */
        private MQTT mqtt = MQTT.IDLE;
        private String appVersion = "";
        private int deliveryCount = 0;
        private int deliveryIndex = 0;
        private long deliverySize = 0;
        private String deliveryException = "";
        private String hbToken = "";
        private DeviceProcess deviceProcess = DeviceProcess.create(null);
        private License license = License.UNKNOWN;

        public static Builder newInstance() {
            return new Builder();
        }

        /**
         * Copies all fifteen fields of the given state, routing them through the null-normalising
         * setters. A null state produces the same result as a fresh builder.
         */
        public static Builder newInstance(AtState state) {
            return state == null ? newInstance() : newInstance()
                    .set(state.player)
                    .set(state.error)
                    .set(state.delivery)
                    .set(state.deliveryType)
                    .set(state.deliveryResult)
                    .set(state.server)
                    .set(state.mqtt)
                    .setAppVersion(state.appVersion)
                    .setDeliveryCount(state.deliveryCount)
                    .setDeliveryIndex(state.deliveryIndex)
                    .setDeliverySize(state.deliverySize)
                    .setDeliveryException(state.deliveryException)
                    .setHeartbeatToken(state.hbToken)
                    .set(state.deviceProcess)
                    .set(state.license)
                    ;
        }

        /**
         * Private, so callers must go through newInstance.
         */
        private Builder() { }

        /**
         * Can be called more than once; each call yields a separate AtState built from the
         * builder's current values.
         */
        public AtState create() {
            return new AtState(this);
        }

        /**
         * The set overloads are chosen by argument type. A bare null literal is therefore
         * ambiguous and will not compile, so a typed null is needed to reset a field to its
         * default.
         */
        public Builder set(final Player player) {
            this.player = (player == null) ? Player.UNKNOWN : player;
            return this;
        }

        public Builder set(final Error error) {
            this.error = (error == null) ? Error.UNKNOWN : error;
            return this;
        }

        public Builder set(final Delivery delivery) {
            this.delivery = (delivery == null) ? Delivery.UNKNOWN : delivery;
            return this;
        }

        public Builder set(final DeliveryType deliveryType) {
            this.deliveryType = (deliveryType == null) ? DeliveryType.UNKNOWN : deliveryType;
            return this;
        }

        public Builder set(final DeliveryResult deliveryResult) {
            this.deliveryResult = (deliveryResult == null) ? DeliveryResult.UNKNOWN : deliveryResult;
            return this;
        }

        public Builder set(final Server server) {
            this.server = (server == null) ? Server.UNKNOWN : server;
            return this;
        }

        public Builder set(final MQTT mqtt) {
            this.mqtt = (mqtt == null) ? MQTT.IDLE : mqtt;
            return this;
        }

        public Builder setAppVersion(final String appVersion) {
            this.appVersion = (appVersion == null) ? "" : appVersion;
            return this;
        }

        /**
         * The count, index and size are stored as given, with no range or sign checks; a negative
         * index or size passes straight through to the snapshot.
         */
        public Builder setDeliveryCount(final int deliveryCount) {
            this.deliveryCount = deliveryCount;
            return this;
        }

        public Builder setDeliveryIndex(final int deliveryIndex) {
            this.deliveryIndex = deliveryIndex;
            return this;
        }

        public Builder setDeliverySize(final long deliverySize) {
            this.deliverySize = deliverySize;
            return this;
        }

        public Builder setDeliveryException(final String deliveryException) {
            this.deliveryException = (deliveryException == null) ? "" : deliveryException;
            return this;
        }

        /**
         * Stores the token in the hbToken field and keeps an empty string in place of null.
         */
        public Builder setHeartbeatToken(final String token) {
            this.hbToken = (token == null) ? "" : token;
            return this;
        }

        /**
         * The null fallback calls DeviceProcess.create(null), the same call that sets the
         * builder's default.
         */
        public Builder set(final DeviceProcess device) {
            this.deviceProcess = (device == null) ? DeviceProcess.create(null) : device;
            return this;
        }

        public Builder set(final License license) {
            this.license = (license == null) ? License.UNKNOWN : license;
            return this;
        }


    }

    /**
     * Compares by identity against the constant, so an UNKNOWN license makes both this check and
     * isLicenseSTD return false.
     */
    public boolean isLicensePRO() {
        return this.license == License.PRO;
    }

    public boolean isLicenseSTD() {
        return this.license == License.STANDARD;
    }

    /**
     * desc holds a display label such as "Pro"; the constant names themselves are uppercase.
     */
    public enum License {

        PRO("Pro")
        , STANDARD("Standard")
        , UNKNOWN("Unknown")
        ;

        public final String desc;

        License(final String desc) {
            this.desc = desc;
        }
    }

    public enum Player {

        STANDBY("standby")
        , PLAYING("playing")
        , UNKNOWN("unknown")
        ;

        public final String value;

        Player(final String value) {
            this.value = value;
        }

    }

    /**
     * Each constant carries an hb string, for example "diskfull" for DISK_FULL.
     */
    public enum Error {

        UNKNOWN("unknown")
        , DISK_FULL("diskfull")
        ;

        public final String hb;

        Error(final String hb) {
            this.hb = hb;
        }

    }

    /**
     * Each constant pairs a readable desc with an hb code: "0" for STAND_BY, "1" for DISPATCHING
     * and an empty string for UNKNOWN.
     */
    public enum Delivery {

        STAND_BY("Standby", "0")
        , DISPATCHING("Dispatching", "1")
        , UNKNOWN("unknown", "")
        ;

        public final String desc;
        public final String hb;

        Delivery(final String desc, final String hb) {
            this.desc = desc;
            this.hb = hb;
        }

    }

    /**
     * INTERRUPT's hb string is "breaking", not "interrupt", so external text has to be matched
     * against hb rather than against the constant name.
     */
    public enum DeliveryType {

        DISPATCH("dispatch")
        , INTERRUPT("breaking")
        , IMPORT("import")
        , UNKNOWN("unknown")
        ;

        public final String hb;

        DeliveryType(final String hb) {
            this.hb = hb;
        }

    }

    /**
     * Success and failure are coded as "0" and "1" in hb.
     */
    public enum DeliveryResult {

        SUCCESS("0")
        , FAILURE("1")
        , UNKNOWN("")
        ;

        public final String hb;

        DeliveryResult(final String hb) {
            this.hb = hb;
        }

    }

    /**
     * CONNECTED, CONNECTING and PARAMETER_ERROR all share an empty value. Their value strings
     * cannot tell them apart, so they must be compared by constant.
     */
    public enum Server {

        UNAUTHORIZED("unauthorized")
        , UN_RECOGNIZED_CLIENT("unrecognizedclient")
        , READY("ready")
        , DISCONNECTED("disconnected")
        , CONNECTED("")
        , CONNECTING("")
        , PARAMETER_ERROR("")
        , UNKNOWN("unknown")
        ;

        public final String value;

        Server(final String value) {
            this.value = value;
        }

    }

    /**
     * All three constants carry an empty value, so only the constant itself distinguishes them.
     */
    public enum MQTT {

        IDLE("")
        , CONNECTING("")
        , CONNECTED("")
        ;

        public final String value;

        MQTT(final String value) {
            this.value = value;
        }

    }

    /**
     * Lets a caller derive a modified snapshot, for example
     * state.getBuilder().set(Player.PLAYING).create(). The original state is unchanged, and every
     * other field carries over.
     */
    public Builder getBuilder() {
        return Builder.newInstance(this);
    }
}
