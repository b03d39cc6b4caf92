/*
 * Carries one text value and renders it as an XML response: a "response" root with the inherited
 * code and message attributes and a single text child. It is built through its nested Builder,
 * which replaces a null error code with UNKNOWN and null text with "".
 */
package imm.cms.info.interaction;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class GetLabelXml extends XmlResponse
{
    // Label XML tags
    protected static final String TAG_TEXT = "text";

    // Variables
    public final String text;

    /**
     * Reachable only from Builder.create(), so text is never null here.
     */
    private GetLabelXml(ErrorCode aErrorCode, Builder aBuilder)
    {
        super(aErrorCode);
        text = aBuilder.text;
    }

    @Override
    public String toString()
    {
        // Uses the same serializer steps as ConfigurationXml, but writes a text element directly
        // under the root with no wrapping element.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try
        {
            xmlSerializer.setOutput(sw);
            xmlSerializer.startDocument("utf-8", null);
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.startTag(null, "response");
            xmlSerializer.attribute(null, "code", code);
            xmlSerializer.attribute(null, "message", message);
            xmlSerializer.startTag(null, TAG_TEXT).text(text).endTag(null, TAG_TEXT);
            xmlSerializer.endTag(null, "response");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
        } catch (IOException ignored)
        {
            // A write failure returns an empty string, not partial XML.
            return "";
        }
        return sw.getBuffer().toString();
    }

    public static class Builder
    {
        private ErrorCode errorCode = ErrorCode.UNKNOWN;
        private String text = "";

        public static Builder newInstance()
        {
            return new Builder();
        }

        private Builder()
        {
        }

        public GetLabelXml create()
        {
            return new GetLabelXml(errorCode, this);
        }

        public Builder setErrorCode(ErrorCode aErrorCode)
        {
            errorCode = (aErrorCode == null ? ErrorCode.UNKNOWN : aErrorCode);
            return this;
        }

        public Builder setText(String aText)
        {
            // A null becomes "", so the serializer always gets a real string to write.
            text = (aText == null ? "" : aText);
            return this;
        }
    }
}
