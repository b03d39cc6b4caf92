/*
 * A partition whose type is always URL and which carries a UrlInfo alongside the inherited
 * partition data. The static newInstance builds one from a web command request: it wraps a single
 * URL media item in a playlist and registers that playlist both as a member and as the default.
 * The Builder re-declares the inherited setters to return its own type for chaining, and create
 * stamps the partition type last.
 */
package imm.cms.info;

import imm.cms.enums.EnumMediaType;
import imm.cms.enums.EnumPartitionType;
import imm.cms.server.AtWebCommand;

public class UrlPartitionInfo extends PartitionInfo {
    public final UrlInfo urlInfo;

    /**
     * The result keeps the default UrlInfo (empty url, scale 1, empty browser), because setUrlInfo
     * is not called here.
     */
    public static UrlPartitionInfo newInstance(final AtWebCommand.Request request) {
        // The cast binds to the millisecond value before the division, so the division is integer
        // and truncates. For example, 2500 ms becomes a duration of 2.
        MediaInfo mediaInfo = MediaInfo.Builder.newInstance()
                .setType(EnumMediaType.URL)
                .setFileName(request.getAndroidMediaResource())
                .setDuration((int)request.getDurationInMs()/1000)
                .create();
        PlaylistInfo playListInfo = PlaylistInfo.Builder.newInstance()
                .add(mediaInfo)
                .create();
        // The same playlist object is both added to the list and set as the default, so both
        // references point to one instance.
        UrlPartitionInfo partitionInfo = UrlPartitionInfo.Builder.newInstance()
                .setId(request.getPartitionID())
                .addPlayList(playListInfo)
                .setDefaultPlayList(playListInfo)
                .create();
        return partitionInfo;
    }

    private UrlPartitionInfo(final Builder b) {
        super(b);
        this.urlInfo = b.urlInfo;
    }

    @Override
    public String toString() {
        return super.toString() + " url="+this.urlInfo;
    }

    public static class Builder extends PartitionInfo.Builder {
        /**
         * Defaults to an empty UrlInfo, so urlInfo is non-null even when setUrlInfo is never
         * called.
         */
        private UrlInfo urlInfo = UrlInfo.Builder.newInstance().create();

        public static Builder newInstance() {
            return new Builder();
        }

        private Builder() {
        }

        @Override
        public UrlPartitionInfo create() {
            // The type is set at build time, after all other setters, so URL always wins.
            this.setType(EnumPartitionType.URL);
            return new UrlPartitionInfo(this);
        }

        // Define super setters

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


        //Define local setters

        public Builder setUrlInfo(final UrlInfo urlInfo) {
            // Null is replaced with a fresh default UrlInfo rather than stored.
            this.urlInfo = urlInfo == null ? UrlInfo.Builder.newInstance().create() : urlInfo;
            return this;
        }
    }
}
