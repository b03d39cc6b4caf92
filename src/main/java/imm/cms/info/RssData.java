/*
 * Wraps an RSS entry type. Item carries a timestamp, an id and a list of content strings under the
 * JSON keys given by @SerializedName, and it can only be made through its Builder, whose content
 * list the constructor copies. Item extends JsonSerialization and prints itself as JSON through
 * the inherited toJson().
 */
package imm.cms.info;

import com.google.gson.annotations.SerializedName;

import imm.utils.data.JsonHelper;
import imm.utils.data.JsonSerialization;

import java.util.ArrayList;
import java.util.List;

public class RssData {
	private final static String STAG = RssData.class.getSimpleName();
	
	public static class Item extends JsonSerialization {
		private final static String STAG = RssData.STAG + "." + Item.class.getSimpleName();
		
		@SerializedName("timestamp")
		public final String timestamp;
		@SerializedName("id")
		public final String id;
		@SerializedName("contents")
		private final List<String> contents;

		private Item(Builder builder) {
			this.timestamp = builder.timestamp;
			this.id = builder.id;
			this.contents = new ArrayList<String>(builder.contents);
			return; //end of Item(Builder)
		}

		@Override
		public String toString() {
			return (STAG + " " + this.toJson());
		}

		/**
		 * Indexes outside 0..count-1 give null; for example, index 2 of two entries returns null.
		 */
		public String getContent(int index) {
			return ((index >= 0 && index < this.getContentCount()) ? this.contents.get(index) : null);
		}

		public List<String> getContents() {
			return JsonHelper.normalize(this.contents);
		}
		
		public int getContentCount() {
			// A null list counts as zero entries, which keeps getContent from throwing in that
			// case.
			return (this.contents == null ? 0 : this.contents.size());
		}
		
		
		public static class Builder {

			public static Builder newInstance() {
				return new Builder();
			}

			private String timestamp;
			private String id;
			private final List<String> contents;

			private Builder() {
				// These defaults keep timestamp and id non-null even when their setters are never
				// called.
				this.timestamp = "";
				this.id = "";
				this.contents = new ArrayList<String>();
				return; //end of Builder()
			}

			public RssData.Item create() {
				return (new RssData.Item(this));
			}


			public Builder setTimestamp(String timestamp) {
				this.timestamp = (timestamp == null ? "" : timestamp);
				return this;
			}

			public Builder setID(String id) {
				this.id = (id == null ? "" : id);
				return this;
			}

			public Builder setContents(List<String> contentList) {
				// Clears the list first, so each call replaces the earlier contents; a null list
				// leaves it empty.
				this.contents.clear();
				if (contentList != null) {
					this.contents.addAll(contentList);
				}
				return this;
			}

			
		} //end of class Builder
		
	} //end of class Item
	
} //end of class RssData
