/*
 * Converts SDK schedule, program, partition, playlist and media data into the immutable
 * XmlResponse values, and applies edits to an existing ProgramXml. Each edit method
 * (updateCurrentPlaylist, setLabel, setLabels, clearLabels, setTableByName) follows the same
 * pattern. It returns null for a null ProgramXml and returns the same instance when guards fail.
 * Otherwise it copies the partition list in order, replacing matched partitions through
 * getBuilder. It then rebuilds the Program with the old id, name, breaking flag and position, and
 * wraps it with the original error code. The remaining methods map SDK enums to response enums and
 * turn program data into JsonLabels and WSDPub tables.
 */
package imm.cms.info.interaction;

import android.graphics.Rect;

import imm.cms.enums.EnumMediaType;
import imm.cms.enums.EnumPartitionType;
import imm.cms.info.AtState;
import imm.cms.info.InteractionPartition;
import imm.cms.info.LabelPartitionInfo;
import imm.cms.info.MediaInfo;
import imm.cms.info.PartitionInfo;
import imm.cms.info.PdfMediaInfo;
import imm.cms.info.PlaylistInfo;
import imm.cms.info.ProgramInfo;
import imm.cms.info.ScheduleInfo;
import imm.cms.info.TablePartition;
import imm.cms.info.interaction.XmlResponse.ClientStatus;
import imm.cms.info.interaction.XmlResponse.Media;
import imm.cms.info.interaction.XmlResponse.MediaType;
import imm.cms.info.interaction.XmlResponse.MqttStatus;
import imm.cms.info.interaction.XmlResponse.Partition;
import imm.cms.info.interaction.XmlResponse.PartitionType;
import imm.cms.info.interaction.XmlResponse.Playlist;
import imm.cms.info.interaction.XmlResponse.Position;
import imm.cms.info.interaction.XmlResponse.Program;
import imm.cms.info.interaction.XmlResponse.ServerStatus;
import imm.cms.server.AtWebCommand;

import java.util.ArrayList;
import java.util.List;

// 서버로 부터 수신된 데이터를 CMS_SDK 데이터로 변환하거나,
// CMS_SDK 데이터를 XML 응답 메시지로 변환한다.
public class RespTranslator {

	//////////////////////////////////////////////////////////////////////////////
	// 서버에서 제공한 일정과 프로그램 정보로 XML 데이터로 변환 가능한
	// 프로그램 정보를 얻어온다.
	public static Program getProgram(ScheduleInfo.Item schedule, ProgramInfo programInfo, boolean isBreaking) {
		// A missing schedule entry or program gives null, not an empty Program.
		if (schedule == null || programInfo == null)
			return null;
		
		// 프로그램에 포함된 파티션 리스트를 얻어온다.
		List<PartitionInfo> srcPartitions = new ArrayList<PartitionInfo>(programInfo.getPartitionList());

		// 테이블 정보를 취합한다.
		List<Partition> partitions = new ArrayList<Partition>();
		// Partition order from the program is kept in the output list.
		for (PartitionInfo srcPartition : srcPartitions) {
			// A table partition gets table attributes only when programInfo.getTable finds a
			// matching table; otherwise it falls through to the general overload, which includes
			// its playlists and no table.
			if (srcPartition instanceof TablePartition) {
				TablePartition partition = (TablePartition) srcPartition;
				ProgramInfo.Table table = programInfo.getTable(srcPartition);
				if (table != null)
					partitions.add(getPartition(partition, table));
				else partitions.add(getPartition(srcPartition));
			} else {
				partitions.add(getPartition(srcPartition));
			}
		}

		// Id and name come from the schedule entry rather than the program info, and the boolean
		// flag is turned into the literal string that ProgramXml writes verbatim.
		return Program.Builder.newInstance()
				.setId(schedule.programID)
				.setName(schedule.name)
				.setBreaking(isBreaking ? "true" : "false")
				.setPosition(getPosition(programInfo.getLocation()))
				.add(partitions)
				.create();
	}

