/*
 * Describes readable regular files found in one directory and renders them as indented UTF-8 XML
 * responses that carry the inherited code and message. Builder scans either a media directory or a
 * program-preview directory and turns each file into a Media record through Media.Builder. For
 * media scans it can also attach a thumbnail looked up in a second directory. create() copies the
 * collected records into the response. The to* methods serialize the same records in different
 * shapes: file elements with type and preview, file elements for thumbnails only, or the
 * deprecated media elements with a thumbnail flag.
 */
package imm.cms.info.interaction;

import android.util.Log;
import android.util.Xml;

import imm.cms.config.SystemConfig;
import imm.utils.FileHandler;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlSerializer;

public class MediaFileXml extends XmlResponse {
	protected final static String TAG = "MediaFileXml";

    protected final static String TAG_MEDIA = "media";
    protected final static String TAG_FILE = "file";

    protected final static String ATTR_FILE_NAME = "filename";
    
    protected final static String ATTR_THUMBNAIL = "thumbnail";
    protected final static String ATTR_CUSTOM = "custom";
    protected final static String ATTR_CREATION_TIME_UTC = "creation_time_utc";
    protected final static String ATTR_SIZE = "size";
    
    protected final static String ATTR_TYPE = "type";
    protected final static String ATTR_PREVIEW = "preview";
    
	
	/**
	 * Keeps the builder's insertion order. Filenames are not deduplicated, so lookups return the
	 * first match.
	 */
	private final ArrayList<Media> medias;
	
	
	private MediaFileXml(ErrorCode errorCode, Builder builder) {
		super(errorCode);
		medias = new ArrayList<Media>(builder.medias);
	}
	public Media getMedia(int idx) {
		if (idx < 0 || idx >= medias.size()) return null;
		return medias.get(idx);
	}
	public Media getMediaByFilename(String filename) {
		if (filename == null || filename.isEmpty()) return null;
		if (medias.size() <= 0) return null;
		for (Media media : medias) {
			if (filename.equals(media.filename)) return media;
		}
		return null;
	}
	public int getMediaCount() {
		return medias.size();
	}
	public boolean hasMedia(String filename) {
		if (filename == null || filename.isEmpty()) return false;
		if (medias.size() <= 0) return false;
		for (Media media : medias) {
			if (filename.equals(media.filename)) return true;
		}
		return false;
	}
	
