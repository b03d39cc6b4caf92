/*
 * Partition variant with no fields of its own. Its builder fixes the partition type to STXT at
 * create() and re-declares the inherited setters so that chained calls return
 * StxtPartitionInfo.Builder.
 */
package imm.cms.info;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import imm.cms.enums.EnumPartitionType;

/**
 * Class that hold player partition information.
 */
public class StxtPartitionInfo extends PartitionInfo {

    private StxtPartitionInfo(@NonNull StxtPartitionInfo.Builder builder) {
        super(builder);
    }

    public static class Builder extends PartitionInfo.Builder {
        /**
         * Create a new instance of builder.
         *
         * @return A builder of StxtPartitionInfo.
         */
        public static StxtPartitionInfo.Builder newInstance() {
            return new StxtPartitionInfo.Builder();
        }

        /**
         * Private, so newInstance() is the only way to get a builder.
         */
        private Builder() {
        }

        @NonNull
        @Override
        public StxtPartitionInfo create() {
            // Set at create(), so it replaces any type set earlier on the builder.
            setType(EnumPartitionType.STXT);
            return new StxtPartitionInfo(this);
        }

        @NonNull
        @Override
        public StxtPartitionInfo.Builder setId(@Nullable String id) {
            super.setId(id);
            return this;
        }

        @NonNull
        @Override
        public StxtPartitionInfo.Builder setName(@Nullable String name) {
            super.setName(name);
            return this;
        }

        @NonNull
        @Override
        public StxtPartitionInfo.Builder setParam(@Nullable PartitionInfo.Param param) {
            super.setParam(param);
            return this;
        }

        @NonNull
        @Override
        public StxtPartitionInfo.Builder setMajor(boolean major) {
            super.setMajor(major);
            return this;
        }

        @NonNull
        @Override
        public StxtPartitionInfo.Builder setShuffle(String shuffle) {
            super.setShuffle(shuffle);
            return this;
        }

        @NonNull
        @Override
        public StxtPartitionInfo.Builder setDefaultPlayList(@Nullable PlaylistInfo list) {
            super.setDefaultPlayList(list);
            return this;
        }

        @NonNull
        @Override
        public StxtPartitionInfo.Builder addPlayList(@Nullable PlaylistInfo list) {
            super.addPlayList(list);
            return this;
        }
    }
}
