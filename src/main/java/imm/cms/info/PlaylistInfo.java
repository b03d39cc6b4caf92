/*
 * Holds an immutable playlist (id, name, file name and ordered media entries) that can only be
 * built through the nested Builder. Builder.newInstance(dispatch, id, path) looks the playlist up
 * in a JsonDispatch, turns its image, video and URL items into MediaInfo objects and returns the
 * filled builder, so the caller still has to call create(). The constructor and getMediaList()
 * copy the list, so neither the builder nor callers can change which entries a created playlist
 * holds.
 */
package imm.cms.info;

import imm.cms.enums.EnumMediaEffectType;
import imm.cms.enums.EnumMediaType;
import imm.cms.info.interaction.JsonDispatch;

import java.util.ArrayList;
import java.util.List;

public class PlaylistInfo {
	
	public final String id;
	public final String name;
	public final String fileName;

	private final List<MediaInfo> mediaList;

	private PlaylistInfo(Builder builder) {
		this.id = builder.id;
		this.name = builder.name;
		this.fileName = builder.fileName;
		// Copying here means later add() calls on the same builder do not reach this instance.
		this.mediaList = new ArrayList<MediaInfo>(builder.mediaList);
		return; //end of PlaylistInfo(Builder)
	}

	public MediaInfo getMedia(int index) {
		// An out-of-range index gives null rather than throwing: with three entries, index 3 and
		// index -1 both return null.
		return ((index < 0 || index >= this.mediaList.size()) ? null  : this.mediaList.get(index));
	}

	public List<MediaInfo> getMediaList() {
		return new ArrayList<MediaInfo>(this.mediaList);
	}

	public List<MediaInfo> getMediaList(EnumMediaType type) {
		List<MediaInfo> resultList = new ArrayList<MediaInfo>();
		for (MediaInfo info: this.mediaList) {
			if (info.type == type) {
				resultList.add(info);
			}
		}
		return resultList;
	}
	
	public int getMediaListSize() {
		return this.mediaList.size();
	}
	
	/**
	 * Math.random() lies in [0, 1), so the truncated product lies in 0..size-1: with 4 entries and
	 * 0.99 it gives 3. An empty list gives 0, which getMedia turns into null.
	 */
	public int getRandomMediaIndex() {
		return (int)((double)this.mediaList.size() * Math.random());
	}

	@Override
	public String toString() {
		return (this.getClass().getSimpleName() + "{" + "id=" + this.id + " name=" + this.name + " fileName=" + this.fileName + " media=" + this.mediaList.size() + "}");
	}
	
	
	public static class Builder {
		
		public static Builder newInstance() {
			return new Builder();
		}

		private String id;
		private String name;
		private String fileName;
		
		private final List<MediaInfo> mediaList;

		private Builder() {
			this.id = "";
			this.name = "";
			this.fileName = "";
			this.mediaList = new ArrayList<MediaInfo>();
			return; //end of Builder()
		}

		public PlaylistInfo create() {
			return (new PlaylistInfo(this));
		}
		
		
		public static Builder newInstance(JsonDispatch dispatch, String playlistID, String path) {
			if (dispatch == null || playlistID == null) {
				// Missing input gives an empty builder rather than null, so a chained create()
				// still yields a playlist with no media.
				return Builder.newInstance(); //단호하게 처리 않하였다.
			}

			JsonDispatch.PlayList playlist = dispatch.getPlayList(playlistID);
			if (playlist == null) {
				return Builder.newInstance(); //단호하게 처리 않하였다. 
			}

			List<MediaInfo> mediaList = new ArrayList<MediaInfo>();
			for (JsonDispatch.PlayList.Item item: playlist.getItems()) {
				if (item == null) {
					continue;
				}
				
				EnumMediaType type = EnumMediaType.getInstance(item.type);
				// Only IMAGE, VIDEO and URL items are kept. A URL item uses its url as both file
				// name and id. Image and video items get path + "/" + fileName, so "/a" and
				// "x.jpg" give "/a/x.jpg", and the bare file name becomes the id. Negative
				// durations become 0.
				if (type != EnumMediaType.IMAGE && type != EnumMediaType.VIDEO) {
					if (type == EnumMediaType.URL) {
						mediaList.add(MediaInfo.Builder.newInstance().setOrder(item.index).setType(type).setTitle(item.title).setFileName(item.url).setId(item.url).setDuration((item.duration >= 0 ? item.duration : 0)).setEffect(EnumMediaEffectType.getInstance(item.effect)).create());
					}
				} else {
					mediaList.add(MediaInfo.Builder.newInstance().setOrder(item.index).setType(type).setTitle(item.title).setFileName(path + "/" + item.fileName).setId(item.fileName).setDuration((item.duration >= 0 ? item.duration : 0)).setEffect(EnumMediaEffectType.getInstance(item.effect)).create());
				}
			}

			// The fileName field keeps its empty default on this path.
			return Builder.newInstance().setId(playlist.id).setName(playlist.name).add(mediaList);
		}
		
		public Builder setId(String id) {
			this.id = (id == null ? "" : id);
			return this;
		}

		public Builder setName(String name) {
			this.name = (name == null ? "" : name);
			return this;
		}

		public Builder setFileName(String fileName) {
			this.fileName = (fileName == null ? "" : fileName);
			return this;
		}

		public Builder add(MediaInfo mediaInfo) {
			if (mediaInfo == null) {
				return this;
			}
			this.mediaList.add(mediaInfo);
			return this;
		}

		public Builder add(List<MediaInfo> mediaInfoList) {
			if (mediaInfoList == null) {
				return this;
			}
			this.mediaList.addAll(mediaInfoList);
			return this;
		}
		
		
	} //end of class Builder
	
	
} //end of class PlaylistInfo
