/*
 * Holds the immutable settings for reaching one server: scheme, host name, port, an SSL
 * verification flag, a client ID and an AES object. The nested Builder is the only way to create
 * it, and create() copies the builder's fields into final fields and builds hostUrl once.
 * getBuilder() seeds a new Builder from an existing config, so a changed copy can be made without
 * touching the original. Builder setters turn null strings into "" and ignore invalid ports after
 * logging a warning, so a config never holds null strings.
 */
package imm.ushops.config;

import android.util.Log;

import imm.utils.data.AES;
import imm.utils.data.PatternUtil;

// AT-USS configuration.
public class AtUssConfig
{
    /* TAG member */
    private static final String STAG = AtUssConfig.class.getSimpleName();
    /**
     * Per-instance tag that adds the identity hash, so toString output tells instances apart; the
     * static Builder logs with STAG because it has no instance.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    
    public final String hostScheme;
    public final String hostName;
    public final int hostPort;
    
    public final String hostUrl;
    private static final String SCHEME_HTTPS = "https://";
        
    public final boolean enableSSLVerify;
    public final String clientID;
    
    public final AES licCryptology;
    
    private AtUssConfig(Builder builder)
    {
        hostScheme  = builder.hostScheme;
        hostName    = builder.hostName;
        hostPort    = builder.hostPort;
        
        // Built by plain concatenation with ':' before the port, so an empty host name still gives
        // a string ending in ":443" by default; isHostValid is what catches that.
        hostUrl = hostScheme + hostName + ':' + hostPort;
        
        enableSSLVerify = builder.enableSSLVerify;
        clientID        = builder.clientID;
        
        licCryptology   = builder.licCryptology;
    }
    
    @Override
    public String toString()
    {
        return TAG + "{HOST=" + hostUrl + ", ID=" + clientID + '}';
    }
    
    public Builder getBuilder()
    {
        // The returned builder starts with all six settings of this config; changing it and
        // calling create() yields a new config and leaves this one unchanged.
        return Builder.newInstance(this);
    }
    
    public boolean isHostValid()
    {
        return PatternUtil.isValidUrl(hostUrl);
    }
    
    public static class Builder
    {
        /**
         * Defaults: HTTPS scheme, port 443, SSL verification on, and empty host name and client
         * ID.
         */
        private String hostScheme       = SCHEME_HTTPS;
        private String hostName         = "";
        private int hostPort            = 443;
        
        private boolean enableSSLVerify = true;
        private String clientID         = "";
        
        /**
         * Same value that setLicense(null) substitutes, so licCryptology is never null in a built
         * config.
         */
        private AES licCryptology       = new AES(null, null, null);
        
        public static Builder newInstance() { return new Builder(); }
        
        public static Builder newInstance(AtUssConfig config)
        {
            // A null config gives a builder with the defaults.
            if (null == config) { return newInstance(); }
            
            // setHostScheme is private, so copying an existing config is the only way the scheme
            // leaves its default.
            return newInstance()
                .setHostScheme(config.hostScheme)
                .setHostName(config.hostName)
                .setHostPort(config.hostPort)
                .setClientID(config.clientID)
                .enableSSLVerify(config.enableSSLVerify)
                .setLicense(config.licCryptology);
        }
        
        private Builder() { }
        
        public AtUssConfig create()
        {
            return new AtUssConfig(this);
        }
        
        private Builder setHostScheme(String var)
        {
            hostScheme = (null == var)? "" : var;
            return this;
        }
        
        public Builder setHostName(String var)
        {
            hostName = (null == var)? "" : var;
            return this;
        }
        
        /**
         * A string that does not parse as an int, including null, is logged and ignored, and the
         * previous port is kept.
         */
        public Builder setHostPort(String var)
        {
            try
            {
                // Delegates to the int overload so the same range check applies.
                return setHostPort(Integer.parseInt(var));
            }
            catch (NumberFormatException x)
            {
                Log.w(STAG, "setHostPort(): " + var);
                return this;
            }
        }
        
        public Builder setHostPort(int var)
        {
            // A port that PatternUtil rejects is logged and dropped, e.g. after setHostPort(8080)
            // a rejected value leaves 8080 in place.
            if (PatternUtil.isValidPort(var))
            {
                hostPort = var;
            }
            else
            {
                Log.w(STAG, "setHostPort(): " + var);
            }
            
            return this;
        }
        
        public Builder enableSSLVerify(boolean var)
        {
            enableSSLVerify = var;
            return this;
        }
        
        public Builder setClientID(String var)
        {
            clientID = (null == var)? "" : var;
            return this;
        }
        
        public Builder setLicense(AES aes)
        {
            licCryptology = (null == aes)? new AES(null, null, null) : aes;
            return this;
        }
    }
}
