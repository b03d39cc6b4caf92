/*
 * Media entry for STXT content that adds a LabelInfo style to the fields inherited from MediaInfo.
 * Its builder stamps the STXT media type at create(). It also re-declares the inherited setters so
 * that chained calls keep returning this builder type and setStyleInfo stays reachable in a chain.
 */
package imm.cms.info;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import imm.cms.enums.EnumMediaEffectType;
import imm.cms.enums.EnumMediaType;

/**
* Class that hold Stxt media information.
*/
public class StxtMediaInfo extends MediaInfo {
   /**
    * Never null when built through the builder, which puts in a default LabelInfo instead.
    */
   public final LabelInfo styleInfo;

    protected StxtMediaInfo(@NonNull StxtMediaInfo.Builder builder) {
        super(builder);
        styleInfo = builder.styleInfo;
    }

    @Override
    public String toString() {
        // desc is printed as its length rather than its text.
        return getClass().getSimpleName() + "{" +
                "type=" + type + " " +
                "effect=" + effect + " " +
                "desc=" + desc.length() + " " +
                "fileName=" + fileName + " " +
                "id=" + id + " " +
                "title=" + title + " " +
                "repeat=" + repeatTime + " " +
                "duration=" + duration + " " +
                "order=" + order + " " +
                "style=" + styleInfo + "}";
    }

    public LabelInfo getStyleInfo() {
        return styleInfo;
    }

    public static class Builder extends MediaInfo.Builder {
        private LabelInfo styleInfo;

        /**
        * Create a new instance of builder to create StxtMediaInfo.
        *
        * @return A builder of StxtMediaInfo.
        */
        public static StxtMediaInfo.Builder newInstance() {
            return new StxtMediaInfo.Builder();
        }

        /**
         * A default style is created up front, so styleInfo is non-null even if setStyleInfo is
         * never called.
         */
        protected Builder() {
            styleInfo = LabelInfo.Builder.newInstance().create();
        }

        @NonNull
        @Override
        public StxtMediaInfo create() {
            // Overrides any type set earlier, so an instance from this builder always reports
            // STXT.
            setType(EnumMediaType.STXT);
            return new StxtMediaInfo(this);
        }

        @NonNull
        @Override
        public StxtMediaInfo.Builder setEffect(@NonNull EnumMediaEffectType effect) {
            super.setEffect(effect);
            return this;
        }

        @NonNull
        @Override
        public StxtMediaInfo.Builder setDesc(@Nullable String desc) {
            super.setDesc(desc);
            return this;
        }

        @NonNull
        @Override
        public StxtMediaInfo.Builder setFileName(@Nullable String fileName) {
            super.setFileName(fileName);
            return this;
        }

        @NonNull
        @Override
        public StxtMediaInfo.Builder setId(@Nullable String id) {
            super.setId(id);
            return this;
        }

        @NonNull
        @Override
        public StxtMediaInfo.Builder setTitle(@Nullable String title) {
            super.setTitle(title);
            return this;
        }

        @NonNull
        @Override
        public StxtMediaInfo.Builder setRepeatTime(int repeatTime) {
            super.setRepeatTime(repeatTime);
            return this;
        }

        @NonNull
        @Override
        public StxtMediaInfo.Builder setDuration(int duration) {
            super.setDuration(duration);
            return this;
        }

        @NonNull
        @Override
        public StxtMediaInfo.Builder setOrder(int order) {
            super.setOrder(order);
            return this;
        }

        @NonNull
        public StxtMediaInfo.Builder setStyleInfo(@Nullable LabelInfo styleInfo) {
            // Null resets the style to a new default LabelInfo instead of storing null.
            this.styleInfo = styleInfo != null? styleInfo: LabelInfo.Builder.newInstance().create();
            return this;
        }
    }
}
