/*
 * Extends MediaInfo for PDF items with a page count and a total display time derived from it; the
 * Builder re-declares the int and enum setters so chained calls keep the subclass type, and
 * create() fixes the type to PDF before building.
 */
package imm.cms.info;

import imm.cms.enums.EnumMediaEffectType;
import imm.cms.enums.EnumMediaType;

public class PdfMediaInfo extends MediaInfo {
	public final int durationTotal;
	public final int pageCount;

	protected PdfMediaInfo(Builder builder) {
		super(builder);
		pageCount = builder.pageCount;
		// Derived after super has set duration: 5 pages at duration 10 give durationTotal 50, and
		// a page count of 0 gives 0.
		durationTotal = pageCount * duration;
	}

	public String toString() {
		return new StringBuilder().append(getClass().getSimpleName()).append("{").append("type=").append(type).append(" effect=").append(effect).append(" desc=").append(desc).append(" fileName=").append(fileName).append(" id=").append(id).append(" title=").append(title)
				.append(" repeat=").append(repeatTime).append(" duration=").append(duration).append(" order=").append(order).append(" pageCount=").append(pageCount).append("}").toString();
	}

	public static class Builder extends MediaInfo.Builder {
		private int pageCount = 0;

		public static Builder newInstance() {
			return new Builder();
		}

		protected Builder() {
		}

		public PdfMediaInfo create() {
			// Type is overwritten here, so any setType call made earlier on this builder has no
			// effect.
			setType(EnumMediaType.PDF);
			return new PdfMediaInfo(this);
		}

		public Builder setEffect(EnumMediaEffectType effect) {
			super.setEffect(effect);
			return this;
		}

		public Builder setDesc(String desc) {
			super.setDesc(desc);
			return this;
		}

		public Builder setFileName(String fileName) {
			super.setFileName(fileName);
			return this;
		}

		public Builder setId(String id) {
			super.setId(id);
			return this;
		}

		public Builder setTitle(String title) {
			super.setTitle(title);
			return this;
		}

		public Builder setRepeatTime(int repeatTime) {
			super.setRepeatTime(repeatTime);
			return this;
		}

		public Builder setDuration(int duration) {
			super.setDuration(duration);
			return this;
		}

		public Builder setOrder(int order) {
			super.setOrder(order);
			return this;
		}

		public Builder setPageCount(int pageCount) {
			// Negative counts are clamped to 0.
			this.pageCount = (pageCount < 0) ? 0 : pageCount;
			return this;
		}
	}
}
