/*
 * Builds partitions of type IMAGE. Apart from create() setting the type, its builder only re-types
 * the inherited setters so chained calls keep returning this Builder. One factory turns a web
 * command request into a partition that shows a single image.
 */
package imm.cms.info;

import imm.cms.enums.EnumMediaType;
import imm.cms.enums.EnumPartitionType;
import imm.cms.server.AtWebCommand;

public class ImagePartitionInfo extends PartitionInfo {

	public static class Builder extends PartitionInfo.Builder {
		
		public final static Builder newInstance() { return new Builder(); }

        /**
         * Wraps the request's media resource in a one-item image playlist that is both added and
         * made the default, under the request's partition ID; the item gets a duration of 86400
         * seconds.
         */
        public static Builder newInstance(AtWebCommand.Request  request) {
            MediaInfo mediaInfo = MediaInfo.Builder.newInstance()
                    .setType(EnumMediaType.IMAGE)
                    .setFileName(request.getAndroidMediaResource())
                    .setDuration(86400)    // 24 小时
                    .create();
            PlaylistInfo playlist = PlaylistInfo.Builder.newInstance()
                    .add(mediaInfo).create();
            return newInstance()
                    .setId(request.getPartitionID())
                    .addPlayList(playlist)
                    .setDefaultPlayList(playlist);
        }

		private Builder() { super(); }

        /**
         * The type is set at creation, after any earlier setting.
         */
        @Override
		public ImagePartitionInfo create() {
            super.setType(EnumPartitionType.IMAGE);
			return new ImagePartitionInfo(this);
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
	} 

	private ImagePartitionInfo(Builder builder) { super(builder); }
}