	/**
	 * Legacy layout: one media element per record with filename, size and creation time. Its
	 * thumbnail attribute is "true" exactly when a preview name was set. type and custom are not
	 * written.
	 */
	@Deprecated
	public String toCustomMedia() {
		XmlSerializer xmlSerializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {
    		xmlSerializer.setOutput(writer);
    		//Start Document
    		xmlSerializer.startDocument("utf-8", null);
    		xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    		//Open Tag
    		xmlSerializer.startTag(null, "response");
    		//Attribute code
    		xmlSerializer.attribute(null, "code", code);
    		//Attribute message
    		xmlSerializer.attribute(null, "message", message);
    		//Media
    		for (Media media : medias) {
        		xmlSerializer.startTag(null, TAG_MEDIA);
        		//Attribute filename
        		xmlSerializer.attribute(null, ATTR_FILE_NAME, media.filename);
        		//Attribute size
        		xmlSerializer.attribute(null, ATTR_SIZE, media.size);
        		//Attribute thumbnail
        		xmlSerializer.attribute(null, ATTR_THUMBNAIL, media.preview.isEmpty() ? "false" : "true");
        		//Attribute creation_time_utc
        		xmlSerializer.attribute(null, ATTR_CREATION_TIME_UTC, media.creationTimeUTC);
        		//Close tag
        		xmlSerializer.endTag(null, TAG_MEDIA);
    		}
    		//Close tag
    		xmlSerializer.endTag(null, "response");
    		//End Document
    		xmlSerializer.endDocument();
    		//Flush xml string
    		xmlSerializer.flush();
    	} catch (IOException e) {
    		return "";
    	}
    	return writer.getBuffer().toString();
	}
	@Deprecated
	public String toCustomMedia(String filename) {
		XmlSerializer xmlSerializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {
    		xmlSerializer.setOutput(writer);
    		//Start Document
    		xmlSerializer.startDocument("utf-8", null);
    		xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    		//Open Tag
    		xmlSerializer.startTag(null, "response");
    		//Attribute code
    		xmlSerializer.attribute(null, "code", code);
    		//Attribute message
    		xmlSerializer.attribute(null, "message", message);
    		//Media
    		for (Media media : medias) {
    			// A null filename matches nothing, because media.filename is never null; the
    			// result is then a response element with no children.
    			if (!media.filename.equals(filename)) continue;
    			
        		xmlSerializer.startTag(null, TAG_MEDIA);
        		//Attribute filename
        		xmlSerializer.attribute(null, ATTR_FILE_NAME, media.filename);
        		//Attribute size
        		xmlSerializer.attribute(null, ATTR_SIZE, media.size);
        		//Attribute thumbnail
        		xmlSerializer.attribute(null, ATTR_THUMBNAIL, media.preview.isEmpty() ? "false" : "true");
        		//Attribute creation_time_utc
        		xmlSerializer.attribute(null, ATTR_CREATION_TIME_UTC, media.creationTimeUTC);
        		//Close tag
        		xmlSerializer.endTag(null, TAG_MEDIA);
    		}
    		//Close tag
    		xmlSerializer.endTag(null, "response");
    		//End Document
    		xmlSerializer.endDocument();
    		//Flush xml string
    		xmlSerializer.flush();
    	} catch (IOException e) {
    		return "";
    	}
    	return writer.getBuffer().toString();
	}
	/**
	 * Attributes are written in a fixed order. preview is omitted when no thumbnail was attached,
	 * whereas toMedia(String) always writes it, possibly empty.
	 */
	public String toMedia() {
		XmlSerializer xmlSerializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {
    		xmlSerializer.setOutput(writer);
    		//Start Document
    		xmlSerializer.startDocument("utf-8", null);
    		xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    		//Open Tag
    		xmlSerializer.startTag(null, "response");
    		//Attribute code
    		xmlSerializer.attribute(null, "code", code);
    		//Attribute message
    		xmlSerializer.attribute(null, "message", message);
    		//Media
    		for (Media media : medias) {
        		xmlSerializer.startTag(null, TAG_FILE);
        		//Attribute type
        		xmlSerializer.attribute(null, ATTR_TYPE, media.type);
        		//Attribute filename
        		xmlSerializer.attribute(null, ATTR_FILE_NAME, media.filename);
        		//Attribute size
        		xmlSerializer.attribute(null, ATTR_SIZE, media.size);
        		//Attribute custom
        		xmlSerializer.attribute(null, ATTR_CUSTOM, media.strCustom);
        		if (!media.preview.isEmpty()) {
        			//Attribute preview
        			xmlSerializer.attribute(null, ATTR_PREVIEW, media.preview);
        		}
        		//Attribute creation_time_utc
        		xmlSerializer.attribute(null, ATTR_CREATION_TIME_UTC, media.creationTimeUTC);
        		//Close tag
        		xmlSerializer.endTag(null, TAG_FILE);
    		}
    		//Close tag
    		xmlSerializer.endTag(null, "response");
    		//End Document
    		xmlSerializer.endDocument();
    		//Flush xml string
    		xmlSerializer.flush();
    	} catch (IOException e) {
    		return "";
    	}
    	return writer.getBuffer().toString();
	}
	public String toMedia(String filename) {
		XmlSerializer xmlSerializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {
    		xmlSerializer.setOutput(writer);
    		//Start Document
    		xmlSerializer.startDocument("utf-8", null);
    		xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    		//Open Tag
    		xmlSerializer.startTag(null, "response");
    		//Attribute code
    		xmlSerializer.attribute(null, "code", code);
    		//Attribute message
    		xmlSerializer.attribute(null, "message", message);
    		//Media
    		for (Media media : medias) {
    			// Every record with this exact filename is emitted, so a file added twice appears
    			// twice.
    			if (!media.filename.equals(filename)) continue;
    			
        		xmlSerializer.startTag(null, TAG_FILE);
        		//Attribute type
        		xmlSerializer.attribute(null, ATTR_TYPE, media.type);
        		//Attribute filename
        		xmlSerializer.attribute(null, ATTR_FILE_NAME, media.filename);
        		//Attribute size
        		xmlSerializer.attribute(null, ATTR_SIZE, media.size);
        		//Attribute custom
        		xmlSerializer.attribute(null, ATTR_CUSTOM, media.strCustom);
    			//Attribute preview
    			xmlSerializer.attribute(null, ATTR_PREVIEW, media.preview);
        		//Attribute creation_time_utc
        		xmlSerializer.attribute(null, ATTR_CREATION_TIME_UTC, media.creationTimeUTC);
        		//Close tag
        		xmlSerializer.endTag(null, TAG_FILE);
    		}
    		//Close tag
    		xmlSerializer.endTag(null, "response");
    		//End Document
    		xmlSerializer.endDocument();
    		//Flush xml string
    		xmlSerializer.flush();
    	} catch (IOException e) {
    		return "";
    	}
    	return writer.getBuffer().toString();
	}
	/**
	 * Lists only thumbnails. Records with no preview are skipped. Each remaining one becomes a
	 * file element whose filename, size and creation time are the preview's, with the fixed type
	 * media_preview and the owning record's custom flag.
	 */
	public String toMediaPreview() {
		XmlSerializer xmlSerializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {
    		xmlSerializer.setOutput(writer);
    		//Start Document
    		xmlSerializer.startDocument("utf-8", null);
    		xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    		//Open Tag
    		xmlSerializer.startTag(null, "response");
    		//Attribute code
    		xmlSerializer.attribute(null, "code", code);
    		//Attribute message
    		xmlSerializer.attribute(null, "message", message);
    		//Media
    		for (Media media : medias) {
    			if (media.preview.isEmpty()) continue;
    			
        		xmlSerializer.startTag(null, TAG_FILE);
        		//Attribute type
        		xmlSerializer.attribute(null, ATTR_TYPE, "media_preview");
        		//Attribute filename
        		xmlSerializer.attribute(null, ATTR_FILE_NAME, media.preview);
        		//Attribute size
        		xmlSerializer.attribute(null, ATTR_SIZE, media.previewSize);
        		//Attribute custom
        		xmlSerializer.attribute(null, ATTR_CUSTOM, media.strCustom);
        		//Attribute creation_time_utc
        		xmlSerializer.attribute(null, ATTR_CREATION_TIME_UTC, media.previewCreationTimeUTC);
        		//Close tag
        		xmlSerializer.endTag(null, TAG_FILE);
    		}
    		//Close tag
    		xmlSerializer.endTag(null, "response");
    		//End Document
    		xmlSerializer.endDocument();
    		//Flush xml string
    		xmlSerializer.flush();
    	} catch (IOException e) {
    		return "";
    	}
    	return writer.getBuffer().toString();
	}
	@Override
	public String toString() {
		// String conversion uses the toMedia layout, so the output holds file elements rather than
		// media elements.
		return toMedia();
	}
	