	// 프로그램 정보의 카렌트 리스트를 업데이트 한다.
	public static ProgramXml updateCurrentPlaylist(ProgramXml programXml,
	                                               String programID, String partitionID, String currentPlaylistID) {
		// Each guard returns the unchanged instance, so callers can always replace their reference
		// with the result.
		if (programXml == null) return null;
		if (!programXml.hasProgram()) return programXml;

		if (programID == null || programID.isEmpty()) return programXml;
		if (!programXml.program.id.equals(programID)) return programXml;

		if (partitionID == null || partitionID.isEmpty()) return programXml;
		// Checking that the partition exists first means a miss returns the same instance instead
		// of an equal copy.
		if (!programXml.program.hasPartitionID(partitionID)) return programXml;

		// Only the partition whose id matches gets the new value; currentPlaylistID is passed
		// through as given, so null or empty is applied too.
		List<Partition> partitions = new ArrayList<Partition>();
		for (int i = 0; i < programXml.program.getPartitionCount(); i++) {
			Partition partition = programXml.program.getPartition(i);
			if (!partition.id.equals(partitionID)) {
				partitions.add(partition);
				continue;
			}
			partitions.add(partition.getBuilder()
							.setCurrentPlaylistID(currentPlaylistID)
							.create());
		}

		// The new Program takes every program-level field from the old one; only the partition
		// list differs, and the original ProgramXml is left as it was.
		Program program = Program.Builder.newInstance()
				.setId(programXml.program.id)
				.setName(programXml.program.name)
				.setBreaking(programXml.program.isBreaking)
				.setPosition(programXml.program.position)
				.add(partitions)
				.create();
		// The error code of the input is carried over unchanged.
		return ProgramXml.newProgramXml(programXml.errorCode, program);
	}

	// 지정된 프로그램, 파티션 아이디에 지정한 텍스트를 갖는 파티션 정보가 존재하면,
	// 해당 텍스트를 갖는 파티션 정보로 업데이트를 수행한다.
	public static ProgramXml setLabel(ProgramXml programXml, AtWebCommand.Request request) {
		if (programXml == null) return null;
		if (!programXml.hasProgram()) return programXml;

		if (request == null) return programXml;
		// Only SET_LABEL requests are applied; any other action type leaves the program as it was.
		if (request.type != AtWebCommand.Action.SET_LABEL) return programXml;

		if (request.getProgramID().isEmpty()) return programXml;
		if (!programXml.program.id.equals(request.getProgramID())) return programXml;

		if (request.getPartitionID().isEmpty()) return programXml;
		if (!programXml.program.hasPartitionID(request.getPartitionID())) return programXml;

		List<Partition> partitions = new ArrayList<>();
		for (int i = 0; i < programXml.program.getPartitionCount(); i++) {
			Partition partition = programXml.program.getPartition(i);
			if (!partition.id.equals(request.getPartitionID())) {
				partitions.add(partition);
				continue;
			}

			// A matched partition that is neither a label nor a table is kept as is, so the
			// request has no effect on it.
			if (!partition.isLabel() &&!partition.isTable()) {
				partitions.add(partition);
				continue;
			}

			// 변경될 텍스트 정보가 있는 경우만 업데이트를 수행한다.
			Partition.Builder builder = partition.getBuilder();
			// Each of the three keys is applied independently; for example, a request with only
			// "text" replaces the text and keeps the old color and size.
			if (request.containsKey("text"))
				builder.setText(request.get("text"));
			if (request.containsKey("text_color"))
				builder.setTextColor(request.get("text_color"));
			if (request.containsKey("text_size"))
				builder.setTextSize(request.get("text_size"));
			partitions.add(builder.create());
		}

		Program program = Program.Builder.newInstance()
				.setId(programXml.program.id)
				.setName(programXml.program.name)
				.setBreaking(programXml.program.isBreaking)
				.setPosition(programXml.program.position)
				.add(partitions)
				.create();
		return ProgramXml.newProgramXml(programXml.errorCode, program);
	}

