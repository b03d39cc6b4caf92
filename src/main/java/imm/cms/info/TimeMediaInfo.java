/*
 * Describes a timed media item whose type is always TIME and which carries a label style plus
 * three integer display codes. It is built through the nested Builder, whose constructor copies
 * the fields into final ones, so an instance does not change once built. The Builder re-declares
 * the inherited setters so they return this subclass's Builder, keeping a chain of calls typed for
 * setStyleInfo and the code setters.
 */
package imm.cms.info;

import imm.cms.enums.EnumMediaEffectType;
import imm.cms.enums.EnumMediaType;

public class TimeMediaInfo extends MediaInfo {
	public final LabelInfo styleInfo;
	public final int dateType;
	public final int weekType;
	public final int timeType;
	
	protected TimeMediaInfo(final Builder builder) {
		super(builder);
		this.styleInfo = builder.styleInfo;
		this.dateType = builder.dateType;
		this.weekType = builder.weekType;
		this.timeType = builder.timeType;
	}
	
	@Override
	public String toString() {
		// Base fields are listed first; the local fields are appended after them with the closing
		// brace.
		String result = getClass().getSimpleName() + "{type=" + type + " effect=" + effect + " desc=" + desc
				+ " fileName=" + fileName + " id=" + id + " title=" + title + " repeat=" + repeatTime
				+ " duration=" + duration + " order=" + order;
		
		StringBuilder b = new StringBuilder();
		b.append(" dateType=").append(dateType);
		b.append(" weekType=").append(weekType);
		b.append(" timeType=").append(timeType);
		b.append(" style=").append(styleInfo).append('}');
		
		return result + b.toString();
	}
	
	public static class Builder extends MediaInfo.Builder {
		/**
		 * The style starts as a freshly built default LabelInfo, so styleInfo is non-null unless
		 * LabelInfo's own builder yields null; the three codes start at 0.
		 */
		private LabelInfo styleInfo = LabelInfo.Builder.newInstance().create();
		private int dateType = 0;
		private int weekType = 0;
		private int timeType = 0;
		
		public static Builder newInstance() {
			return new Builder();
		}
		
		protected Builder() {
		}
		
		@Override
		public TimeMediaInfo create() {
			// The type is forced here, so any type set earlier through the inherited setter is
			// overwritten by TIME.
			setType(EnumMediaType.TIME);
			return new TimeMediaInfo(this);
		}
		
		//Other setters from super
		
		@Override
		public Builder setEffect(EnumMediaEffectType effect) {
			super.setEffect(effect);
			return this;
		}
		@Override
		public Builder setDesc(String desc) {
			super.setDesc(desc);
			return this;
		}
		@Override
		public Builder setFileName(String filename) {
			super.setFileName(filename);
			return this;
		}
		@Override
		public Builder setId(String id) {
			super.setId(id);
			return this;
		}
		@Override
		public Builder setTitle(String title) {
			super.setTitle(title);
			return this;
		}
		@Override
		public Builder setRepeatTime(int repeatTime) {
			super.setRepeatTime(repeatTime);
			return this;
		}
		@Override
		public Builder setDuration(int duration) {
			super.setDuration(duration);
			return this;
		}
		@Override
		public Builder setOrder(int order) {
			super.setOrder(order);
			return this;
		}
		
		//Own setters
		
		public Builder setStyleInfo(final LabelInfo styleInfo) {
			// A null style falls back to a new default LabelInfo.
			this.styleInfo = styleInfo == null ? LabelInfo.Builder.newInstance().create() : styleInfo;
			return this;
		}
		public Builder setDateType(final int dateType) {
			this.dateType = dateType;
			return this;
		}
		public Builder setWeekType(final int weekType) {
			this.weekType = weekType;
			return this;
		}
		public Builder setTimeType(final int timeType) {
			this.timeType = timeType;
			return this;
		}
		
	}
}
