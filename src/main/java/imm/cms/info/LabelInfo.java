/*
 * Immutable text-label settings: text, colours, font family, size and style, alignment, a file
 * name and a move value. The builder starts from defaults and converts loosely typed string
 * inputs, falling back to a default on bad input. create() copies its fields into final public
 * fields. A second factory fills a builder from a JsonDispatch partition's label property.
 */
package imm.cms.info;

import android.graphics.Color;

import imm.cms.enums.EnumAlignType;
import imm.cms.enums.EnumTextStyle;
import imm.cms.info.interaction.JsonDispatch;

public class LabelInfo {
	
	public static class Builder {

        public static Builder newInstance() { return new Builder(); }

        /**
         * With a null partition, or one lacking a label property, the result is a plain default
         * builder. Otherwise each label setting goes through the same string setters and fallbacks
         * as manual calls; the text comes from partition.text, not from the label property.
         */
        public static Builder newInstance(JsonDispatch.Partition partition) {
            return ((partition == null) || !partition.hasLabelProperty()) ? newInstance() :
                newInstance()
                        .setText(partition.text)
                        .setTextColor(partition.labelProperty.color)
                        .setBackgroundColor(partition.labelProperty.bgColor)
                        .setFontFamily(partition.labelProperty.fontFamily)
                        .setFontSize(partition.labelProperty.fontSize)
                        .setFontStyle(partition.labelProperty.fontStyle)
                        .setAlignment(partition.labelProperty.textAlign);
        }

	    /**
	     * Null, or text that Color.parseColor rejects, gives a fully transparent colour with all
	     * four channels 0.
	     */
	    private static int parseBackgroundColor(String color) {
            if (color == null) {
                return Color.argb(0, 0, 0, 0);
            }

            try {
                return Color.parseColor(color);

            } catch (IllegalArgumentException e) {
                return Color.argb(0, 0, 0, 0);
            }
        }

        /**
         * Same fallback scheme with black as the default: "#FF0000" parses to red, and "reddish"
         * gives black.
         */
        private static int parseTextColor(String color) {
            if (color == null) {
                return Color.BLACK;
            }

            try {
                return Color.parseColor(color);

            } catch (IllegalArgumentException e) {
                return Color.BLACK;
            }
        }

        /**
         * Null or non-numeric text gives 12, but zero or a negative number gives 0, which
         * isAutoSize() reads as automatic sizing; "-5" therefore yields auto size while "abc"
         * yields 12.
         */
        private static int parseTextSize(String size) {
            if (size == null) {
                return 12;
            }

            try {
                int sz = Integer.parseInt(size);
                return (sz > 0) ? sz : 0;

            } catch (NumberFormatException e) {
                return 12;
            }
        }

        /**
         * Non-positive or unparseable text gives 0, so only positive values survive.
         */
        private static int parseMove(String move) {
            if (move == null) {
                return 0;
            }

            try {
                int m = Integer.parseInt(move);
                return (m > 0) ? m : 0;

            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * Defaults go through the same parse helpers and getInstance calls with null, so each
         * starting value matches what the string setter gives for null.
         */
        private Builder() {
            text = "";
            textColor = parseTextColor(null);
            backgroundColor = parseBackgroundColor(null);
            file = "";
            alignment = EnumAlignType.getInstance(null);
            fontFamily = "";
            fontStyle = EnumTextStyle.getInstance(null);
            fontSize = parseTextSize(null);
            move = 0;
        }

		public LabelInfo create() { return new LabelInfo(this); }

        public Builder setText(String text) {
            this.text = (text != null) ? text : "";
            return this;
        }

        public Builder setTextColor(String textColor) {
            this.textColor = parseTextColor(textColor);
            return this;
        }

        public Builder setFile(String fileName) {
            this.file = (fileName != null) ? fileName : "";
            return this;
        }

		public Builder setBackgroundColor(String backgroundColor) {
			this.backgroundColor = parseBackgroundColor(backgroundColor);
			return this;
		}

		public Builder setFontFamily(String fontFamily) {
			this.fontFamily = (fontFamily != null) ? fontFamily : "";
			return this;
		}

		/**
		 * Unlike the string overload, zero or a negative number maps to 12, so this path can never
		 * turn on auto size.
		 */
		public Builder setFontSize(int size) {
			this.fontSize = (size <= 0) ? 12 : size;
			return this;
		}

        public Builder setFontSize(String size) {
            this.fontSize = parseTextSize(size);
            return this;
        }

		public Builder setFontStyle(int style) {
			this.fontStyle = EnumTextStyle.getInstance(style);
			return this;
		}

        public Builder setFontStyle(String style) {
            this.fontStyle = EnumTextStyle.getInstance(style);
            return this;
        }

		public Builder setAlignment(int alignment) {
			this.alignment = EnumAlignType.getInstance(alignment);
			return this;
		}

        public Builder setAlignment(String alignment) {
            this.alignment = EnumAlignType.getInstance(alignment);
            return this;
        }

        /**
         * Stored unchecked, so a negative move is kept here, though setMove(String) would turn it
         * into 0.
         */
        public Builder setMove(int move) {
            this.move = move;
            return this;
        }

        public Builder setMove(String move) {
            this.move = parseMove(move);
            return this;
        }

		private int backgroundColor;
        private int textColor;
        private String text;
		private String fontFamily;
		private int fontSize;
		private EnumTextStyle fontStyle;
		private EnumAlignType alignment;
        private String file;
        private int move;
	}

	public final int backgroundColor;
    public final int textColor;
    public final String text;
	public final String fontFamily;
	public final int fontSize;
	public final EnumTextStyle fontStyle;
	public final EnumAlignType alignType;
    public final String file;
    public final int move;

	private LabelInfo(Builder builder) {
		backgroundColor = builder.backgroundColor;
        textColor = builder.textColor;
        text = builder.text;
        fontFamily = builder.fontFamily;
		fontSize = builder.fontSize;
		fontStyle = builder.fontStyle;
		alignType = builder.alignment;
        file = builder.file;
        move = builder.move;
	}

    /**
     * A size of 0 can only come from setFontSize(String) with a non-positive number.
     */
    public boolean isAutoSize() { return fontSize == 0; }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("{");
		sb.append("file=").append(file);
		// Colours are logged as hex ARGB, e.g. opaque black as ff000000.
		sb.append(" backgroundColor=").append(Integer.toHexString(backgroundColor));
        sb.append(" textColor=").append(Integer.toHexString(textColor));
		sb.append(" fontSize=").append(fontSize);
		sb.append(" family=").append(fontFamily);
        sb.append(" text=").append(text);
		sb.append(" fontStyle=").append(fontStyle);
		sb.append(" align=").append(alignType);
		sb.append(" move=").append(move);
		sb.append("}");
		
		return sb.toString();
	}
}
