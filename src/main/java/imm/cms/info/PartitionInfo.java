/*
 * Holds the common, immutable description of a screen partition: its type, identity, screen
 * rectangle, major and shuffle flags, a default playlist and an ordered list of playlists.
 * Concrete subclasses supply a Builder that fills the shared protected setters and then calls the
 * protected constructor, which copies the builder's playlist list so later builder changes do not
 * reach the built instance. Param and its Builder hold position and size, clamped to non-negative
 * values, and turn them into an android Rect on demand.
 */
package imm.cms.info;

import android.graphics.Rect;

import imm.cms.enums.EnumPartitionType;
import imm.cms.info.interaction.JsonDispatch;

import java.util.ArrayList;
import java.util.List;

public abstract class PartitionInfo {
	public final EnumPartitionType type;
	public final String id;
	public final String name;
	public final Param param;
	public final boolean major;
	public final String shuffle;
	public final PlaylistInfo playListDefault;
	/**
	 * Kept private and copied on the way in and out, so callers cannot change a built partition's
	 * playlists.
	 */
	private final List<PlaylistInfo> playList;

	protected PartitionInfo(Builder builder) {
		type = builder.type;
		id = builder.id;
		name = builder.name;
		param = builder.param;
		major = builder.major;
		shuffle = builder.shuffle;
		playListDefault = builder.playListDefault;
		playList = new ArrayList<PlaylistInfo>(builder.playList);
	}

	@Override
	public String toString() {
		return new StringBuilder().append(getClass().getSimpleName()).append("{").append("id=").append(id).append(" name=").append(name).append(" major=").append(major).append(isShuffle() ? (" shuffle=" + shuffle) : "").append(" type=").append(type).append(" location=")
				.append(param).append(" default=").append(playListDefault).append(" playlist=").append(playList.size()).append("}").toString();
	}

	public boolean isShuffle() {
		// Only the exact string "1" counts as shuffle; the default empty string and any other
		// value mean no shuffle.
		return shuffle.equals("1");
	}

	public List<PlaylistInfo> getPlayList() {
		return new ArrayList<PlaylistInfo>(playList);
	}

	public PlaylistInfo getPlayList(int index) {
		// Out-of-range indexes, including any index on an empty list, return null instead of
		// throwing.
		return ((index < 0) || (index >= playList.size())) ? null : playList.get(index);
	}

	/**
	 * Linear search returning the first playlist whose fileName equals fname; null or empty input
	 * returns null without searching.
	 */
	public PlaylistInfo getPlayListByFileName(String fname) {
		if (fname == null || fname.isEmpty())
			return null;
		for (PlaylistInfo i : playList) {
			if (fname.equals(i.fileName))
				return i;
		}
		return null;
	}

	public PlaylistInfo getPlayListByID(String id) {
		if (id == null || id.isEmpty())
			return null;
		for (PlaylistInfo i : playList) {
			if (id.equals(i.id))
				return i;
		}
		return null;
	}

	public int getPlayListSize() {
		return playList.size();
	}

	public boolean hasDefaultPlayList() {
		return playListDefault != null;
	}

	public Rect getLocation() {
		return param.getLocation();
	}

	public static class Param {
		public final int x;
		public final int y;
		public final int width;
		public final int height;

		private Param(Builder builder) {
			x = builder.x;
			y = builder.y;
			width = builder.width;
			height = builder.height;
		}

		@Override
		public String toString() {
			return new StringBuffer().append(getClass().getSimpleName()).append("{").append(getLocation().toShortString()).append("}").toString();
		}

		public Rect getLocation() {
			// Rect takes left, top, right, bottom, so x=10, y=20, width=100, height=50 gives
			// Rect(10, 20, 110, 70).
			return new Rect(x, y, x + width, y + height);
		}

		public static class Builder {
			private int x = 0;
			private int y = 0;
			private int width = 0;
			private int height = 0;

			public static Builder newInstance() {
				return new Builder();
			}

			public static Builder newInstance(JsonDispatch.Partition partition) {
				if (partition == null)
					return newInstance();

				// Values pass through the setters, so negatives are clamped to 0 as for any other
				// input.
				return newInstance().setX(partition.left).setY(partition.top).setWidth(partition.width).setHeight(partition.height);
			}

			private Builder() {
			}

			public Param create() {
				return new Param(this);
			}

			public Builder setX(int x) {
				this.x = (x < 0) ? 0 : x;
				return this;
			}

			public Builder setX(String x) {
				this.x = parseInt(x);
				return this;
			}

			public Builder setY(int y) {
				this.y = (y < 0) ? 0 : y;
				return this;
			}

			public Builder setY(String y) {
				this.y = parseInt(y);
				return this;
			}

			public Builder setWidth(int width) {
				this.width = (width < 0) ? 0 : width;
				return this;
			}

			public Builder setWidth(String width) {
				this.width = parseInt(width);
				return this;
			}

			public Builder setHeight(int height) {
				this.height = (height < 0) ? 0 : height;
				return this;
			}

			public Builder setHeight(String height) {
				this.height = parseInt(height);
				return this;
			}

			/**
			 * Null, non-numeric and negative text all become 0, so "-5" and "x" both give 0 while
			 * "40" gives 40.
			 */
			private static int parseInt(String i) {
				if (i == null)
					return 0;

				try {
					int r = Integer.parseInt(i);
					return (r < 0) ? 0 : r;
				} catch (NumberFormatException ex) {
					return 0;
				}
			}
		}
	}

	protected static abstract class Builder {
		private EnumPartitionType type = EnumPartitionType.UNKNOWN;
		private String id = "";
		private String name = "";
		private Param param = Param.Builder.newInstance().create();
		private boolean major = false;
		private String shuffle = "";
		private final List<PlaylistInfo> playList = new ArrayList<PlaylistInfo>();
		/**
		 * May stay null, which hasDefaultPlayList reports; nothing here requires it to be one of
		 * the added playlists.
		 */
		private PlaylistInfo playListDefault;

		protected Builder setType(EnumPartitionType type) {
			this.type = (type == null) ? EnumPartitionType.UNKNOWN : type;
			return this;
		}

		protected Builder setId(String id) {
			this.id = (id == null) ? "" : id;
			return this;
		}

		protected Builder setName(String name) {
			this.name = (name == null) ? "" : name;
			return this;
		}

		protected Builder setParam(Param param) {
			this.param = (param == null) ? Param.Builder.newInstance().create() : param;
			return this;
		}

		protected Builder setMajor(boolean major) {
			this.major = major;
			return this;
		}

		protected Builder setShuffle(String shuffle) {
			this.shuffle = (shuffle == null) ? "" : shuffle;
			return this;
		}

		protected Builder setDefaultPlayList(PlaylistInfo info) {
			playListDefault = info;
			return this;
		}

		/**
		 * Null entries are dropped, so the built list holds no nulls; duplicates are kept in
		 * order.
		 */
		protected Builder addPlayList(PlaylistInfo list) {
			if (list == null)
				return this;
			playList.add(list);
			return this;
		}

		protected abstract PartitionInfo create();
	}
}
