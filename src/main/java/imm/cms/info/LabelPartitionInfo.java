/*
 * Builds immutable partition descriptions of type LABEL that carry a LabelInfo besides the common
 * PartitionInfo fields; the Builder re-declares shared setters so chains keep this builder type.
 */
package imm.cms.info;

import imm.cms.enums.EnumPartitionType;

public class LabelPartitionInfo extends PartitionInfo {
	public final LabelInfo labelInfo;

	private LabelPartitionInfo(LabelPartitionInfo.Builder builder) {
		super(builder);
		labelInfo = builder.labelInfo;
	}

	public String toString() {
		return super.toString() + " label=" + labelInfo;
	}

	public static class Builder extends PartitionInfo.Builder {
		private LabelInfo labelInfo = LabelInfo.Builder.newInstance().create();

		public static LabelPartitionInfo.Builder newInstance() {
			return new LabelPartitionInfo.Builder();
		}

		private Builder() {
		}

		@Override
		public LabelPartitionInfo create() {
			// Type and major are forced on every create, overriding earlier values; each label
			// partition is LABEL and not major.
			setType(EnumPartitionType.LABEL);
			setMajor(false);
			return new LabelPartitionInfo(this);
		}

		@Override
		public LabelPartitionInfo.Builder setId(String id) {
			super.setId(id);
			return this;
		}

		@Override
		public LabelPartitionInfo.Builder setName(String name) {
			super.setName(name);
			return this;
		}

		@Override
		public LabelPartitionInfo.Builder setParam(Param param) {
			super.setParam(param);
			return this;
		}

		public LabelPartitionInfo.Builder setLabel(LabelInfo label) {
			// Null is replaced by a freshly built default LabelInfo, as in the field initializer.
			labelInfo = (label == null) ? LabelInfo.Builder.newInstance().create() : label;
			return this;
		}
	}
}
