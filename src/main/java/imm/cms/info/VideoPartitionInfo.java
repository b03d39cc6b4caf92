/*
 * A partition with an integer volume added to the inherited partition data, built through the
 * nested Builder. Unlike the other partition builders shown, create does not set a partition type,
 * so callers choose it through the re-declared setType. The Builder's request-based factory
 * returns an unbuilt Builder preloaded with one VIDEO media playlist and volume 50. Callers can
 * still adjust it and must call create themselves.
 */
package imm.cms.info;

import imm.cms.enums.EnumMediaType;
import imm.cms.enums.EnumPartitionType;
import imm.cms.server.AtWebCommand;

public class VideoPartitionInfo extends PartitionInfo {
    public final int volume;

    private VideoPartitionInfo(final Builder b) {
        super(b);
        this.volume = b.volume;
    }

    @Override
    public String toString() {
        String result = super.toString();

        StringBuilder b = new StringBuilder();
        b.append(" volume=").append(this.volume);

        return result + b.toString();
    }

    public static class Builder extends PartitionInfo.Builder {
        /**
         * Stays 0 unless either setVolume overload is called.
         */
        private int volume = 0;

        public static Builder newInstance() {
            return new Builder();
        }

        /**
         * The returned builder has no partition type set, so the caller supplies one before create
         * if it is needed.
         */
        public static Builder newInstance(final AtWebCommand.Request request) {
            // The duration is integer seconds from the truncated millisecond value, and the item
            // is set to repeat once.
            MediaInfo mediaInfo = MediaInfo.Builder.newInstance()
                    .setType(EnumMediaType.VIDEO)
                    .setFileName(request.getAndroidMediaResource())
                    .setDuration((int)request.getDurationInMs()/1000)
                    .setRepeatTime(1)
                    .create();

            PlaylistInfo playListInfo = PlaylistInfo.Builder.newInstance()
                    .add(mediaInfo)
                    .create();

            // The single playlist serves both as the only member and as the default.
            Builder pb = Builder.newInstance()
                    .setId(request.getPartitionID())
                    .setVolume(50)
                    .addPlayList(playListInfo)
                    .setDefaultPlayList(playListInfo);

            return pb;
        }

        /**
         * Null or unparsable text yields 30, and zero or negative numbers yield 0. There is no
         * upper bound, so "75" gives 75, "500" gives 500, "-5" gives 0 and "x" gives 30.
         */
        private static int parseVolume(final String value) {
            int result = 30;

            if (value != null) {
                try {
                    result = Integer.parseInt(value);
                    if (result <= 0) result = 0;

                }catch(NumberFormatException e) {
                    result = 30;
                }
            }

            return result;
        }

        private Builder() {
        }

        @Override
        public VideoPartitionInfo create() {
            return new VideoPartitionInfo(this);
        }

        @Override
        public Builder setType(EnumPartitionType type) {
            super.setType(type);
            return this;
        }

        @Override
        public Builder setId(String id) {
            super.setId(id);
            return this;
        }

        @Override
        public Builder setName(final String name) {
            super.setName(name);
            return this;
        }

        @Override
        public Builder setParam(final Param param) {
            super.setParam(param);
            return this;
        }

        @Override
        public Builder setMajor(final boolean major) {
            super.setMajor(major);
            return this;
        }

        @Override
        public Builder setShuffle(final String shuffle) {
            super.setShuffle(shuffle);
            return this;
        }

        @Override
        public Builder setDefaultPlayList(final PlaylistInfo defaultPlayList) {
            super.setDefaultPlayList(defaultPlayList);
            return this;
        }

        @Override
        public Builder addPlayList(final PlaylistInfo playList) {
            super.addPlayList(playList);
            return this;
        }

        /**
         * The int overload stores the value as given, without the clamping that the String
         * overload applies.
         */
        public Builder setVolume(final int volume) {
            this.volume = volume;
            return this;
        }

        public Builder setVolume(final String volume) {
            this.volume = parseVolume(volume);
            return this;
        }
    }
}
