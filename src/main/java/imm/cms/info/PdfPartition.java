/*
 * Builds PDF-typed partitions; the Builder exposes the protected PartitionInfo setters publicly
 * with its own return type, and create() fixes the type to PDF.
 */
package imm.cms.info;

import imm.cms.enums.EnumMediaType;
import imm.cms.enums.EnumPartitionType;
import imm.cms.server.AtWebCommand;

public class PdfPartition extends PartitionInfo {
	private PdfPartition(Builder builder) {
		super(builder);
	}

	public static class Builder extends PartitionInfo.Builder {
		public static Builder newInstance() {
			return new Builder();
		}

		public static Builder newInstance(AtWebCommand.Request request) {
			// Wraps the request's single PDF resource in a one-item playlist; the millisecond
			// duration is divided by 1000 in integer arithmetic, so 2500 ms becomes 2.
			MediaInfo media = MediaInfo.Builder.newInstance().setType(EnumMediaType.PDF).setFileName(request.getAndroidMediaResource()).setDuration((int) request.getDurationInMs() / 1000).create();
			PlaylistInfo list = PlaylistInfo.Builder.newInstance().add(media).create();
			// The same playlist object is both the only entry and the default, so getPlayList(0)
			// and playListDefault refer to it.
			return newInstance().setId(request.getPartitionID()).addPlayList(list).setDefaultPlayList(list);
		}

		private Builder() {
		}

		@Override
		public PdfPartition create() {
			// Runs on every create, overriding any earlier type.
			setType(EnumPartitionType.PDF);
			return new PdfPartition(this);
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
		public Builder setDefaultPlayList(PlaylistInfo info) {
			super.setDefaultPlayList(info);
			return this;
		}

		@Override
		public Builder addPlayList(PlaylistInfo list) {
			super.addPlayList(list);
			return this;
		}
	}
}
