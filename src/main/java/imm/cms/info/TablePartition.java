/*
 * Partition that carries one styled text label. The nested Label is built from raw text settings,
 * and color and size text fall back to defaults when missing or unreadable. TablePartition.Builder
 * holds a default Label until setLabel replaces it. Its create() fixes the type to TABLE and the
 * major flag to false before building.
 */
package imm.cms.info;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import imm.cms.enums.EnumAlignType;
import imm.cms.enums.EnumPartitionType;
import imm.cms.enums.EnumTextStyle;

/**
 * Class that hold player partition information.
 */
public class TablePartition extends PartitionInfo {

    /**
     * Label settings with final fields; fontSize 0 is the value that isAutoSize reports.
     */
    public static class Label {
        public final String text;
        public final int textColor;
        public final int backgroundColor;
        public final String fontFamily;
        public final int fontSize;
        public final EnumTextStyle fontStyle;
        public final EnumAlignType alignment;

        private Label(@NonNull Builder builder) {
            text = builder.text;
            textColor = builder.textColor;
            backgroundColor = builder.backgroundColor;
            fontFamily = builder.fontFamily;
            fontSize = builder.fontSize;
            fontStyle = builder.fontStyle;
            alignment = builder.alignment;
        }

        public boolean isAutoSize() {
            return fontSize == 0;
        }

        @Override
        public String toString() {
            // Colors are printed as hex ARGB, so opaque black appears as ff000000.
            return "Label{" +
                    "text=" + text + " " +
                    "color=" + Integer.toHexString(textColor) + " " +
                    "background=" + Integer.toHexString(backgroundColor) + " " +
                    "fontFamily=" + fontFamily + " " +
                    "fontSize=" + fontSize + " " +
                    "fontStyle=" + fontStyle + " " +
                    "alignment=" + alignment + "}";
        }

        /**
         * A label with empty text is invalid; the builder turns null text into "", so text is not
         * null here.
         */
        public boolean isValid() {
            return !text.isEmpty();
        }

        public static class Builder {

            private String text;
            private int textColor;
            private int backgroundColor;
            private String fontFamily;
            private int fontSize;
            private EnumTextStyle fontStyle;
            private EnumAlignType alignment;

            public static Builder newInstance() {
                return new Builder();
            }

            /**
             * Missing or unrecognized color text gives fully transparent 0x00000000.
             * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB", so "#80FF0000" is
             * half-transparent red.
             */
            private static int parseBackgroundColor(String text) {
                if (text == null) {
                    return Color.argb(0, 0, 0, 0);
                }
                try {
                    return Color.parseColor(text);
                } catch (IllegalArgumentException e) {
                    return Color.argb(0, 0, 0, 0);
                }
            }

            /**
             * Same parsing as the background, but the fallback is opaque black 0xFF000000.
             */
            private static int parseTextColor(String text) {
                if (text == null) {
                    return Color.argb(255, 0, 0, 0);
                }
                try {
                    return Color.parseColor(text);
                } catch (IllegalArgumentException e) {
                    return Color.argb(255, 0, 0, 0);
                }
            }

            /**
             * Null or non-numeric text gives 12, and any zero or negative number is clamped to 0;
             * for example "-3" gives 0 and "abc" gives 12.
             */
            private static int parseTextSize(String text) {
                if (text == null) {
                    return 12;
                }
                try {
                    int fontSize = Integer.parseInt(text);
                    if (fontSize <= 0) {
                        fontSize = 0;
                    }
                    return fontSize;
                } catch (NumberFormatException e) {
                    return 12;
                }
            }

            /**
             * Defaults come from the same parse helpers called with null, so a new label starts
             * with empty text, black text on a transparent background and size 12.
             */
            private Builder() {
                text = "";
                textColor = parseTextColor(null);
                backgroundColor = parseBackgroundColor(null);
                fontFamily = "";
                fontSize = parseTextSize(null);
                fontStyle = EnumTextStyle.getInstance(null);
                alignment = EnumAlignType.getInstance(null);
            }

            @NonNull
            public Label create() {
                return new Label(this);
            }

            public Builder setText(@Nullable String text) {
                this.text = text != null ? text : "";
                return this;
            }

            public Builder setTextColor(String colorText) {
                textColor = parseTextColor(colorText);
                return this;
            }

            public Builder setBackgroundColor(String colorText) {
                backgroundColor = parseBackgroundColor(colorText);
                return this;
            }

            public Builder setFontFamily(@Nullable String family) {
                this.fontFamily = family != null ? family : "";
                return this;
            }

            public Builder setFontSize(String sizeText) {
                fontSize = parseTextSize(sizeText);
                return this;
            }

            public Builder setFontStyle(String style) {
                fontStyle = EnumTextStyle.getInstance(style);
                return this;
            }

            public Builder setAlignment(String align) {
                alignment = EnumAlignType.getInstance(align);
                return this;
            }
        }
    }

    /**
     * Non-null when built through the builder, which keeps a default Label until setLabel is
     * called.
     */
    public final Label label;

    private TablePartition(@NonNull TablePartition.Builder builder) {
        super(builder);
        label = builder.label;
    }

    @Override
    public String toString() {
        return "id=" + id + " " +
                "name=" + name + " " +
                "type=" + type + " " +
                param + " " +
                label;
    }

    public static class Builder extends PartitionInfo.Builder {

        private Label label;

        /**
         * Create a new instance of builder.
         *
         * @return A builder of TablePartition.
         */
        public static TablePartition.Builder newInstance() {
            return new TablePartition.Builder();
        }

        private Builder() {
            label = Label.Builder.newInstance().create();
        }

        @NonNull
        @Override
        public TablePartition create() {
            // Type and major are forced here and override earlier builder settings, so a
            // TablePartition from this builder always has major set to false.
            setType(EnumPartitionType.TABLE);
            setMajor(false);
            return new TablePartition(this);
        }

        @NonNull
        @Override
        public TablePartition.Builder setId(@Nullable String id) {
            super.setId(id);
            return this;
        }

        @NonNull
        @Override
        public TablePartition.Builder setName(@Nullable String name) {
            super.setName(name);
            return this;
        }

        @NonNull
        @Override
        public TablePartition.Builder setParam(@Nullable PartitionInfo.Param param) {
            super.setParam(param);
            return this;
        }

        public TablePartition.Builder setLabel(@Nullable Label label) {
            // Null falls back to an empty default Label.
            this.label = label != null ? label : Label.Builder.newInstance().create();
            return this;
        }
    }
}
