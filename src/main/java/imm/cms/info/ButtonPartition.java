/*
 * Describes a button partition: a PartitionInfo whose builder fixes the type to BUTTON and major
 * to false. It carries two appearance records (normal and pressed), raw command strings for
 * program, partition and playlist actions, an API URL and a package command. Appearance records
 * are built with Info.Builder, handed to ButtonPartition.Builder and exposed unchanged. Command
 * strings are stored as given and only turned into ProgramCMD or PlaylistCMD values when a getter
 * is called, so unrecognised text is kept and reported as UNKNOWN. The package command name and
 * arguments are joined into one command line before AndroidUtil.Cmd turns it into an Intent or
 * tests its kind.
 */
package imm.cms.info;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import imm.cms.enums.EnumAlignType;
import imm.cms.enums.EnumPartitionType;
import imm.cms.enums.EnumTextStyle;
import imm.utils.AndroidUtil;

public class ButtonPartition extends PartitionInfo {

    /**
     * Log tag of the class name plus the identity hash in hex, so log lines from different
     * instances can be told apart.
     */
    private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

    /**
     * Which appearance an Info record applies to; each constant holds the text code that
     * getInstance matches.
     */
    public enum State {
        NORMAL("0"),
        PRESSED("1"),
        UNKNOWN("");

        public final String value;

        State(String value) { this.value = (value != null) ? value : ""; }

        /**
         * Exact, case-sensitive match on the code: "0" gives NORMAL, "1" gives PRESSED, and null
         * or anything else, such as "2" or " 0", gives UNKNOWN.
         */
        public static State getInstance(String value) {
            if (value == null) {
                return UNKNOWN;

            } else if (value.equals(NORMAL.value)) {
                return NORMAL;

            } else if (value.equals(PRESSED.value)) {
                return PRESSED;

            } else {
                return UNKNOWN;
            }
        }
    }

    /**
     * Immutable appearance of the button in one state; its fields start at the defaults set in the
     * instance initializer and can only be changed through Info.Builder.
     */
    public static class Info {

        public static class Builder {

            /**
             * Here getSimpleName() yields "Builder", so builder log lines are told apart only by
             * the hash.
             */
            private final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());

            /**
             * Scratch record that the setters write into; create() copies it, so later setter
             * calls on the same builder don't change records already created.
             */
            private final Info mInfo;

            private Builder() {
                mInfo = new Info();
            }

            public static Builder newInstance() { return new Builder(); }

            public Builder setState(String state) {
                mInfo.mState = State.getInstance(state);
                return this;
            }

            public Builder setText(String text) {
                mInfo.mText = (text != null) ? text : "";
                return this;
            }

            public Builder setFontFamily(String fontFamily) {
                mInfo.mFontFamily = (fontFamily != null) ? fontFamily : "";
                return this;
            }

            /**
             * A positive number is stored and zero or a negative number resets to 32. Text that
             * doesn't parse, null included, is logged and leaves the previous size, e.g. "abc"
             * after "20" keeps 20.
             */
            public Builder setFontSize(String fontSize) {
                try {
                    int value = Integer.parseInt(fontSize);
                    mInfo.mFontSize = (value > 0) ? value : 32;

                } catch (NumberFormatException e) {
                    Log.w(TAG, "setFontSize(): " + e);
                }

                return this;
            }

            public Builder setAlignType(String value) {
                mInfo.mAlignType = EnumAlignType.getInstance(value);
                return this;
            }

            public Builder setTypeface(String value) {
                mInfo.mTypeface = EnumTextStyle.getInstance(value);
                return this;
            }

            /**
             * On any failure from Color.parseColor the warning is logged and the earlier colour,
             * black by default, is kept.
             */
            public Builder setFontColor(String fontColor) {
                try {
                    mInfo.mFontColor = Color.parseColor(fontColor);

                } catch (Exception e) {
                    Log.w(TAG, "setFontColor(): " + e);
                }
                return this;
            }

