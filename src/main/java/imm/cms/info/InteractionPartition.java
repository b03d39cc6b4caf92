/*
 * Holds an interaction partition: PartitionInfo plus a volume and a UrlInfo. Its builder sets the
 * type to INTERACTION on create() and keeps the URL info non-null and the volume non-negative.
 */
package imm.cms.info;

import imm.cms.enums.EnumPartitionType;

import java.util.List;

public class InteractionPartition extends PartitionInfo {

    public static class Builder extends PartitionInfo.Builder {
		
		public final static Builder newInstance() { return new Builder(); }

        private int volume;
        private UrlInfo urlInfo;

        /**
         * Missing or non-numeric text gives 30, zero or a negative number gives 0, and "55" gives
         * 55; the string path defaults to 30, while a builder that never sets a volume leaves 0.
         */
        private static int parseVolume(String v) {
            if (v == null) {
                return 30;
            }

            try {
                int vol = Integer.parseInt(v);
                return (vol > 0) ? vol : 0;

            } catch (NumberFormatException e) {
                return 30;
            }
        }

		/**
		 * The default UrlInfo comes from UrlInfo.Builder, so urlInfo is never null.
		 */
		private Builder() {
            super();
            urlInfo = UrlInfo.Builder.newInstance().create();
            volume = 0;
        }

        @Override
		public InteractionPartition create() {
            super.setType(EnumPartitionType.INTERACTION);
			return new InteractionPartition(this);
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

        @Override
        public Builder setMajor(boolean major) {
            super.setMajor(major);
            return this;
        }

        @Override
		public Builder setShuffle(String shuffle) {
			super.setShuffle(shuffle);
			return this;
		}

        @Override
		public Builder setDefaultPlayList(PlaylistInfo pli) {
			super.setDefaultPlayList(pli);
			return this;
		}

        @Override
		public Builder addPlayList(PlaylistInfo pli) {
			super.addPlayList(pli);
			return this;
		}

        /**
         * Appends each list entry to the playlists already added instead of replacing them; a null
         * list is ignored.
         */
        public Builder setPlayList(List<PlaylistInfo> playlist) {
            if (playlist == null) {
                return this;
            }

            for (PlaylistInfo pli: playlist) {
                super.addPlayList(pli);
            }

            return this;
        }

        public Builder setUrlInfo(UrlInfo urlInfo) {
            this.urlInfo = (urlInfo != null) ? urlInfo : UrlInfo.Builder.newInstance().create();
            return this;
        }

        /**
         * Negative values are clamped to 0; no upper bound is applied here.
         */
        public Builder setVolume(int volume) {
            this.volume = (volume >= 0) ? volume : 0;
            return this;
        }

        public Builder setVolume(String volume) {
            this.volume = parseVolume(volume);
            return this;
        }
	}

    public final int volume;
    public final UrlInfo urlInfo;

	private InteractionPartition(Builder builder) {
		super(builder);
        volume = builder.volume;
        urlInfo = builder.urlInfo;
	}

    /**
     * Appends the volume and URL to the inherited description.
     */
    @Override
    public String toString() {
        return super.toString() + " volume=" + volume + " url=" + urlInfo;
    }
}