	// 라벨 정보에 파티션 이름으로 지정된 텍스트 정보가 존재하면,
	// 해당 텍스트를 갖는 파티션 정보로 업데이트를 수행한다.
	public static ProgramXml setLabels(ProgramXml programXml, JsonLabels data) {
		// Matches by partition name rather than id and does not check the program id, so it
		// applies to every label or table partition in the program; two partitions with the same
		// name both receive the same values.
		if (programXml == null) return null;
		if (!programXml.hasProgram()) return programXml;
		if (data == null) return programXml;

		List<Partition> partitions = new ArrayList<Partition>();
		for (int i = 0; i < programXml.program.getPartitionCount(); i++) {
			Partition partition = programXml.program.getPartition(i);
			if (!partition.isLabel() &&!partition.isTable()) {
				partitions.add(partition);
				continue;
			}

			// 변경될 텍스트 정보가 있는 경우만 업데이트를 수행한다.
			Partition.Builder builder = partition.getBuilder();
			// Fields absent from the labels data keep the partition's current values.
			if (data.hasText(partition.name))
				builder.setText(data.getText(partition.name));
			if (data.hasTextColor(partition.name))
				builder.setTextColor(data.getTextColor(partition.name));
			if (data.hasTextSize(partition.name))
				builder.setTextSize(data.getTextSize(partition.name));
			partitions.add(builder.create());
		}

		Program program = Program.Builder.newInstance()
				.setId(programXml.program.id)
				.setName(programXml.program.name)
				.setBreaking(programXml.program.isBreaking)
				.setPosition(programXml.program.position)
				.add(partitions)
				.create();
		return ProgramXml.newProgramXml(programXml.errorCode, program);
	}

	// 라벨 및 테이블 파티션의 텍스트를 모두 비운다.
	public static ProgramXml clearLabels(ProgramXml programXml) {
		if (programXml == null) return null;
		if (!programXml.hasProgram()) return programXml;

		List<Partition> partitions = new ArrayList<Partition>();
		for (int i = 0; i < programXml.program.getPartitionCount(); i++) {
			Partition partition = programXml.program.getPartition(i);

			// 라벨 또는 테이블 파티션만 텍스트를 비운다.
			if (!partition.isLabel() &&!partition.isTable()) {
				partitions.add(partition);
				continue;
			}

			// Only the text is emptied; color and size are kept.
			partitions.add(partition.getBuilder()
					.setText("")
					.create());
		}

		Program program = Program.Builder.newInstance()
				.setId(programXml.program.id)
				.setName(programXml.program.name)
				.setBreaking(programXml.program.isBreaking)
				.setPosition(programXml.program.position)
				.add(partitions)
				.create();
		return ProgramXml.newProgramXml(programXml.errorCode, program);
	}

	// 지정된 테이블 명칭을 갖는 파티션 아이디에 지정한 텍스트를 설정한다.
	public static ProgramXml setTableByName(ProgramXml programXml, AtWebCommand.Request request) {
		if (programXml == null) return null;
		if (!programXml.hasProgram()) return programXml;
		// The request payload must convert to a table; toTable is called again for each matching
		// partition below.
		if (request == null || request.payload.toTable() == null) return programXml;
		if (request.type != AtWebCommand.Action.SET_TABLE_BY_NAME)
			return programXml;

		List<Partition> partitions = new ArrayList<>();
		for (int i = 0; i < programXml.program.getPartitionCount(); i++) {
			Partition partition = programXml.program.getPartition(i);

			// Non-table partitions and tables that do not pass isValid are copied unchanged.
			if (!partition.isTable() || !partition.table.isValid())
			{
				partitions.add(partition);
				continue;
			}

			// The table name must match the request name exactly; several partitions can share one
			// table and each is updated.
			if (!partition.table.name.equals(request.getName()))
			{
				partitions.add(partition);
				continue;
			}

			// 첫 페이지에서 파티션 이름에 해당하는 셀 텍스트를 설정한다.
			partitions.add(partition.getBuilder().setText(request.payload.toTable().getPageCell(0, partition.name)).create());
		}

		Program program = Program.Builder.newInstance()
				.setId(programXml.program.id)
				.setName(programXml.program.name)
				.setBreaking(programXml.program.isBreaking)
				.setPosition(programXml.program.position)
				.add(partitions)
				.create();
		return ProgramXml.newProgramXml(programXml.errorCode, program);
	}