            /**
             * Same handling as setFontColor; a failed parse leaves the previous colour, white by
             * default.
             */
            public Builder setBackgroundColor(String bgColor) {
                try {
                    mInfo.mBackgroundColor = Color.parseColor(bgColor);

                } catch (Exception e) {
                    Log.w(TAG, "setBackgroundColor(): " + e);
                }
                return this;
            }

            public Builder setBackgroundPath(String bgPath) {
                mInfo.mBackgroundPath = (bgPath != null) ? bgPath : "";
                return this;
            }

            /**
             * Field-by-field copy into a fresh Info, so each call returns an independent record;
             * every copied value is an enum, an int or a String.
             */
            public Info create() {
                Info i = new Info();
                i.mState = mInfo.mState;
                i.mText = mInfo.mText;
                i.mFontFamily = mInfo.mFontFamily;
                i.mFontSize = mInfo.mFontSize;
                i.mAlignType = mInfo.mAlignType;
                i.mTypeface = mInfo.mTypeface;
                i.mFontColor = mInfo.mFontColor;
                i.mBackgroundColor = mInfo.mBackgroundColor;
                i.mBackgroundPath = mInfo.mBackgroundPath;
                return i;
            }
        }

        private Info() {}

        public State getState() { return mState; }
        public String getText() { return mText; }
        public String getFontFamily() { return mFontFamily; }
        public int getFontSize() { return mFontSize; }
        public EnumAlignType getAlignType() { return mAlignType; }
        public EnumTextStyle getTypeface() { return mTypeface; }
        public int getFontColor() { return mFontColor; }
        public int getBackgroundColor() { return mBackgroundColor; }
        public String getBackgroundPath() { return mBackgroundPath; }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append("{");
            sb.append("state=").append(mState);
            sb.append(", text=").append(mText);
            sb.append(", family=").append(mFontFamily);
            sb.append(", size=").append(mFontSize);
            sb.append(", align=").append(mAlignType);
            sb.append(", style=").append(mTypeface);
            sb.append(", color=").append(Integer.toHexString(mFontColor));
            sb.append(", bgColor=").append(Integer.toHexString(mBackgroundColor));
            sb.append(", bgPath=").append(mBackgroundPath);
            sb.append("}");

