/*
 * Describes one media item as an immutable value and reads or updates such items in an XML
 * playlist file. parseFile walks every media_info element under root and feeds each recognised
 * child's text into a Builder, whose setters turn null, negative or unparsable input into defaults
 * before create() copies the values into the final fields. wrapVideoData re-reads the same kind of
 * file, writes one item's duration into matching video entries and saves the whole document back
 * over the source path. getBuilder and Builder.newInstance(MediaInfo) turn an existing instance
 * back into an editable builder.
 */
package imm.cms.info;

import android.util.Log;

import imm.cms.enums.EnumMediaEffectType;
import imm.cms.enums.EnumMediaType;
import imm.utils.data.XmlHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MediaInfo {
	/**
	 * Log tag for warnings from parsing, writing and number conversion.
	 */
	public static final String STAG = MediaInfo.class.getSimpleName();

	public final EnumMediaType type;
	public final EnumMediaEffectType effect;
	public final String desc;
	public final String fileName;
	public final String id;
	public final String title;
	public final int repeatTime;
	public final int duration;
	public final int order;

	/**
	 * Returns one MediaInfo per media_info element in document order; a null path or missing root
	 * gives an empty list, and a read or parse failure is logged and returns whatever was
	 * collected before it.
	 */
	public static List<MediaInfo> parseFile(String source) {
		if (source == null)
			return new ArrayList<MediaInfo>();

		ArrayList<MediaInfo> list = new ArrayList<MediaInfo>();

		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			File file = new File(source);
			InputStream ins = new FileInputStream(file);
			InputSource is = new InputSource(ins);

			Document dom;
			try {
				dom = db.parse(is);
			} finally {
				// Closed in finally so the stream is released even when parsing throws.
				ins.close();
			}

			Element e = XmlHandler.getFirstNode(dom, "root");
			if (e == null)
				return list;

			// getElementsByTagName matches media_info at any depth below root, not only direct
			// children.
			NodeList nl = e.getElementsByTagName("media_info");
			if (nl == null)
				return list;

			for (int i = 0; i < nl.getLength(); i++) {
				NodeList cnl = nl.item(i).getChildNodes();
				if (cnl == null)
					continue;

				Builder builder = Builder.newInstance();

				// Children include whitespace text nodes, whose names match no tag and are
				// skipped; a tag present twice is applied twice, so the last one wins.
				for (int j = 0; j < cnl.getLength(); j++) {
					Node n = cnl.item(j);

					if ("odr".equals(n.getNodeName())) {
						// Numeric fields go through the String setters: "15" becomes 15, "-3" is
						// clamped to 0, and " 15" or "abc" fail Integer.parseInt and are logged
						// and set to 0.
						builder.setOrder(n.getTextContent());

					} else if ("type".equals(n.getNodeName())) {
						builder.setType(n.getTextContent());

					} else if ("title".equals(n.getNodeName())) {
						builder.setTitle(n.getTextContent());

					} else if ("t".equals(n.getNodeName())) {
						builder.setDuration(n.getTextContent());

					} else if ("rpt".equals(n.getNodeName())) {
						builder.setRepeatTime(n.getTextContent());

					} else if ("effect".equals(n.getNodeName())) {
						builder.setEffect(n.getTextContent());

					} else if ("desc".equals(n.getNodeName())) {
						builder.setDesc(n.getTextContent());

					} else if ("file".equals(n.getNodeName())) {
						builder.setFileName(n.getTextContent());
					}
				}

				list.add(builder.create());
			}
		} catch (FileNotFoundException ex) {
			Log.w(STAG, "parseFile(): " + ex);
		} catch (DOMException ex) {
			Log.w(STAG, "parseFile(): " + ex);
		} catch (ParserConfigurationException ex) {
			Log.w(STAG, "parseFile(): " + ex);
		} catch (SAXException ex) {
			Log.w(STAG, "parseFile(): " + ex);
		} catch (IOException ex) {
			Log.w(STAG, "parseFile(): " + ex);
		}

		return list;
	}

	/**
	 * Writes info.duration into the t element of each media_info entry that XmlHandler.hasNode
	 * reports as having type video and file equal to info.fileName. Returns false for null
	 * arguments, a non-video info, a missing root or any failure, and true once the document is
	 * written.
	 */
	public static boolean wrapVideoData(String source, MediaInfo info) {
		if (source == null || info == null)
			return false;

		if (info.type != EnumMediaType.VIDEO)
			return false;

		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			File file = new File(source);
			InputStream ins = new FileInputStream(file);
			InputSource is = new InputSource(ins);

			Document dom;
			try {
				dom = db.parse(is);
			} finally {
				// The input is closed before the same path is overwritten below.
				ins.close();
			}

			Element e = XmlHandler.getFirstNode(dom, "root");
			if (e == null)
				return false;

			NodeList nl = e.getElementsByTagName("media_info");
			if (nl == null)
				return false;

			for (int i = 0; i < nl.getLength(); i++) {
				NodeList cnl = nl.item(i).getChildNodes();

				if (!XmlHandler.hasNode(cnl, "type", "video"))
					continue;
				if (!XmlHandler.hasNode(cnl, "file", info.fileName))
					continue;

				// For duration 30, an existing <t>12</t> becomes <t>30</t>; an entry without a t
				// child gets a new <t>30</t> appended.
				Node n = XmlHandler.getFirstNode(cnl, "t");
				if (n == null) {
					Element ne = dom.createElement("t");
					ne.setTextContent(String.valueOf(info.duration));
					nl.item(i).appendChild(ne);
				} else {
					n.setTextContent(String.valueOf(info.duration));
				}
			}

			// The document is written back even when no entry matched, replacing the file with a
			// re-indented copy of what was read.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(dom), new StreamResult(new File(source)));
		} catch (FileNotFoundException ex) {
			Log.w(STAG, "wrapData(): " + ex);
			return false;
		} catch (DOMException ex) {
			Log.w(STAG, "wrapData(): " + ex);
			return false;
		} catch (ParserConfigurationException ex) {
			Log.w(STAG, "wrapData(): " + ex);
			return false;
		} catch (SAXException ex) {
			Log.w(STAG, "wrapData(): " + ex);
			return false;
		} catch (IOException ex) {
			Log.w(STAG, "wrapData(): " + ex);
			return false;
		} catch (TransformerConfigurationException ex) {
			Log.w(STAG, "wrapData(): " + ex);
			return false;
		} catch (TransformerException ex) {
			Log.w(STAG, "wrapData(): " + ex);
			return false;
		}

		return true;
	}

	protected MediaInfo(Builder builder) {
		type = builder.type;
		effect = builder.effect;
		desc = builder.desc;
		fileName = builder.fileName;
		id = builder.id;
		title = builder.title;
		repeatTime = builder.repeatTime;
		duration = builder.duration;
		order = builder.order;
	}

	public String toString() {
		return new StringBuilder().append(getClass().getSimpleName()).append("{").append("type=").append(type).append(" effect=").append(effect).append(" desc=").append(desc).append(" fileName=").append(fileName).append(" id=").append(id).append(" title=").append(title).append(" repeat=")
				.append(repeatTime).append(" duration=").append(duration).append(" order=").append(order).append("}").toString();
	}

	/**
	 * Returns a builder preloaded with this instance's values, so a modified copy can be made
	 * without touching this one.
	 */
	public Builder getBuilder() {
		return Builder.newInstance(this);
	}

	public static class Builder {
		/**
		 * Defaults used for any field never set; create() copies them as they stand.
		 */
		private EnumMediaType type = EnumMediaType.UNKNOWN;
		private EnumMediaEffectType effect = EnumMediaEffectType.NO_EFFECT;
		private String desc = "";
		private String fileName = "";
		private String id = "";
		private String title = "";
		private int repeatTime = 0;
		private int duration = 0;
		private int order = 0;

		public static Builder newInstance() {
			return new Builder();
		}

		public static Builder newInstance(MediaInfo media) {
			if (media == null)
				return newInstance();

			// Chains through the public setters, so copied values pass the same null and range
			// normalisation again.
			return newInstance().setType(media.type).setEffect(media.effect).setDesc(media.desc).setFileName(media.fileName).setId(media.id).setTitle(media.title).setRepeatTime(media.repeatTime).setDuration(media.duration).setOrder(media.order);
		}

		protected Builder() {
		}

		public MediaInfo create() {
			return new MediaInfo(this);
		}

		public Builder setType(EnumMediaType type) {
			this.type = (type == null) ? EnumMediaType.UNKNOWN : type;
			return this;
		}

		public Builder setType(String type) {
			// Conversion is left to EnumMediaType.getInstance; a null result falls back to UNKNOWN
			// through the setter above.
			return setType(EnumMediaType.getInstance(type));
		}

		public Builder setEffect(EnumMediaEffectType effect) {
			this.effect = (effect == null) ? EnumMediaEffectType.NO_EFFECT : effect;
			return this;
		}

		public Builder setEffect(String effect) {
			return setEffect(EnumMediaEffectType.getInstance(effect));
		}

		public Builder setDesc(String desc) {
			this.desc = (desc == null) ? "" : desc;
			return this;
		}

		public Builder setFileName(String fileName) {
			this.fileName = (fileName == null) ? "" : fileName;
			return this;
		}

		public Builder setId(String id) {
			this.id = (id == null) ? "" : id;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = (title == null) ? "" : title;
			return this;
		}

		public Builder setRepeatTime(int repeatTime) {
			// Negative counts are clamped to 0; duration and order follow the same rule.
			this.repeatTime = (repeatTime < 0) ? 0 : repeatTime;
			return this;
		}

		public Builder setRepeatTime(String repeatTime) {
			try {
				return setRepeatTime(Integer.parseInt(repeatTime));
			} catch (NumberFormatException ex) {
				// Unparsable text, including null, is logged and treated as 0.
				Log.w(STAG, "setRepeatTime(): " + ex);
				return setRepeatTime(0);
			}
		}

		public Builder setDuration(int duration) {
			this.duration = (duration < 0) ? 0 : duration;
			return this;
		}

		public Builder setDuration(String duration) {
			try {
				return setDuration(Integer.parseInt(duration));
			} catch (NumberFormatException ex) {
				Log.w(STAG, "setDuration(): " + ex);
				return setDuration(0);
			}
		}

		public Builder setOrder(int order) {
			this.order = (order < 0) ? 0 : order;
			return this;
		}

		public Builder setOrder(String order) {
			try {
				return setOrder(Integer.parseInt(order));
			} catch (NumberFormatException ex) {
				Log.w(STAG, "setOrder(): " + ex);
				return setOrder(0);
			}
		}
	}
}