	//////////////////////////////////////////////////////////////////////////////
	// CMS SDK partitionInfo 를 XML 응답 데이터로 변환한다.
	public static Partition getPartition(PartitionInfo partitionInfo) {
		// 플레이리스트 정보를 얻어온다.
		List<PlaylistInfo> srcPlaylists = partitionInfo.getPlayList();

		// 플레이리스트 정보를 등록한다.
		List<Playlist> playlists = new ArrayList<Playlist>();
		// Each source playlist is converted in order; getPlaylist returns null for a null entry,
		// and that null is added to the list.
		for (PlaylistInfo playlistInfo : srcPlaylists)
			playlists.add(getPlaylist(playlistInfo));

		// In the general overload, major follows the SDK flag, the current playlist id starts as
		// null, and no table is attached. Text, color and size come out empty for partitions that
		// are not labels or tables.
		return Partition.Builder.newInstance()
				.setId(partitionInfo.id)
				.setName(partitionInfo.name)
				.setType(getPartitionType(partitionInfo.type).value)
				.setText(getLabelText(partitionInfo))
				.setTextColor(getLabelTextColor(partitionInfo))
				.setTextSize(getLabelTextSize(partitionInfo))
				.setMajor(partitionInfo.major ? "true" : "false")
				.setDefaultPlaylistID(getDefaultPlaylistID(partitionInfo))
				.setCurrentPlaylistID(null)
				.setPosition(getPosition(partitionInfo.getLocation()))
				.add(playlists)
				.create();
	}

	// CMS SDK partition, table 을 XML 응답 데이터로 변환한다.
	public static Partition getPartition(TablePartition partitionInfo, ProgramInfo.Table tableInfo) {
		// The table overload attaches table name, cell count and duration. Major is always "false"
		// here, and no playlists or playlist ids are set.
		XmlResponse.Table table =
				XmlResponse.Table.Builder.newInstance()
						.setName(tableInfo.name)
						.setCellCount(tableInfo.cellCount)
						.setDuration(tableInfo.duration)
						.create();

		return Partition.Builder.newInstance()
				.setId(partitionInfo.id)
				.setName(partitionInfo.name)
				.setType(getPartitionType(partitionInfo.type).value)
				.setText(getLabelText(partitionInfo))
				.setTextColor(getLabelTextColor(partitionInfo))
				.setTextSize(getLabelTextSize(partitionInfo))
				.setMajor("false")
				.setPosition(getPosition(partitionInfo.getLocation()))
				.setTable(table)
				.create();
	}

	// CMS SDK playlistInfo 를 XML 응답 데이터로 변환한다.
	public static Playlist getPlaylist(PlaylistInfo playlistInfo) {
		// A null playlist gives null rather than an empty playlist.
		if (playlistInfo == null) return null;

		// 미디어 정보를 얻어온다.
		List<MediaInfo> srcMedias = new ArrayList<MediaInfo>(playlistInfo.getMediaList());

		// 미디어 정보를 등록한다.
		List<Media> medias = new ArrayList<Media>();
		// Media entries keep their source order; null entries become null through getMedia.
		for (MediaInfo mediaInfo : srcMedias)
			medias.add(getMedia(mediaInfo));

		return Playlist.Builder.newInstance()
				.setId(playlistInfo.id)
				.setName(playlistInfo.name)
				.add(medias)
				.create();
	}

