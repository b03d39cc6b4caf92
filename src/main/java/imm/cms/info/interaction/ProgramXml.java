/*
 * Wraps an error code and an optional Program and renders them as an indented UTF-8 XML document
 * whose response root carries the inherited code and message attributes. When a program is
 * present, a single program element holds its id, name, breaking flag and position, followed by
 * one partition child per partition in index order. Instances are created only through
 * newProgramXml, and the program field is final, so the RespTranslator edit methods always build a
 * new ProgramXml rather than changing an existing one.
 */
package imm.cms.info.interaction;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

// 프로그램 정보를 XML 문자열로 변환할 수 있는 기능을 제공한다.
public class ProgramXml extends XmlResponse {

	/**
	 * Attribute names used only on table partitions, after the shared text attributes.
	 */
	protected static final String ATTR_TABLE_NAME = "table_name";
	protected static final String ATTR_TABLE_CELL = "table_cell";
	protected static final String ATTR_TABLE_DURATION = "table_duration";

	public static ProgramXml newProgramXml(ErrorCode errorCode, Program program) {
		return new ProgramXml(errorCode, program);
	}

	/**
	 * Program may be null; in that case hasProgram is false and toString writes a response element
	 * with only code and message.
	 */
	private ProgramXml(ErrorCode errorCode, Program program) {
		super(errorCode);
		this.program = program;
	}

	@Override
	// 프로그램 정보를 XML 문자열 표현으로 변환한다.
	// 직렬화에 실패하면 빈 문자열을 반환한다.
	public String toString() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			{
				// <response>를 추가한다.
				serializer.startTag(null, "response");
				serializer.attribute(null, "code", code);
				serializer.attribute(null, "message", message);
				{
					// 프로그램 정보가 없으면, <response> 태그를 닫고 종료한다.
					if (!hasProgram()) {
						// Without a program, the response is closed, the document ended and the
						// serializer flushed before reading the buffer, so the early return yields
						// a complete document just as the normal path does.
						serializer.endTag(null, "response");
						serializer.endDocument();
						serializer.flush();
						return writer.getBuffer().toString();
					}

					// <program> 태그로 프로그램 정보를 추가한다.
					serializer.startTag(null, "program");
					{			
						serializer.attribute(null, "id", program.id);
						serializer.attribute(null, "name", program.name);
						// isBreaking is already a string and is written as is;
						// RespTranslator.getProgram sets it to "true" or "false".
						serializer.attribute(null, "is_breaking", program.isBreaking);
						serializer.attribute(null, "position", program.position.toString());
						for (int i = 0; i < program.getPartitionCount(); i++) {
							Partition partition = program.getPartition(i);
							serializer.startTag(null, "partition");
							{
								// <partition> 태그를 추가한다.
								serializer.attribute(null, "id", partition.id);
								serializer.attribute(null, "name", partition.name);
								serializer.attribute(null, "type", partition.type);
								// Label and table partitions both carry text, color and size, so a
								// table partition gets these three and then the table attributes
								// below.
								if (partition.isLabel() || partition.isTable()) {
									serializer.attribute(null, "text", partition.text);
									serializer.attribute(null, "text_color", partition.textColor);
									serializer.attribute(null, "text_size", partition.textSize);
								}
								if (partition.isTable()) {
									// Table values go out as strings; for example a cell count of
									// 3 and a duration of 10 become "3" and "10".
									serializer.attribute(null, ATTR_TABLE_NAME, partition.table.name);
									serializer.attribute(null, ATTR_TABLE_CELL, String.valueOf(partition.table.cellCount));
									serializer.attribute(null, ATTR_TABLE_DURATION, String.valueOf(partition.table.duration));
								}
								// The attribute is present only when the partition reports a
								// current playlist id, so consumers must allow it to be absent.
								if (partition.hasCurrentPlaylistID())
									serializer.attribute(null, "current_playlist_id", partition.currentPlaylistID);
								// Position is written last, after any optional attributes, as
								// whatever string Position.toString produces.
								serializer.attribute(null, "position", partition.position.toString());
							}
							serializer.endTag(null, "partition");
						}
					}
					serializer.endTag(null, "program");
				}
				serializer.endTag(null, "response");
			}
			serializer.endDocument();
			serializer.flush();
		} catch (IOException e) {
			return "";
		}
		return writer.getBuffer().toString();
	}
	
	/**
	 * Callers check this before reading program.
	 */
	public boolean hasProgram() {
		return this.program != null;
	}
	
	/**
	 * Null when the response carries no program.
	 */
	public final Program program;					// 프로그램
}
