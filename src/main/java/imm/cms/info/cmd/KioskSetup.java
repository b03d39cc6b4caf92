/*
 * Holds kiosk settings as read from text values: a mode, an idle timeout, a command to invoke with
 * its arguments, and a delay before invoking. Instances are built only through Builder, whose
 * setters normalize nulls to empty strings and convert the idle and delay seconds into
 * milliseconds. The invoke command and its arguments are joined into one command line and passed
 * to AndroidUtil.Cmd to test for or build am start and am startservice intents.
 */
package imm.cms.info.cmd;

import android.content.Intent;
import android.util.Log;

import imm.utils.AndroidUtil;

public class KioskSetup {
    public static final String  STAG = "KioskSetup";
    
    public final String mode;
    public final String idle;
    public final long   idleInMs;
    public final String invoke;
    public final String invokeArgs;
    public final String invokeSingle;
    public final String invokeDelay;
    public final long   invokeDelayInMs;
    
    private KioskSetup(Builder builder) {
        this.mode = builder.mode;
        this.idle = builder.idle;
        this.idleInMs = builder.idleInMs;
        this.invoke = builder.invoke;
        this.invokeArgs = builder.invokeArgs;
        this.invokeSingle = builder.invokeSingle;
        this.invokeDelay = builder.invokeDelay;
        this.invokeDelayInMs = builder.invokeDelayInMs;
    }
    
    /**
     * Compares only the raw strings, not the derived millisecond values. This overload takes a
     * KioskSetup, so calls made through an Object reference use Object.equals instead.
     */
    public boolean equals(KioskSetup kiosk) {
        if (kiosk == null) return false;
        else if (this.mode.equals(kiosk.mode) && this.idle.equals(kiosk.idle) && this.invoke.equals(kiosk.invoke) && this.invokeArgs.equals(kiosk.invokeArgs) && this.invokeSingle.equals(kiosk.invokeSingle) && this.invokeDelay.equals(kiosk.invokeDelay)) return true;
        else return false;
    }
    
    @Override
    public String toString() {
        String c = this.getClass().getSimpleName();
        c += "{mode=" + mode;
        c += ", idle=" + idle;
        c += ", invoke=" + invoke;
        c += ", invokeArgs=" + invokeArgs;
        c += ", invokeSingle=" + invokeSingle;
        c += ", invokeDelay=" + invokeDelay;
        c += "}";
        return c;
    }
    
    /**
     * Only the exact text "1" enables kiosk mode; empty, "0" or " 1" do not.
     */
    public boolean isEnable() {
        return mode.equals("1");
    }
    
    /**
     * These four helpers all hand the same joined command line to AndroidUtil.Cmd.
     */
    public Intent getInvokeAmStartIntent() { return AndroidUtil.Cmd.toAmStartIntent(getInvokeCmd()); }
    
    public Intent getInvokeAmStartServiceIntent() { return AndroidUtil.Cmd.toAmStartServiceIntent(getInvokeCmd()); }
    
    public boolean isInvokeAmStart() { return AndroidUtil.Cmd.isAmStart(getInvokeCmd()); }
    
    public boolean isInvokeAmStartService() { return AndroidUtil.Cmd.isAmStartService(getInvokeCmd()); }
    
    /** The invoke command followed by its arguments, as one command line. */
    private String getInvokeCmd() { return invokeArgs.isEmpty() ? invoke : invoke + " " + invokeArgs; }
    
    /**
     * Collects settings before create; fields left unset keep the defaults below, so every string
     * in the built object is non-null.
     */
    public static class Builder {
        private String  mode           = "";
        private String  idle           = "";
        /**
         * 180 seconds, the idle timeout used when none is set or the text is not an int.
         */
        private long    idleInMs       = 180000;
        private String  invoke         = "";
        private String  invokeArgs     = "";
        private String  invokeSingle   = "";
        private String  invokeDelay    = "";
        private long    invokeDelayInMs = 0;
        
        public static Builder newInstance() { return new Builder(); }
        
        private Builder() {}
        
        public KioskSetup create() { return new KioskSetup(this); }
        
        public Builder setMode(String mode) {
            this.mode = mode != null ? mode : "";
            return this;
        }
        
        /**
         * Takes seconds as text: "60" gives 60000 ms, "-5" gives 0, and non-numeric text logs a
         * warning and falls back to 180000.
         */
        public Builder setIdle(String idle) {
            this.idle = idle != null ? idle : "";
            try {
                this.idleInMs = Integer.parseInt(this.idle);
                // Multiplied as long, so large second counts do not overflow int.
                this.idleInMs = this.idleInMs >= 0 ? this.idleInMs * 1000 : 0;
            } catch (NumberFormatException e) {
                Log.w(STAG, "setIdle(): " + e);
                this.idleInMs = 180000;
            }
            return this;
        }
        
        public Builder setInvoke(String invoke) {
            this.invoke = invoke != null ? invoke : "";
            return this;
        }
        
        public Builder setInvokeArgs(String args) {
            this.invokeArgs = args != null ? args : "";
            return this;
        }
        
        public Builder setInvokeSingle(String invokeSingle) {
            this.invokeSingle = invokeSingle != null ? invokeSingle : "";
            return this;
        }
        
        /**
         * Takes seconds as text: "10" gives 10000 ms, while negative or non-numeric text gives 0.
         */
        public Builder setInvokeDelay(String invokeDelay) {
            this.invokeDelay = invokeDelay != null ? invokeDelay : "";
            try {
                this.invokeDelayInMs = Integer.parseInt(this.invokeDelay);
                this.invokeDelayInMs = this.invokeDelayInMs < 0 ? 0 : this.invokeDelayInMs * 1000;
            } catch (NumberFormatException e) {
                Log.w(STAG, "setInvokeDelay(): " + e);
                this.invokeDelayInMs = 0;
            }
            return this;
        }
    }
}