	// CMS SDK mediaInfo 를 XML 응답 데이터로 변환한다.
	public static Media getMedia(MediaInfo mediaInfo) {
		if (mediaInfo == null) return null;
		
		// PDF 컨텐츠인 경우, 컨텐츠의 전체 재생 시간이 필요하다.
		long durationInMs = 0;
		// PDF media report the total duration of the whole document, other media their own
		// duration. Either value is multiplied by 1000L into the millisecond field, for example 15
		// becomes 15000, and the long literal keeps the product in long arithmetic.
		if (mediaInfo.type == EnumMediaType.PDF)
			durationInMs = ((PdfMediaInfo) mediaInfo).durationTotal * 1000L;
		else durationInMs = mediaInfo.duration * 1000L;

		return Media.Builder.newInstance()
				.setId(mediaInfo.id)
				.setName(mediaInfo.title)
				.setType(getMediaType(mediaInfo.type).value)
				.setContent(mediaInfo.fileName)
				.setDurationInMs(durationInMs)
				.create();
	}

	//////////////////////////////////////////////////////////////////////////////
	// CMS SDK 파티션 타입 열거형을 XML 응답 스키마 데이터로 변환한다.
	public static PartitionType getPartitionType(EnumPartitionType type) {
		// Each SDK partition type maps to the response type of the same name; null or any other
		// value gives UNKNOWN.
		if (type == null) return PartitionType.UNKNOWN;

		if (type == EnumPartitionType.LABEL) return PartitionType.LABEL;
		if (type == EnumPartitionType.TABLE) return PartitionType.TABLE;
		if (type == EnumPartitionType.URL) return PartitionType.URL;
		if (type == EnumPartitionType.IMAGE) return PartitionType.IMAGE;
		if (type == EnumPartitionType.VIDEO) return PartitionType.VIDEO;
		if (type == EnumPartitionType.STXT) return PartitionType.STXT;
		if (type == EnumPartitionType.TIME) return PartitionType.TIME;
		if (type == EnumPartitionType.YOUTUBE) return PartitionType.YOUTUBE;
		if (type == EnumPartitionType.STREAM) return PartitionType.STREAM;
		if (type == EnumPartitionType.VERSATILE) return PartitionType.VERSATILE;
		if (type == EnumPartitionType.INTERACTION) return PartitionType.INTERACTION;
		if (type == EnumPartitionType.PDF) return PartitionType.PDF;
		return PartitionType.UNKNOWN;
	}

	/**
	 * Several SDK types collapse into one response type. STXT, RSS and TIME become VIDEO; URL,
	 * YOUTUBE and STREAM become WEB. getEnumMediaType therefore cannot restore them: VIDEO goes
	 * back to VIDEO and WEB goes back to URL.
	 */
	public static MediaType getMediaType(EnumMediaType type) {
		if (type == null) return MediaType.UNKNOWN;

		if (type == EnumMediaType.IMAGE) return MediaType.IMAGE;
		if (type == EnumMediaType.VIDEO) return MediaType.VIDEO;
		if (type == EnumMediaType.STXT) return MediaType.VIDEO;
		if (type == EnumMediaType.RSS) return MediaType.VIDEO;
		if (type == EnumMediaType.URL) return MediaType.WEB;
		if (type == EnumMediaType.YOUTUBE) return MediaType.WEB;
		if (type == EnumMediaType.HTML) return MediaType.HTML;
		if (type == EnumMediaType.TIME) return MediaType.VIDEO;
		if (type == EnumMediaType.STREAM) return MediaType.WEB;
		if (type == EnumMediaType.PDF) return MediaType.PDF;
		return MediaType.UNKNOWN;
	}

	// 사각형 Rect 를 문자열로 변환된 CMS SDK 스키마 데이터로 변환한다.
	public static Position getPosition(Rect rect) {
		// A null rectangle gives a Position with whatever the builder's defaults are.
		if (rect == null) return Position.Builder.newInstance().create();

		// Width and height come from Rect, which computes right minus left and bottom minus top;
		// Rect(10, 20, 110, 70) gives x 10, y 20, width 100 and height 50.
		return Position.Builder.newInstance()
				.setX(rect.left).setY(rect.top)
				.setWidth(rect.width()).setHeight(rect.height())
				.create();
	}

