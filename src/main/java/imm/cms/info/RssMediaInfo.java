/*
 * Extends MediaInfo with a LabelInfo style for RSS media. Its Builder overrides each inherited
 * setter only to return RssMediaInfo.Builder, so a chain keeps access to setStyleInfo. Its
 * create() forces the media type to RSS before building.
 */
package imm.cms.info;

import imm.cms.enums.EnumMediaEffectType;
import imm.cms.enums.EnumMediaType;

public class RssMediaInfo extends MediaInfo {

	public final LabelInfo styleInfo;

	protected RssMediaInfo(RssMediaInfo.Builder builder) {
		// super(builder) fills the inherited MediaInfo fields from the same builder before the
		// style is copied.
		super(builder);
		this.styleInfo = builder.styleInfo;
		return; //end of RssMediaInfo(RssMediaInfo.Builder)
	}

	@Override
	public String toString() {
		return (this.getClass().getSimpleName() + "{" + "type=" + this.type + " effect=" + this.effect + " desc=" + this.desc + " fileName=" + this.fileName + " id=" + this.id + " title=" + this.title + " repeat=" + this.repeatTime + " duration=" + this.duration + " order=" + this.order + " style=" + this.styleInfo + "}");
	}

	
	public LabelInfo getStyleInfo() {
		return this.styleInfo;
	}


	public static class Builder extends MediaInfo.Builder {

		public static RssMediaInfo.Builder newInstance() {
			return new Builder();
		}


		private LabelInfo styleInfo;

		protected Builder() {
			// Starts from a default LabelInfo, and setStyleInfo replaces null with a new default,
			// so styleInfo is never null.
			this.styleInfo = LabelInfo.Builder.newInstance().create(); 
			return; //end of Builder()
		}

		@Override
		public RssMediaInfo create() {
			// Any type set earlier through setType is overwritten with RSS on each create().
			this.setType(EnumMediaType.RSS);
			return (new RssMediaInfo(this));
		}

		
		/**
		 * The covariant return keeps the chain typed as RssMediaInfo.Builder; the superclass
		 * setter stores the value.
		 */
		@Override
		public RssMediaInfo.Builder setEffect(EnumMediaEffectType effect) {
			super.setEffect(effect);
			return this;
		}
		
		@Override
		public RssMediaInfo.Builder setDesc(String desc) {
			super.setDesc(desc);
			return this;
		}
		
		@Override
		public RssMediaInfo.Builder setFileName(String fileName) {
			super.setFileName(fileName);
			return this;
		}

		@Override
		public RssMediaInfo.Builder setId(String id) {
			super.setId(id);
			return this;
		}
		
		@Override
		public RssMediaInfo.Builder setTitle(String title) {
			super.setTitle(title);
			return this;
		}
		
		@Override
		public RssMediaInfo.Builder setRepeatTime(int repeatTime) {
			super.setRepeatTime(repeatTime);
			return this;
		}
		
		@Override
		public RssMediaInfo.Builder setDuration(int duration) {
			super.setDuration(duration);
			return this;
		}
		
		@Override
		public RssMediaInfo.Builder setOrder(int order) {
			super.setOrder(order);
			return this;
		}
		
		public Builder setStyleInfo(LabelInfo styleInfo) {
			this.styleInfo = (styleInfo == null ? LabelInfo.Builder.newInstance().create() : styleInfo);
			return this;
		}

		
	} //end of class Builder
	
} //end of class RssMediaInfo