	/**
	 * A snapshot of one file. Sizes are kept as decimal strings and times as formatted strings, so
	 * the serializers write them directly.
	 */
	public static class Media {
		public static class Builder {
			private final static String TAG = MediaFileXml.TAG + ".Media.Builder";
			
			public static Builder newInstance() {
				return new Builder();
			}
			
			private String type;
			private MediaType filetype;
			private String filename;
			private String filepath;
			private String size;
			private boolean bCustom;
			private String strCustom;
			private String preview;
			private String previewSize;
			private String previewCreationTimeUTC;
			private String creationTimeUTC;
			
			
			private Builder() {
				type = "";
				filetype = MediaType.UNKNOWN;
				filename = "";
				filepath = "";
				size = "0";
				bCustom = false;
				strCustom = "";
				preview = "";
				previewSize = "0";
				previewCreationTimeUTC = "";
				creationTimeUTC = "";
			}
			public Media create() {
				return new Media(this);
			}
			public Builder markProgramPreview() {
				type = "program_preview";
				return this;
			}
			public Builder markMedia() {
				type = "media";
				return this;
			}
			public Builder setFilename(File file) {
				// Derives filename, filetype and filepath together, so they cannot disagree. The
				// type is the first FileHandler extension check that matches, in the order image,
				// video, PDF, HTML. Every non-HTML case, UNKNOWN included, gets the absolute path.
				// A null file leaves filename and filepath empty, and the extension checks then
				// run on an empty name.
				filename = file == null ? "" : file.getName();
				filetype = FileHandler.isImageExtension(filename) ? MediaType.IMAGE : 
					FileHandler.isVideoExtension(filename) ? MediaType.VIDEO : 
						FileHandler.isPdfExtension(filename) ? MediaType.PDF : 
							FileHandler.isHtmlExtension(filename) ? MediaType.HTML : MediaType.UNKNOWN;
				// HTML files are served by the local server instead of being read from disk
				filepath = file == null ? "" : (filetype == MediaType.IMAGE ? file.getAbsolutePath() : 
					filetype == MediaType.VIDEO ? file.getAbsolutePath() : 
						filetype == MediaType.PDF ? file.getAbsolutePath() : 
							filetype == MediaType.HTML ? 
								SystemConfig.Interaction.LOCALHOST + filename : file.getAbsolutePath());
						
						
				return this;
				 
			}
			public Builder setSize(long size) {
				// Negative sizes are stored as "0"; for example, 2048 becomes "2048" and -1
				// becomes "0".
				this.size = size < 0 ? "0" : String.valueOf(size);
				return this;
			}
			public Builder setCustom(boolean bCustom) {
				this.bCustom = bCustom;
				// strCustom is the serialized form of the flag and is kept in step here. Until
				// this method is called it is empty, so the custom attribute would be written with
				// an empty value.
				this.strCustom = this.bCustom ? "true" : "false";
				return this;
			}
			public Builder setPreview(String preview) {
				this.preview = preview != null ? preview : "";
				return this;
			}
			public Builder setPreviewSize(long size) {
				this.previewSize = size < 0 ? "0" : String.valueOf(size);
				return this;
			}
			public Builder setPreviewCreationTimeUTC(long time) {
				try {
					// Formats the epoch-millisecond time as yyyy-MM-dd HH:mm:ss with a formatter
					// built without an explicit time zone, so the default zone applies. A
					// RuntimeException leaves the field empty instead of propagating.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sdf.format(new Date(time));
					previewCreationTimeUTC = sdf.format(new Date(time));
				} catch (RuntimeException re) {
					previewCreationTimeUTC = "";
				}
				return this;
			}
			public Builder setCreationTimeUTC(long time) {
				try {
					// Uses the same formatting and failure rule as setPreviewCreationTimeUTC,
					// applied to the file's own time. For example, 0 formats as 1970-01-01
					// 00:00:00 only when the default zone is UTC.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sdf.format(new Date(time));
					creationTimeUTC = sdf.format(new Date(time));
				} catch (RuntimeException re) {
					creationTimeUTC = "";
				}
				return this;
			}
		}
		
