/*
 * Holds a URL together with a display scale and a browser value, built through the nested Builder.
 * The Builder turns null strings into empty ones and parses the scale from text, so a built
 * instance never holds a null url or browser, or a scale that parses as zero or negative.
 */
package imm.cms.info;

public class UrlInfo {
    public final String url;
    public final float scale;
    public final String browser;

    private UrlInfo(final Builder builder) {
        this.url = builder.url;
        this.scale = builder.scale;
        this.browser = builder.browser;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append('{');
        b.append("url=").append(this.url).append(' ');
        b.append("scale=").append(this.scale).append(' ');
        b.append("browser=").append(this.browser).append('}');

        return b.toString();
    }

    public static class Builder {
        private String url = "";
        private float scale = 1.0f;
        private String browser = "";

        public static Builder newInstance() {
            return new Builder();
        }

        /**
         * Null yields 1.0. Unparsable text is caught and yields 1, and zero or negative results
         * are replaced by 1. For example, "0.5" gives 0.5, "-2" gives 1 and "abc" gives 1.
         */
        private static float parseScale(final String sscale) {
            if (sscale == null) return 1.0f;

            float result = 1;

            try {
                result = Float.parseFloat(sscale);
                if (result <= 0) result = 1;
            }catch(NumberFormatException e) {
                result = 1;
            }

            return result;
        }

        private Builder() {
        }

        public UrlInfo create() {
            return new UrlInfo(this);
        }

        public Builder setUrl(final String url) {
            this.url = url == null ? "" : url;
            return this;
        }
        public Builder setScale(final String scale) {
            this.scale = parseScale(scale);
            return this;
        }
        public Builder setBrowser(final String browser) {
            this.browser = browser == null ? "" :  browser;
            return this;
        }
    }
}
