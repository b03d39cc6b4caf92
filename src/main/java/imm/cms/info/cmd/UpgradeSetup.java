/*
 * Reads an upgrade setup from XML, namely the HttpUrl attribute of the first Download element,
 * into an immutable object. parseRawData parses the string with the DOM parser, fills a Download
 * through its Builder and hands it to the outer Builder. Any parse or DOM error is logged and the
 * default is kept. Both Builders supply an empty Download when given nothing, so download is never
 * null.
 */
package imm.cms.info.cmd;

import android.util.Log;

import imm.utils.data.XmlHandler;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UpgradeSetup {

	public static final String STAG = UpgradeSetup.class.getSimpleName();

	private final String TAG = this.getClass().getSimpleName() + "@"
			+ Integer.toHexString(this.hashCode());
	
	public static class Builder {
		private Download download;
		
		public static Builder newInstance() {
			return new Builder();
		}

		/**
		 * Defaulting here and in setDownload keeps download non-null, so callers can read
		 * download.httpUrl without a null check.
		 */
		private Builder() {
		    this.download = Download.Builder.newInstance().create();
		}

		public UpgradeSetup create() {
			return new UpgradeSetup(this);
		}

		public Builder setDownload(Download download) {
			this.download = (download == null) ? Download.Builder.newInstance().create() : download;
			return this;
		}
	}
	
	public static class Download {
        public final String httpUrl;
        
        public static class Builder {
            private String httpUrl = "";
            
            public static Builder newInstance() {
                return new Builder();
            }

            private Builder() {
            }

            public Download create() {
                return new Download(this);
            }
            
            public Builder setHttpUrl(String httpUrl) {
                this.httpUrl = (httpUrl == null) ? "" : httpUrl;
                return this;
            }
        }
	    
	    private Download(Builder builder) {
	        this.httpUrl = builder.httpUrl;
	    }	    

	   @Override
	    public String toString() {
	        StringBuilder buf = new StringBuilder();
	        buf.append(this.getClass().getSimpleName())
	                .append("{httpUrl=")
	                .append(this.httpUrl)
	                .append("}");
	        return buf.toString();
	    }
	}

	public final Download download;

	public static UpgradeSetup parseRawData(String raw) {
		Builder builder;
		// Null input returns the default setup with an empty URL, the same as XML without a
		// Download element.
		if (raw == null) {
			builder = Builder.newInstance();
			return builder.create();
		}

		builder = Builder.newInstance();
		// subBuilder is used only when a Download element exists; otherwise the outer builder
		// keeps its empty default.
		Download.Builder subBuilder = Download.Builder.newInstance();
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			StringReader sr = new StringReader(raw);
			InputSource is = new InputSource(sr);
			Document doc = db.parse(is);

			String NODE_NAME = "Download";
			Element hosts = XmlHandler.getFirstNode(doc, NODE_NAME);
			if (hosts != null) {
			    // getAttribute returns "" when the attribute is absent, so an element written as
			    // <Download/> yields a Download with an empty httpUrl.
			    subBuilder.setHttpUrl(hosts.getAttribute("HttpUrl"));
			    builder.setDownload(subBuilder.create());
			}
		} catch (DOMException e) {
			Log.w(STAG, "parseRawData(): " + e);
		} catch (ParserConfigurationException e) {
			Log.w(STAG, "parseRawData(): " + e);
		} catch (SAXException e) {
			Log.w(STAG, "parseRawData(): " + e);
		} catch (IOException e) {
			Log.w(STAG, "parseRawData(): " + e);
		}

		return builder.create();
	}

	private UpgradeSetup(Builder builder) {
		this.download = builder.download;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append("{")
				.append(this.download).append("}");
		return sb.toString();
	}
}