	/**
	 * Label partitions read text from labelInfo, table partitions read it from label, and all
	 * other types or null give an empty string.
	 */
	public static String getLabelText(PartitionInfo partition) {
		if (partition == null) return "";

		if (partition instanceof LabelPartitionInfo) {
			LabelPartitionInfo labelPartitionInfo = (LabelPartitionInfo) partition;
			return labelPartitionInfo.labelInfo.text;
		}

		if (partition instanceof TablePartition) {
			TablePartition tablePartition = (TablePartition) partition;
			return tablePartition.label.text;
		}

		return "";
	}

	public static String getLabelTextColor(PartitionInfo partition) {
		if (partition == null) return "";

		if (partition instanceof LabelPartitionInfo) {
			LabelPartitionInfo labelPartitionInfo = (LabelPartitionInfo) partition;
			// The color is '#' plus the unpadded lowercase hex of the int. 0xFFFF0000 gives
			// "#ffff0000", but 0x0000FF00 gives "#ff00" because leading zeros are dropped.
			return "#" + Integer.toHexString(labelPartitionInfo.labelInfo.textColor);
		}

		if (partition instanceof TablePartition) {
			TablePartition tablePartition = (TablePartition) partition;
			return "#" + Integer.toHexString(tablePartition.label.textColor);
		}

		return "";
	}

	/**
	 * Same dispatch as getLabelText: the size is the font size as a string, or empty for other
	 * types.
	 */
	public static String getLabelTextSize(PartitionInfo partition) {
		if (partition == null) return "";

		if (partition instanceof LabelPartitionInfo) {
			LabelPartitionInfo labelPartitionInfo = (LabelPartitionInfo) partition;
			return String.valueOf(labelPartitionInfo.labelInfo.fontSize);
		}

		if (partition instanceof TablePartition) {
			TablePartition tablePartition = (TablePartition) partition;
			return String.valueOf(tablePartition.label.fontSize);
		}

		return "";
	}

	/**
	 * Empty string unless the partition is an interaction partition whose default playlist and its
	 * id are both non-null.
	 */
	public static String getDefaultPlaylistID(PartitionInfo partition) {
		String defaultPlaylistID = "";
		if (partition != null && partition instanceof InteractionPartition) {
			InteractionPartition interactionPartition = (InteractionPartition) partition;
			if (interactionPartition.playListDefault != null
					&& interactionPartition.playListDefault.id != null) {
				defaultPlaylistID = interactionPartition.playListDefault.id;
			}
		}
		return defaultPlaylistID;
	}

	/**
	 * Matches the response value strings exactly, which makes it case-sensitive; anything else,
	 * including null, gives UNKNOWN.
	 */
	public static EnumMediaType getEnumMediaType(String type) {
		if (type == null) return EnumMediaType.UNKNOWN;

		if (type.equals(MediaType.IMAGE.value)) return EnumMediaType.IMAGE;
		if (type.equals(MediaType.VIDEO.value)) return EnumMediaType.VIDEO;
		if (type.equals(MediaType.WEB.value)) return EnumMediaType.URL;
		if (type.equals(MediaType.HTML.value)) return EnumMediaType.HTML;
		if (type.equals(MediaType.PDF.value)) return EnumMediaType.PDF;
		return EnumMediaType.UNKNOWN;
	}

	//////////////////////////////////////////////////////////////////////////////
	// 플레이어, 서버, MQTT 상태 열거형을 XML 응답 스키마 데이터로 변환한다.
	public static ClientStatus getClientStatus(AtState.Player status) {
		// Only STANDBY and PLAYING have counterparts; everything else reports UNKNOWN.
		if (status == null) return ClientStatus.UNKNOWN;
		if (status == AtState.Player.STANDBY) return ClientStatus.STANDBY;
		if (status == AtState.Player.PLAYING) return ClientStatus.PLAYING;
		return ClientStatus.UNKNOWN;
	}

