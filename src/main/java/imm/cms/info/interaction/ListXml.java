/*
 * Holds a response code and message plus an ordered set of named lists of string items, and
 * renders them as an indented UTF-8 XML document with a response root, one list element per list
 * and one item element per value. Instances come only from ListXml.Builder. Because List and Item
 * expose only final fields, the builder rebuilds the affected List on every add or remove.
 * create() then copies the builder's working list into the new ListXml, so later builder calls do
 * not change it. code and message come from XmlResponse and are written as root attributes.
 */
package imm.cms.info.interaction;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class ListXml extends XmlResponse {
	protected final static String TAG = "ListXml";
	
	protected final static String TAG_LIST = "list";
	protected final static String TAG_ITEM = "item";
	
    
    /**
     * Keeps the builder's order of first insertion, and each name appears at most once because
     * Builder.addItem merges into an existing list of the same name.
     */
    private final ArrayList<List> lists;
	
	
	private ListXml(ErrorCode errorCode, Builder builder) {
		super(errorCode);
		lists = new ArrayList<List>(builder.lists);
	}
	/**
	 * Returns the first list whose name matches exactly; a null or empty name, or no match, gives
	 * null.
	 */
	public List getListByName(String name) {
		if (name == null || name.isEmpty()) return null;
		if (lists.size() <= 0) return null;
		for (List list : lists) {
			if (name.equals(list.name)) return list;
		}
		return null;
	}
	/**
	 * An out-of-range index gives null rather than throwing.
	 */
	public List getList(int idx) {
		if (idx < 0 || idx >= lists.size()) return null;
		return lists.get(idx);
	}
	public int getListCount() {
		return lists.size();
	}
	public boolean hasListName(String name) {
		if (name == null || name.isEmpty()) return false;
		if (lists.size() <= 0) return false;
		for (List list : lists) {
			if (name.equals(list.name)) return true;
		}
		return false;
	}
	@Override
	public String toString() {
		XmlSerializer xmlSerializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {
    		// The indent-output feature is set after startDocument. Any IOException from the
    		// serializer makes the whole result an empty string rather than a partial document.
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
    		//Lists
    		for (List list : lists) {
    			xmlSerializer.startTag(null, TAG_LIST);
    			xmlSerializer.attribute(null, "name", list.name);
        		// Item values go out as element text, escaped by the serializer; an empty value
        		// yields an empty item element.
        		for (int idx=0; idx<list.getItemCount(); idx++) {
        			Item item = list.getItem(idx);
        			xmlSerializer.startTag(null, TAG_ITEM).text(item.value).endTag(null, TAG_ITEM);
        		}
        		xmlSerializer.endTag(null, TAG_LIST);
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
	public String toString(String listName) {
		// A null or empty name falls back to the full document. A name with no matching list
		// yields a response element with no list children.
		if (listName == null || listName.isEmpty()) return toString();
		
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
    		//Lists
    		for (List list : lists) {
    			// list.name is never null, because List.Builder.setName maps null to an empty
    			// string, so this comparison cannot throw.
    			if (!list.name.equals(listName)) continue;
    			xmlSerializer.startTag(null, TAG_LIST);
    			xmlSerializer.attribute(null, "name", list.name);
        		for (int idx=0; idx<list.getItemCount(); idx++) {
        			Item item = list.getItem(idx);
        			xmlSerializer.startTag(null, TAG_ITEM).text(item.value).endTag(null, TAG_ITEM);
        		}
        		xmlSerializer.endTag(null, TAG_LIST);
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
	 * A named sequence of items whose item list is copied from its builder at creation, so the
	 * builder's later changes do not reach it.
	 */
	public static class List {
		private static class Builder {
			public static Builder newInstance() {
				return new Builder();
			}
			/**
			 * Seeds a builder with an existing list's name and items, so a changed copy can be
			 * created while the original stays untouched.
			 */
			public static Builder newInstance(List list) {
				if (list == null) return newInstance();
				Builder builder = newInstance();
				builder.name = list.name;
				builder.items.addAll(list.items);
				return builder;
			}
			
			private String name;
			private final ArrayList<Item> items;
			
			
			private Builder() {
				name = "";
				items = new ArrayList<Item>();
			}
			public List create() {
				return new List(this);
			}
			public Builder setName(String name) {
				this.name = name != null ? name : "";
				return this; 
			}
			public Builder addItem(Item item) {
				if (item == null) return this;
				items.add(item);
				return this; 
			}
			public Builder removeItemByValue(String value) {
				if (value == null) return this;
				
				// Matches are collected first and removed afterwards, because removing inside the
				// for-each would throw ConcurrentModificationException. Every item with an equal
				// value is dropped, not only the first.
				ArrayList<Item> itemsToRemove = new ArrayList<Item>();
				for (Item item : items) {
					if (item.value.equals(value)) {
						itemsToRemove.add(item);
					}
				}
				items.removeAll(itemsToRemove);
				return this; 
			}
		}
		
		public final String name;
		private final ArrayList<Item> items;
		
		
		private List(Builder builder) {
			name = builder.name;
			items = new ArrayList<Item>(builder.items);
		}
		/**
		 * A linear search that returns the first item with an exactly equal value. A null or empty
		 * argument always gives null, so empty-valued items cannot be found here.
		 */
		public Item getItemByValue(String value) {
			if (value == null || value.isEmpty()) return null;
			if (items.size() <= 0) return null;
			for (Item item : items) {
				if (value.equals(item.value)) return item;
			}
			return null;
		}
		public Item getItem(int idx) {
			if (idx < 0 || idx >= items.size()) return null;
			return items.get(idx);
		}
		public int getItemCount() {
			return items.size();
		}
		public boolean hasItemValue(String value) {
			if (value == null || value.isEmpty()) return false;
			if (items.size() <= 0) return false;
			for (Item item : items) {
				if (value.equals(item.value)) return true;
			}
			return false;
		}
	}
	public static class Item {
		private static class Builder {
			public static Builder newInstance() {
				return new Builder();
			}
			
			private String value;
			
			
			private Builder() {
				value = "";
			}
			public Item create() {
				return new Item(this);
			}
			public Builder setValue(String value) {
				this.value = value != null ? value : ""; 
				return this;
			}
		}
		
		public final String value;
		
		
		private Item(Builder builder) {
			value = builder.value;
		}
	}
	
	
	public static class Builder {
		public static Builder newInstance() {
			return new Builder();
		}
		
		private ErrorCode errorCode;
		private final ArrayList<List> lists;
		
		
		private Builder() {
			errorCode = ErrorCode.UNKNOWN;
			lists = new ArrayList<List>();
		}
		public ListXml create() {
			return new ListXml(errorCode, this);
		}
		public Builder setErrorCode(ErrorCode errorCode) {
			this.errorCode = errorCode != null ? errorCode : ErrorCode.UNKNOWN;
			return this;
		}
		/**
		 * Appends a value to the list with the given name, creating that list at the end if it is
		 * absent. An existing list is replaced at the same index by a rebuilt copy, which keeps
		 * list order stable. Example: addItem("a","x"), addItem("b","y"), addItem("a","z") gives
		 * a{x,z}, b{y}. A null value is stored as an empty string, and duplicate values are kept.
		 */
		public Builder addItem(String listName, String itemValue) {
			if (listName == null || listName.isEmpty()) {
				Log.w(TAG, "addItem(): Cancel! Empty list name!");
				return this;
			}
			
			Item item = Item.Builder.newInstance()
					.setValue(itemValue)
					.create();
			List list;
			for (int idx=0; idx<lists.size(); idx++) {
				list = lists.get(idx);
				if (listName.equals(list.name)) {
					lists.set(idx, List.Builder.newInstance(list)
							.setName(listName)
							.addItem(item)
							.create()
							);
					return this;
				}
			}
			
			list = List.Builder.newInstance()
					.setName(listName)
					.addItem(item)
					.create();
			lists.add(list);
			return this;
		}
		/**
		 * Only the first list with that name is examined. If the value is present and the list
		 * holds at most one item, the whole list is dropped; otherwise a copy without every equal
		 * item replaces it at the same index. Example: a{x,x,y} minus x gives a{y}, while a{x}
		 * minus x removes list a. A null or empty value never matches, so nothing changes.
		 */
		public Builder removeItem(String listName, String itemValue) {
			if (listName == null || listName.isEmpty()) {
				Log.w(TAG, "removeItem(): Cancel! Empty list name!");
				return this;
			}
			
			List list;
			for (int idx=0; idx<lists.size(); idx++) {
				list = lists.get(idx);
				if (!listName.equals(list.name)) continue;

				if (list.hasItemValue(itemValue)) {
					if (list.getItemCount() <= 1) {
						// Removal is by reference, and the loop breaks right after, so the shifted
						// indexes are never read.
						lists.remove(list);
					} else {
						lists.set(idx, List.Builder.newInstance(list)
								.removeItemByValue(itemValue)
								.create()
								);
					}
				}
				
				break;
			}
			
			return this;
		}
		/**
		 * Drops the named list with all its items; an unknown name leaves the builder unchanged.
		 */
		public Builder clearList(String listName) {
			if (listName == null || listName.isEmpty()) {
				Log.w(TAG, "clearList(): Cancel! Empty list name!");
				return this;
			}
			
			List list;
			for (int idx=0; idx<lists.size(); idx++) {
				list = lists.get(idx);
				if (!listName.equals(list.name)) continue;
				lists.remove(list);
				break;
			}
			
			return this;
		}
	}
}
