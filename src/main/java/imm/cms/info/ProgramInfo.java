/*
 * Describes a program screen as an immutable value: background color, music and image, a placement
 * rectangle, partitions, and tables, with each table mapped to the TABLE-type partitions named
 * after it plus an integer. Builder.newInstance(dispatch, programID, path) reads the program and
 * its partitions from a JsonDispatch. It turns interaction partitions (each given every playlist
 * in the dispatch) and label partitions into PartitionInfo objects and returns the builder without
 * creating it. Builder.create() rebuilds the table-to-partition map from whatever tables and
 * partitions the builder holds at that moment, so tables must be added before it is called; the
 * dispatch path adds none.
 */
package imm.cms.info;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import imm.cms.enums.EnumPartitionType;
import imm.cms.info.interaction.JsonDispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ProgramInfo {
	private final static String TAG = ProgramInfo.class.getSimpleName();
	
	private static final String PROGRAM_TABLE_ELEMENT_REGEX = "^[-]?\\d+$";//정수 텍스트 (..., -1, 0, 1, 2, 3, ... )
	/**
	 * Splits the element name using the table name as a regex and requires exactly two pieces, the
	 * second an integer. Table "cell" with "cell12" gives ["", "12"] and matches, "cellx" fails
	 * the pattern, and "cell1cell2" gives three pieces. A table name that is not a valid regex is
	 * caught and treated as no match.
	 */
	public static boolean isTableElementRegex(String tableName, String elementName) {
		if (tableName == null || elementName == null) {
			return false;
		}

		try {
			String[] tokens = elementName.split(tableName);
			if (tokens.length != 2) {
				return false;
			}
			
			return Pattern.compile(PROGRAM_TABLE_ELEMENT_REGEX).matcher(tokens[1]).matches();
		} catch (PatternSyntaxException ex) {
			return false;
		}
	}


	public final String programID;
	public final String fileName;
	public final AtState.DeliveryType delivery;
	public final int bgColor;
	public final String bgMusic;
	public final String bgImage;

	public final int x;
	public final int y;
	public final int width;
	public final int height;
	
	private final ArrayList<Table> tables;
	private final ArrayList<PartitionInfo> partitions;
	/**
	 * Maps a table name to the partitions that create() found for that table.
	 */
	private final HashMap<String, List<PartitionInfo>> tablePartitionMap;

	
	
	private ProgramInfo(Builder builder) {
		this.programID = builder.programID;
		this.fileName = builder.fileName;
		this.delivery = builder.delivery;
		this.bgColor = builder.bgColor;
		this.bgMusic = builder.bgMusic;
		this.bgImage = builder.bgImage;

		this.x = builder.x;
		this.y = builder.y;
		this.width = builder.width;
		this.height = builder.height;

		this.tables = new ArrayList<ProgramInfo.Table>(builder.tables);
		this.partitions = new ArrayList<PartitionInfo>(builder.partitions);
		this.tablePartitionMap = new HashMap<String, List<PartitionInfo>>(builder.tablePartitionMap);
		
		return; //end of ProgramInfo(Builder)
	}

	@Override
	public String toString() {
		return (TAG + "{" + this.delivery + ", programID=" + this.programID + ", fileName=" + this.fileName + ", bgColor=" + Integer.toHexString(this.bgColor) + ", bgMusic=" + this.bgMusic + ", bgImage=" + this.bgImage + ", " + this.getLocation() + ", tables=" + this.getTableCount() + ", partitions=" + this.getPartitionCount() + "}");
	}

	/**
	 * Converts position and size into edge coordinates: x 10, y 20, width 100 and height 50 give
	 * Rect(10, 20, 110, 70).
	 */
	public Rect getLocation() {
		return (new Rect(this.x, this.y, this.x + this.width, this.y + this.height));
	}

	
	public Table getTable(int index) {
		return ((index < 0 || index >= this.tables.size()) ? null : this.tables.get(index));
	}

	/**
	 * Returns the first table, in insertion order, whose name the given text starts with, so
	 * "cell3" finds a table named "cell". A table with an empty name matches any non-empty text.
	 */
	public Table getTableByPrefix(String prefix) {
		if (prefix == null || prefix.isEmpty()) {
			return null;
		}
		
		for (Table table : this.tables) {
			if (prefix.startsWith(table.name)) {
				return table;
			}
		}

		return null;
	}
	
	public Table getTable(PartitionInfo info) {
		// Only TablePartition instances with a name qualify, and null fails the instanceof check.
		// The partition is matched by name against each table's mapped list, so the answer depends
		// on the map built in create().
		if (info instanceof TablePartition == false || info.name.isEmpty()) {
			return null;
		}
		
		for (Table table : this.tables) {
			List<PartitionInfo> partitionList = this.tablePartitionMap.get(table.name);
			if (partitionList == null) {
				continue;
			}
			
			for (PartitionInfo item : partitionList) {
				if (info.name.equals(item.name)) {
					return table;
				}
			}
		}
		
		return null;
	}
	
	public Table getTableByName(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		
		for (Table table : this.tables) {
			if (table.name.equals(name)) {
				return table;
			}
		}
		
		return null;
	}
	
	public int getTableCount() {
		return this.tables.size();
	}
	
	public List<Table> getTableList() {
		return new ArrayList<Table>(this.tables);
	}
	
	public PartitionInfo getPartition(int index) {
		return ((index < 0 || index >= this.partitions.size()) ? null : this.partitions.get(index));
	}
	
	public int getPartitionCount() {
		return this.partitions.size();
	}
	
	public List<PartitionInfo> getPartitionList() {
		return new ArrayList<PartitionInfo>(this.partitions);
	}

	public List<PartitionInfo> getPartitionList(EnumPartitionType type) {
		List<PartitionInfo> resultList = new ArrayList<PartitionInfo>();
		for (PartitionInfo info : this.partitions) {
			if (info.type == type) {
				resultList.add(info);
			}
		}
		return resultList;
	}

	/**
	 * Blank or unknown table names give a new empty list. Known names give a copy, so callers
	 * cannot alter the map's lists.
	 */
	public List<PartitionInfo> getTablePartitionList(String tableName) {
		if (tableName == null || tableName.isEmpty()) {
			return new ArrayList<PartitionInfo>();
		}
		
		if (this.tablePartitionMap.containsKey(tableName) == false) {
			return new ArrayList<PartitionInfo>();
		} else {
			return new ArrayList<PartitionInfo>(this.tablePartitionMap.get(tableName));
		}
	}
	
	
	/**
	 * Holds a table name plus a cell count and a duration. A table counts as valid only when its
	 * name is non-empty, and create() skips invalid tables when it builds the table map.
	 */
	public static class Table {

		public final String name;
		public final int cellCount;
		public final int duration;
		
		
		private Table(Builder builder) {
			this.name = builder.name;
			this.cellCount = builder.cellCount;
			this.duration = builder.duration;
			return; //end of Table(Builder)
		}
		
		@Override
		public String toString() {
			return ("Table{name=" + this.name + " cellCount=" + this.cellCount + " duration=" + this.duration + "}");
		}

		public boolean isValid() {
			return (!this.name.isEmpty());
		}
		
		
		public static class Builder {

			public static Builder newInstance() {
				return new Builder();
			}

			private String name;
			private int cellCount;
			private int duration;

			private Builder() {
				this.name = "";
				this.cellCount = 0;
				this.duration  = 10;
				return; //end of Builder()
			}

			public Table create() {
				return (new Table(this));
			}

			
			/**
			 * Null, non-numeric and negative text all give 0, so "-2" becomes 0.
			 */
			private static int parseCellCount(String cellCountText) {
				if (cellCountText == null) {
					return 0;
				}
				
				try {
					int value = Integer.parseInt(cellCountText);
					return (value >= 0 ? value : 0);
				} catch (NumberFormatException ex) {
					return 0;
				}
			}
			
			/**
			 * Unlike the cell count, only null gives 0 here. Negative or non-numeric text falls
			 * back to the builder default of 10, so "-5" and "abc" both give 10.
			 */
			private static int parseDuration(String durationText) {
				if (durationText == null) {
					return 0;
				}
				
				try {
					int value = Integer.parseInt(durationText);
					return (value >= 0 ? value : 10); //default value
				} catch (NumberFormatException ex) {
					return 10; //default value
				}
			}
			
			
			public Builder setName(String name) {
				this.name = (name == null ? "" : name);
				return this;
			}

			public Builder setCellCount(String cellCount) {
				this.cellCount = parseCellCount(cellCount);
				return this;
			}
			
			public Builder setDuration(String duration) {
				this.duration = parseDuration(duration);
				return this;
			}
			
			
		} //end of class Builder
		
		
	} //end of class Table
	
	
	public static class Builder {
		private final static String TAG = ProgramInfo.TAG + "." + Builder.class.getSimpleName();

		public static Builder newInstance() {
			return new Builder();
		}

		
		/**
		 * Returns an empty builder rather than null when the dispatch, the id or the program is
		 * missing. Otherwise the program name goes into fileName and delivery is fixed to
		 * INTERRUPT. Background music and image are prefixed with path + "/", or stay empty when
		 * blank.
		 */
		public static Builder newInstance(JsonDispatch dispatch, String programID, String path) {
			if (dispatch == null || programID == null) {
				return Builder.newInstance(); //무조건 반환
			}

			JsonDispatch.Program program = dispatch.getProgram(programID);
			if (program == null) {
				return Builder.newInstance(); //무조건 반환
			}
			
			List<PartitionInfo> partitionInfoList = new ArrayList<PartitionInfo>();
			// Partitions that are neither INTERACTION nor LABEL leave info null and are dropped,
			// so TABLE partitions never come from this path.
			for (JsonDispatch.Partition partition: dispatch.getPartitionByProgramID(programID)) {
				if (partition == null) {
					continue;
				}

				EnumPartitionType type = EnumPartitionType.getInstance(partition.type);
				PartitionInfo.Param param = PartitionInfo.Param.Builder.newInstance(partition).create();

				PartitionInfo info = null;
				if (type == EnumPartitionType.INTERACTION) {
					PlaylistInfo defaultPlaylistInfo = null;

					List<PlaylistInfo> playListInfoList = new ArrayList<PlaylistInfo>();
					// Each interaction partition gets its own PlaylistInfo for every playlist in
					// the dispatch, not only its own. The default is the one whose id equals
					// defaultPlaylistID, and it stays null when none does.
					for (JsonDispatch.PlayList playList: dispatch.getPlayLists()) {
						if (playList == null) {
							continue;
						}

						PlaylistInfo playInfo = PlaylistInfo.Builder.newInstance(dispatch, playList.id, path).create();
						playListInfoList.add(playInfo);
						if (partition.defaultPlaylistID.equals(playList.id)) {
							defaultPlaylistInfo = playInfo;
						}
					}

					info = InteractionPartition.Builder.newInstance().setId(partition.id).setName(partition.name).setParam(param).setPlayList(playListInfoList).setDefaultPlayList(defaultPlaylistInfo).setVolume(partition.volume).setMajor(partition.isMajor).create();
				} else if (type == EnumPartitionType.LABEL) {
					LabelInfo style = LabelInfo.Builder.newInstance(partition).create();
					info = LabelPartitionInfo.Builder.newInstance().setId(partition.id).setName(partition.name).setParam(param).setLabel(style).create();
				}
				
				if (info != null) {
					partitionInfoList.add(info);
				}
			}

			// Returns the builder without creating it and with no tables, so the caller must add
			// tables before create() for table lookups to find anything.
			return (Builder.newInstance().setProgramID(program.id)
										 .setFileName(program.name)
										 .setDelivery(AtState.DeliveryType.INTERRUPT)
										 .setBgColor(program.bgColor)
										 .setBgMusic((program.bgMusicFileName == null || program.bgMusicFileName.isEmpty()) ? "" : path + "/" + program.bgMusicFileName)
										 .setBgImage((program.bgImageFileName == null || program.bgImageFileName.isEmpty()) ? "" : path + "/" + program.bgImageFileName)
										 .setX(program.left)
										 .setY(program.top)
										 .setWidth(program.width)
										 .setHeight(program.height)
										 .setPartition(partitionInfoList));
		}
		
		
		/**
		 * A blank or unparsable color falls back to opaque black. A builder that is never given a
		 * color keeps the transparent 0 set by its constructor.
		 */
		private static int parseColor(String bgColorHtml) {
			if (bgColorHtml == null || bgColorHtml.isEmpty()) {
				return 0xff000000; //black with 1.0f alpha
			}
			
			try {
				return Color.parseColor(bgColorHtml);
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "parseColor(): " + ex);
				ex.printStackTrace();
				return 0xff000000; //black with 1.0f alpha
			}	
		}
		
		/**
		 * Null, non-numeric and negative text all give 0, so "-3" and "12px" become 0 while "40"
		 * stays 40.
		 */
		private static int parseInt(String value) {
			if (value == null) {
				return 0;
			}

			try {
				int result = Integer.parseInt(value);
				return (result >= 0 ? result : 0);
			} catch (NumberFormatException ex) {
				return 0;
			}
		}


		private String programID;
		private String fileName;
		private AtState.DeliveryType delivery;
		private int bgColor;
		private String bgMusic;
		private String bgImage;

		private int x;
		private int y;
		private int width;
		private int height;

		private final ArrayList<Table> tables;
		private final ArrayList<PartitionInfo> partitions;
		private final HashMap<String, List<PartitionInfo>> tablePartitionMap;
		

		private Builder() {
			this.programID = "";
			this.fileName = "";
			this.delivery = AtState.DeliveryType.UNKNOWN;
			this.bgColor = 0x00000000; //transparent
			this.bgMusic = "";
			this.bgImage = "";

			this.x = 0;
			this.y = 0;
			this.width = 0;
			this.height = 0;
			
			this.tables = new ArrayList<ProgramInfo.Table>();
			this.partitions = new ArrayList<PartitionInfo>();
			this.tablePartitionMap = new HashMap<String, List<PartitionInfo>>();
			return; //end of Builder()
		}

		/**
		 * Rebuilds the map from scratch on every call. For each valid table it gathers the
		 * TABLE-type partitions whose names pass isTableElementRegex, skipping any already
		 * present. With table "cell" and TABLE partitions "cell0", "cell1" and "title", the map
		 * gets "cell" -> [cell0, cell1]. Two tables with the same name share one list without
		 * duplicates.
		 */
		public ProgramInfo create() {
			this.tablePartitionMap.clear();
			for (Table table : this.tables) {
				if (table.isValid() == false) {
					continue;
				}
				
				if (this.tablePartitionMap.containsKey(table.name) == false) {
					this.tablePartitionMap.put(table.name, new ArrayList<PartitionInfo>());
				}
				
				List<PartitionInfo> partitionList = this.tablePartitionMap.get(table.name);
				for (PartitionInfo partition : this.partitions) {
					if (partition.type != EnumPartitionType.TABLE) { //테이블 타입이 아니면 패스
						continue;
					}
					
					if (partitionList.contains(partition)) { //이미 리스트에 포함 되어 있다면 패스 
						continue;
					}
					
					if (ProgramInfo.isTableElementRegex(table.name, partition.name) == false) {
						continue;
					}
					
					partitionList.add(partition);
				}
			}
			
			return (new ProgramInfo(this));
		}


		public Builder setProgramID(String programID) {
			this.programID = (programID == null ? "" : programID);
			return this;
		}

		public Builder setFileName(String fileName) {
			this.fileName = (fileName == null ? "" : fileName);
			return this;
		}

		public Builder setDelivery(AtState.DeliveryType type) {
			// A null type falls back to UNKNOWN, the constructor default.
			this.delivery = (type == null ? AtState.DeliveryType.UNKNOWN : type);
			return this;
		}

		public Builder setBgColor(String bgColor) {
			this.bgColor = parseColor(bgColor);
			return this;
		}

		public Builder setBgMusic(String bgMusic) {
			this.bgMusic = (bgMusic == null ? "" : bgMusic);
			return this;
		}

		public Builder setBgImage(String bgImage) {
			this.bgImage = (bgImage == null ? "" : bgImage);
			return this;
		}

		/**
		 * Negative coordinates and sizes are clamped to 0 here, matching what the string overloads
		 * get from parseInt.
		 */
		public Builder setX(int x) {
			this.x = (x < 0 ? 0 : x);
			return this;
		}

		public Builder setX(String x) {
			this.x = parseInt(x);
			return this;
		}

		public Builder setY(int y) {
			this.y = (y < 0 ? 0 : y);
			return this;
		}

		public Builder setY(String y) {
			this.y = parseInt(y);
			return this;
		}

		public Builder setWidth(int width) {
			this.width = (width < 0 ? 0 : width);
			return this;
		}

		public Builder setWidth(String width) {
			this.width = parseInt(width);
			return this;
		}

		public Builder setHeight(int height) {
			this.height = (height < 0 ? 0 : height);
			return this;
		}

		public Builder setHeight(String height) {
			this.height = parseInt(height);
			return this;
		}
		
		
		public Builder addTable(Table table) {
			if (table == null) {
				return this;
			}
			
			this.tables.add(table);
			return this;
		}

		/**
		 * Replaces all tables; a null list is ignored and keeps the current ones.
		 */
		public Builder setTable(List<Table> tableList) {
			if (tableList == null) {
				return this;
			}
			
			this.tables.clear();
			this.tables.addAll(tableList);
			return this;
		}

		
		public Builder addPartition(PartitionInfo info) {
			if (info == null) {
				return this;
			}
			this.partitions.add(info);
			return this;
		}

		/**
		 * Follows the same replace-or-ignore rule as setTable, for partitions.
		 */
		public Builder setPartition(List<PartitionInfo> infoList) {
			if (infoList == null) {
				return this;
			}
			
			this.partitions.clear();
			this.partitions.addAll(infoList);
			return this;
		}
		
		
	} //end of class Builder
	

} //end of class ProgramInfo