	/**
	 * UN_RECOGNIZED_CLIENT maps to the response's UNRECOGNIZED_CLIENT; other states not listed
	 * give UNKNOWN.
	 */
	public static ServerStatus getServerStatus(AtState.Server status) {
		if (status == null) return ServerStatus.UNKNOWN;
		if (status == AtState.Server.DISCONNECTED) return ServerStatus.DISCONNECTED;
		if (status == AtState.Server.READY) return ServerStatus.READY;
		if (status == AtState.Server.UN_RECOGNIZED_CLIENT) return ServerStatus.UNRECOGNIZED_CLIENT;
		if (status == AtState.Server.UNAUTHORIZED) return ServerStatus.UNAUTHORIZED;
		return ServerStatus.UNKNOWN;
	}

	public static MqttStatus getMqttStatus(AtState.MQTT status) {
		if (status == null) return MqttStatus.UNKNOWN;
		// An idle MQTT client is reported as DISCONNECTED.
		if (status == AtState.MQTT.IDLE) return MqttStatus.DISCONNECTED;
		if (status == AtState.MQTT.CONNECTING) return MqttStatus.CONNECTING;
		if (status == AtState.MQTT.CONNECTED) return MqttStatus.CONNECTED;
		return MqttStatus.UNKNOWN;
	}

	//////////////////////////////////////////////////////////////////////////////
	// ProgramXml 클래스를 JsonLabels 클래스로 변환한다.
	public static JsonLabels toJsonLabels(ProgramXml programXml) {
		// A null ProgramXml or one without a program yields an empty JsonLabels rather than null.
		JsonLabels.Builder builder = JsonLabels.Builder.newInstance();
		if (programXml == null || !programXml.hasProgram())
			return builder.create();

		for (int i = 0; i < programXml.program.getPartitionCount(); i++) {
			Partition partition = programXml.program.getPartition(i);
			if (!partition.isLabel() && !partition.isTable()) continue;
			// Keys are partition names, the same keys setLabels reads, so the result can be fed
			// back into setLabels to restore text, color and size.
			builder.putText(partition.name, partition.text);
			builder.putTextColor(partition.name, partition.textColor);
			builder.putTextSize(partition.name, partition.textSize);
		}

		return builder.create();
	}

	//////////////////////////////////////////////////////////////////////////////
	// 플레이어 상태 열거형을 WSDPub 데이터를 채울 때 필요한 값으로 변환한다.
	public static String getWSDPubClientAction(AtState.Player status) {
		// Null and any unlisted state give an empty string, while UNKNOWN gives the literal
		// "unknown".
		if (status == null) return "";
		if (status == AtState.Player.STANDBY) return "stop";
		if (status == AtState.Player.PLAYING) return "display";
		if (status == AtState.Player.UNKNOWN) return "unknown";
		return "";
	}

	// CMS SDK ProgramInfo 를 기반으로 WSDPub 데이터를 채울 때
	// 사용되는 Table 스키마 데이터를 생성한다.
	public static List<WSDPub.Program.Table> getWSDPubProgramTables(ProgramInfo programInfo) {
		List<WSDPub.Program.Table> tables = new ArrayList<>();
		if (programInfo == null) return tables;

		// Tables whose cell count or duration is zero or negative are skipped; the kept values are
		// sent as decimal strings.
		for (ProgramInfo.Table info : programInfo.getTableList()) {
			// cell count 또는 duration 이 0 이하인 테이블은 제외한다.
			if (info.cellCount <= 0) continue;
			if (info.duration <= 0) continue;

			tables.add(WSDPub.Program.Table.Builder.newInstance()
					.setName(info.name)
					.setCellCount(String.valueOf(info.cellCount))
					.setDuration(String.valueOf(info.duration))
					.create());
		}

		return tables;
	}
}