            return sb.toString();
        }

        private State mState;
        private String mText;
        private String mFontFamily;
        private int mFontSize;
        private EnumAlignType mAlignType;
        private EnumTextStyle mTypeface;
        private int mFontColor;
        private int mBackgroundColor;
        private String mBackgroundPath;

        {
            mState = State.UNKNOWN;
            mText = "";
            mFontFamily = "";
            mFontSize = 32;
            mAlignType = EnumAlignType.UNKNOWN;
            mTypeface = EnumTextStyle.UNKNOWN;
            mFontColor = Color.BLACK;
            mBackgroundColor = Color.WHITE;
            mBackgroundPath = "";
        }
    }

    /**
     * Fills in the button's own fields; the inherited setters are overridden only to return this
     * subclass type so calls can be chained.
     */
    public static class Builder extends PartitionInfo.Builder {
		
		public final static Builder newInstance() { return new Builder(); }

        private Info infoNormal;
        private Info infoPressed;
        private String programCMD;
        private String partitionCMD;
        private String playlistCMD;
        private String apiUrl;
        private String packageCmdName;
        private String packageCmdArgs;

        /**
         * Both appearance records start as all-default Info with UNKNOWN state, and the command
         * strings start empty or at the UNKNOWN codes, so no field of the built partition is null.
         */
        private Builder() {
            super();
            infoNormal = Info.Builder.newInstance().setState(null).create();
            infoPressed = Info.Builder.newInstance().setState(null).create();
            programCMD = ProgramCMD.UNKNOWN.value;
            partitionCMD = "";
            playlistCMD = PlaylistCMD.UNKNOWN.value;
            apiUrl = "";
            packageCmdName = "";
            packageCmdArgs = "";
        }

        /**
         * Type and major are forced here, after any caller setting, so every ButtonPartition is a
         * non-major BUTTON partition.
         */
        @Override
		public ButtonPartition create() {
            super.setType(EnumPartitionType.BUTTON);
			super.setMajor(false);
			return new ButtonPartition(this);
		}

        @Override
		public Builder setId(String id) {
			super.setId(id);
			return this;
		}

        @Override
		public Builder setName(String name) {
			super.setName(name);
			return this;
		}

        @Override
		public Builder setParam(Param param) {
			super.setParam(param);
			return this;
		}

		/**
		 * Null resets to an all-default record rather than storing null; setInfoPressed does the
		 * same.
		 */
		public Builder setInfoNormal(Info infoNormal) {
            this.infoNormal = (infoNormal != null) ? infoNormal :
                    Info.Builder.newInstance().setState(null).create();
			return this;
		}

		public Builder setInfoPressed(Info infoPressed) {
            this.infoPressed = (infoPressed != null) ? infoPressed :
                    Info.Builder.newInstance().setState(null).create();
			return this;
		}

		/**
		 * The string is kept verbatim and isn't checked against ProgramCMD here, so "%FOO%" is
		 * stored and later reads back as UNKNOWN from getProgramCMD().
		 */
		public Builder setProgramCMD(String cmd) {
			this.programCMD = (cmd != null) ? cmd : "";
			return this;
		}
		
		public Builder setPartitionCMD(String cmd) {
			this.partitionCMD = (cmd != null) ? cmd : "";
			return this;
		}

		public Builder setPlaylistCMD(String cmd) {
			this.playlistCMD = (cmd != null) ? cmd : "";
			return this;
		}

		public Builder setApiUrl(String apiUrl) {
			this.apiUrl = (apiUrl != null) ? apiUrl : "";
			return this;
		}

		public Builder setPackageCmdName(String packageCmdName) {
			this.packageCmdName = (packageCmdName != null) ? packageCmdName : "";
			return this;
		}

		public Builder setPackageCmdArgs(String packageCmdArgs) {
			this.packageCmdArgs = (packageCmdArgs != null) ? packageCmdArgs : "";
			return this;
		}
		
	}
	
    public static enum ProgramCMD {
        SCHEDULE("%SCHEDULE%"),
        BACK("%BACK%"),
        STOP("%STOP%"),
        UNKNOWN("");

        public final String value;

        ProgramCMD(String value) { this.value = (value != null) ? value : ""; }

        /**
         * Anything that doesn't both start and end with '%' is UNKNOWN at once; otherwise it must
         * equal a code exactly. "%BACK%" gives BACK, "BACK" and "%back%" give UNKNOWN, and a lone
         * "%" passes the first test but matches nothing.
         */
        public static ProgramCMD getInstance(String value) {
            if (value == null || !value.startsWith("%") || !value.endsWith("%")) {
                return UNKNOWN;

            } else if (value.equals(SCHEDULE.value)) {
                return SCHEDULE;

            } else if (value.equals(BACK.value)) {
                return BACK;

            } else if (value.equals(STOP.value)) {
                return STOP;

            } else {
                return UNKNOWN;
            }
        }
    }

    /**
     * Playlist navigation commands, matched the same way as ProgramCMD: "%PGDN%" gives PDF_DOWN
     * and "%NEXTMD%" gives NEXT.
     */
    public static enum PlaylistCMD {
        PDF_UP("%PGUP%"),
        PDF_DOWN("%PGDN%"),
        PREV("%PREVMD%"),
        NEXT("%NEXTMD%"),
        UNKNOWN("");

        public final String value;

        PlaylistCMD(String value) { this.value = (value != null) ? value : ""; }

        public static PlaylistCMD getInstance(String value) {
            if (value == null || !value.startsWith("%") || !value.endsWith("%")) {
                return UNKNOWN;

            } else if (value.equals(PDF_UP.value)) {
                return PDF_UP;

            } else if (value.equals(PDF_DOWN.value)) {
                return PDF_DOWN;

            } else if (value.equals(PREV.value)) {
                return PREV;

            } else if (value.equals(NEXT.value)) {
                return NEXT;

            } else {
                return UNKNOWN;
            }
        }
    }

	/**
	 * Raw command strings as set on the builder, never null; the typed getters parse them on each
	 * call.
	 */
	public final String programCMD;		
	public final String partitionCMD;		
	public final String playlistCMD;
	public final String apiUrl;
	public final String packageCmdName;
	public final String packageCmdArgs;
    public final Info infoNormal;
    public final Info infoPressed;

	/**
	 * Only reachable through Builder.create(), which has already set type and major on the builder
	 * before super(builder) reads it.
	 */
	private ButtonPartition(Builder builder) { 
		super(builder);
        infoNormal = builder.infoNormal;
        infoPressed = builder.infoPressed;
		programCMD = builder.programCMD;
		partitionCMD = builder.partitionCMD;
		playlistCMD = builder.playlistCMD;
		apiUrl = builder.apiUrl;
		packageCmdName = builder.packageCmdName;
		packageCmdArgs = builder.packageCmdArgs;
	}

    public Info getInfoNormal() { return infoNormal; }
    public Info getInfoPressed() { return infoPressed; }

    /**
     * Parsed afresh on every call; getProgramCMDStr() gives the raw text, which is the only way to
     * tell two unrecognised commands apart.
     */
    public ProgramCMD getProgramCMD() {
        return ProgramCMD.getInstance(programCMD);
    }

    public String getProgramCMDStr() { return programCMD; }
    public String getPartitionCMDStr() { return partitionCMD; }

    public PlaylistCMD getPlaylistCMD() {
        return PlaylistCMD.getInstance(playlistCMD);
    }

    public String getPlaylistCMDStr() { return playlistCMD; }
    public String getApiUrl() { return apiUrl; }

    /**
     * Both Intent getters and both is-checks pass the same joined command line from
     * getPackageCmd() to AndroidUtil.Cmd.
     */
    public Intent getPackageCmdAmStart() {
        return AndroidUtil.Cmd.toAmStartIntent(getPackageCmd());
    }

    public Intent getPackageCmdAmStartService() {
        return AndroidUtil.Cmd.toAmStartServiceIntent(getPackageCmd());
    }

    public boolean isPackageCmdAmStart() { return AndroidUtil.Cmd.isAmStart(getPackageCmd()); }
    public boolean isPackageCmdAmStartService() { return AndroidUtil.Cmd.isAmStartService(getPackageCmd()); }

    /** The command name followed by its arguments, as one command line. */
    private String getPackageCmd() {
        // Arguments are appended after one space only when present: name "cmd" and args "x y" give
        // "cmd x y", while empty args give the name alone.
        return packageCmdArgs.isEmpty() ? packageCmdName : packageCmdName + " " + packageCmdArgs;
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("{");
		sb.append("name=").append(name);
		sb.append(", id=").append(id);
        sb.append(", ").append(getLocation());
		sb.append(", program=").append(programCMD);
		sb.append(", partition=").append(partitionCMD);
		sb.append(", playlist=").append(playlistCMD);
		sb.append(", url=").append(apiUrl);
		// Package fields are printed only when non-empty, which keeps the line short for buttons
		// without a package command.
		sb.append(packageCmdName.isEmpty() ? "" : ", packageCmdName=" + packageCmdName);
		sb.append(!packageCmdArgs.isEmpty() ? ", packageCmdArgs=" + packageCmdArgs : "");
        sb.append(", ").append(infoNormal);
        sb.append(", ").append(infoPressed);
		sb.append("}");
		
		return sb.toString();
	}
}