		public final String type;
		public final MediaType filetype;
		public final String filename;
		public final String filepath;
		public final String size;
		public final boolean bCustom;
		public final String strCustom;
		public final String preview;
		public final String previewSize;
		public final String previewCreationTimeUTC;
		public final String creationTimeUTC;
		
		
		private Media(Builder builder) {
			type = builder.type;
			filetype = builder.filetype;
			filename = builder.filename;
			filepath = builder.filepath;
			size = builder.size;
			bCustom = builder.bCustom;
			strCustom = builder.strCustom;
			preview = builder.preview;
			previewSize = builder.previewSize;
			previewCreationTimeUTC = builder.previewCreationTimeUTC;
			creationTimeUTC = builder.creationTimeUTC;
		}
	}
	
	/**
	 * Collects Media records in call order; directory scans and direct addMedia calls can be mixed
	 * before create() copies the list.
	 */
	public static class Builder {
		private final static String TAG = MediaFileXml.TAG + ".Builder";
		
		public static Builder newInstance() {
			return new Builder();
		}
		
		private ErrorCode errorCode;
		private final ArrayList<Media> medias;
		
		
		private Builder() {
			errorCode = ErrorCode.UNKNOWN;
			medias = new ArrayList<Media>();
		}
		public MediaFileXml create() {
			return new MediaFileXml(errorCode, this);
		}
		public Builder setErrorCode(ErrorCode errorCode) {
			this.errorCode = errorCode != null ? errorCode : ErrorCode.UNKNOWN;
			return this;
		}
		/*
		 * Add ProgramPreview media from the target directory
		 */
		public Builder addProgramPreview(String dirProgramPreview, boolean bCustom) {
			// A null, missing, unreadable or non-directory path logs a warning and adds nothing.
			// Each readable regular file becomes a program_preview record sized by
			// FileUtils.sizeOf and timed by lastModified. Subdirectories are skipped, and no
			// thumbnail is looked up.
			File program_preview_dir = dirProgramPreview == null ? null : new File(dirProgramPreview);
			
			if (program_preview_dir == null) {
				Log.w(TAG, "addProgramPreview(): Null directory!");
				return this;
			}
			if (!program_preview_dir.exists() || !program_preview_dir.canRead() || !program_preview_dir.isDirectory()) {
				Log.w(TAG, "addProgramPreview(): Invalid " + dirProgramPreview);
				return this;
			}
			
			Media.Builder builder;
			try {
				// listFiles gives no sorted order, so record order follows what the file system
				// returns. A SecurityException ends the scan but keeps the records already added.
				for (File source_file : program_preview_dir.listFiles()) {
					if (!source_file.canRead() || !source_file.isFile()) continue;
					
					builder = Media.Builder.newInstance()
							.markProgramPreview()
							.setFilename(source_file)
							.setSize(FileUtils.sizeOf(source_file))
							.setCustom(bCustom)
							.setCreationTimeUTC(source_file.lastModified())
							;
					addMedia(builder.create());
					
				}
			} catch (SecurityException se) {
				Log.w(TAG, "addProgramPreview(): " + se + " " + dirProgramPreview);
			}
			
			return this;
		}
		/*
		 * Add media from the target directory and thumbnail directory
		 */
		public Builder addMedia(String dirMedia, String dirThumb, boolean bCustom) {
			// Follows the same directory checks as addProgramPreview, but marks records as media
			// and may attach a thumbnail to each.
			File dir_media = dirMedia == null ? null : new File(dirMedia);
			
			if (dir_media == null) {
				Log.w(TAG, "addMedia(): Cancel! Null dirMedia!");
				return this;
			}
			if (!dir_media.exists() || !dir_media.canRead() || !dir_media.isDirectory()) {
				Log.w(TAG, "addMedia(): Invalid " + dirMedia);
				return this;
			}
			
			Media.Builder builder;
			File thumb_preview;
			try {
				for (File source_file : dir_media.listFiles()) {
					if (!source_file.canRead() || !source_file.isFile()) continue;
					
					// The thumbnail candidate is the media file's name resolved inside dirThumb
					// and passed through FileHandler.renameJpgExtension. With a null dirThumb no
					// thumbnail is sought, and every file logs a warning.
					thumb_preview = dirThumb != null ? FileHandler.renameJpgExtension(new File(dirThumb, source_file.getName())) : null;
					
					builder = Media.Builder.newInstance()
							.markMedia()
							.setFilename(source_file)
							.setSize(FileUtils.sizeOf(source_file))
							.setCustom(bCustom)
							.setCreationTimeUTC(source_file.lastModified())
							;
					// Only an existing, readable regular thumbnail fills the preview fields.
					// Otherwise the record keeps an empty preview with size "0", so toMedia omits
					// the preview attribute, toMediaPreview skips the record and toCustomMedia
					// writes thumbnail="false".
					if (thumb_preview != null && thumb_preview.isFile() && thumb_preview.canRead()) {
						builder.setPreview(thumb_preview.getName())
						.setPreviewSize(FileUtils.sizeOf(thumb_preview))
						.setPreviewCreationTimeUTC(thumb_preview.lastModified());
					} else {
						Log.w(TAG, "addMedia(): Invalid " + (thumb_preview != null ? thumb_preview.getAbsolutePath() : null));
					}
					addMedia(builder.create());
					
				}
			} catch (SecurityException se) {
				Log.w(TAG, "addMedia(): " + se + " \ndirMedia=" + dirMedia + "\ndirThumb=" + dirThumb);
			}
			
			return this;
		}
		public Builder addMedia(Media media) {
			// A null record is ignored with a warning. No check is made for an existing record
			// with the same filename.
			if (media == null) {
				Log.w(TAG, "addMedia(): Cancel! Empty media!");
				return this;
			}
			medias.add(media);
			return this;
		}
	}
}
