/*
 * Holds a node's named properties in a map whose keys are lowercase strings, along with selection
 * and indication flags, a per-instance ID and a list of keys marked as transient. setValue is the
 * central write path: it lowercases the key, compares the old and new values, stores the new one
 * and notifies registered PropertyChangeListeners only when something changed. Two persistence
 * paths exist. writeObjectData and readObjectData stream, in order, a long, two booleans, the
 * non-transient map and the transient map; values that are not Serializable are wrapped on the way
 * out and unwrapped by resolveReferences on the way in. outputXML and loadKeys write and read
 * alternating key and value tags. getName caches its result until clearCachedValues or setName
 * runs.
 */
package com.t4l.tree;

import com.t4l.awt.SerializableShape;
import com.t4l.awt.ShapeUtils;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.util.CollectionFactory;
import com.t4l.util.Strings;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Component;
import java.awt.Shape;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

public class DocumentAttributes {
	/**
	 * Stays null until the first write. Callers lock on it while iterating or bulk copying, and
	 * setValue stores every key lowercased.
	 */
	protected Map table = null;
	/**
	 * Lowercase key names whose table values count as transient: outputTable skips them,
	 * writeObjectMapData streams them in a separate map, and valuesEqual leaves them out of its
	 * entry counts.
	 */
	protected transient Vector transientProperties;
	DocumentAttributes(){
	}
	/**
	 * Returns a new Hashtable holding the entries whose key starts with the prefix, or null when
	 * no table exists. The prefix is matched case-sensitively, so it must be lowercase to match
	 * keys stored through setValue.
	 */
	Hashtable getFamily(String keyPrefix){
		if (table==null){
			return null;
		}
		Hashtable t = new Hashtable();
		synchronized(table){
			Set keys = table.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext()){
				String key =  i.next().toString();
				if (key.startsWith(keyPrefix)){
					t.put(key, table.get(key));
				}
			}
			return t;
		}
	}
	long getUniqueID(){
		return uniqueID;
	}
	boolean isSelected(){
		return selected;
	}
	void setIndicated(boolean value){
		indicated = value;
	}
	void setSelected(boolean value){
		selected = value;
	}
	boolean isIndicated(){
		return indicated;
	}
	/**
	 * The early return matters: without it the fresh empty map would replace this object's own
	 * table before the copy, and its properties would be lost. Entries are copied shallowly, and
	 * the flags, uniqueID and listeners are left as they are.
	 */
	void assignValues(DocumentAttributes source){
		if (source==this){
			return;
		}
		table = CollectionFactory.getHashMap();
		if (source.table!=null){
			synchronized(table){
				table.putAll(source.table);
			}
		}
		transientProperties = new Vector();
		if (source.transientProperties!=null){
			transientProperties.addAll(source.transientProperties);
		}
		clearCachedValues();
	}
	protected void clearCachedValues() {
		name = null;
	}
	boolean selected = false;
	static long uniqueCtr = 1;
	/**
	 * Each construction takes the next value of the static counter, so the first instance gets 1
	 * and the next gets 2; readObjectData later overwrites it with the streamed ID.
	 */
	long uniqueID = uniqueCtr++;
	boolean indicated = false;
	public static final String NAME_KEY = "name";
	/**
	 * Reads fields in exactly the order writeObjectData wrote them. resolveReferences runs on the
	 * main map before the transient entries arrive, and those entries go through
	 * setTransientValue, which lowercases each key, marks it transient and may fire listeners.
	 */
	void readObjectData(java.io.ObjectInputStream in) throws IOException,ClassNotFoundException{
		uniqueID = in.readLong();
		selected = in.readBoolean();
		indicated = in.readBoolean();
		table = (Map)in.readObject();
		resolveReferences();
		Map transients = (Map)in.readObject();
		int size = transients.size();
		int x = 0;
		Iterator i = transients.keySet().iterator();
		try{
			// The x<size guard stops iteration at the map's reported size; a
			// NoSuchElementException is logged with both counts instead of being propagated.
			while (i.hasNext()&&x<size){
				x++;
				Object obj = i.next();
				if (obj instanceof String){
					String key = (String)obj;				
					setTransientValue(key,transients.get(key));
				}else{
					if (obj==null){
						System.err.println("Transient key was null");
						throw new NullPointerException();
					}
					System.err.println("Transient key was a " + obj.getClass().getName()+":\n"+obj);
					throw new ClassCastException();
				}
			}
		}catch (NoSuchElementException e){
			System.err.println("x="+x+" size="+size);
			ErrorManager.println(e);
		}
	}
	/**
	 * Lowercases each key before the lookup and skips transient keys. A DocumentNode belonging to
	 * the same tree as root is written as its ID, for example "<key>parent</key>" followed by
	 * "<number>7</number>"; any other value is encoded by XMLUtils with rm.
	 */
	void outputTable(PrintStream out, String offset, ResourceManager rm,Iterator keys,DocumentNode root){
		while (keys.hasNext()){
			String key = (String)keys.next();
			key = key.toLowerCase();
			Object value = table.get(key);

			if (transientProperties!=null&&transientProperties.contains(key)){
				continue;
			}
			String text = null;
			boolean handled = false;
			if (value instanceof DocumentNode&&root!=null){
				if (((DocumentNode)value).getDocument().getRoot()==root){
					handled=true;
					text = offset+"<key>"+key+"</key>\n"+offset+"<number>"+((DocumentNode)value).getID()+"</number>";
				}
			}
			if (!handled){
				text = offset+"<key>"+key+"</key>\n"+offset+XMLUtils.encode(value,rm);
			}
			out.println(text);
		}
	}
	/**
	 * First compares counts of non-transient entries: a table of 5 entries with 2 transient keys
	 * counts as 3. Each key in this table must then exist in obj with an equals-equal value.
	 * Transient keys are skipped unless the flag is set. Both transient lists are created if they
	 * are null.
	 */
	boolean valuesEqual(DocumentAttributes obj, boolean transientValuesMustAlsoBeEqual){
		if (this.transientProperties==null){
			this.transientProperties = new Vector();
		}
		if (obj.transientProperties==null){
			obj.transientProperties = new Vector();
		}
		int myCount = 0;
		int theirCount = 0;
		if (this.table!=null){
			myCount = this.table.size()-this.transientProperties.size();
		}
		if (obj.table!=null){
			theirCount = obj.table.size()-obj.transientProperties.size();
		}
		if (myCount!=theirCount)
		{
			return false;
		}

		// Both sides empty means equal; returning here also avoids locking on a table that may be
		// null.
		if (myCount==0){
			return true;
		}
		synchronized(this.table){
			Set set = this.table.keySet();
			Iterator e = set.iterator();
			while (e.hasNext()){
				Object key=e.next();
				if (!transientValuesMustAlsoBeEqual && isTransientKey(key.toString())){
					continue;
				}
				if (obj.table.containsKey(key)==false){
					return false;
				}
				if (this.table.get(key).equals(obj.table.get(key))==false){
					return false;
				}
			}
		}
		return true;
	}
	void writeObjectData(java.io.ObjectOutputStream out) throws IOException{
		out.writeLong(uniqueID);
		out.writeBoolean(selected);
		out.writeBoolean(indicated);
		// A null table is still written as an empty map, so the reader always finds the maps it
		// expects.
		if (table==null){
			writeObjectMapData(out,CollectionFactory.getHashMap(),true);
			return;
		}
		synchronized(table){
			writeObjectMapData(out,table,true);
		}
	}
	/**
	 * Splits the entries into v, which is always written, and t, which holds transient values that
	 * are Serializable and not Components and is written only when addTransient is set. Null keys
	 * and null values are dropped. A Shape that is not Serializable is wrapped in
	 * SerializableShape; any other value is XML-encoded with a temporary-file resource manager
	 * inside an XMLShell.
	 */
	void writeObjectMapData(java.io.ObjectOutputStream out,Map map, boolean addTransient) throws IOException{
		Map v = CollectionFactory.getHashMap();
		Map t = CollectionFactory.getHashMap();
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()){
			Map.Entry entry = (Map.Entry)iter.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			if (key==null||value==null){
				continue;
			}
			// This runs before the transient check, so a "parent" node is reduced to its ID even
			// when its key is transient; "link" is converted only for non-transient keys.
			if (key.equals("parent") && value instanceof DocumentNode){
				value=new Long(((DocumentNode)value).getID());
			}
			if (value instanceof DocumentNode && Debugger.isDebugging()){
				System.err.println(this.getName()+" writeObjectMapData Serializing Node for key:"+key);
			}
			if (transientProperties!=null&&transientProperties.contains(key)){
				if (addTransient && value instanceof Serializable && !(value instanceof Component)){
					t.put(key,value);
				}
				continue;
			}
			if (key.equals("link") && value instanceof DocumentNode){
				value=new Long(((DocumentNode)value).getID());
			}
			if (value instanceof Serializable){
				v.put(key,value);
			}else if (value instanceof Shape){
				v.put(key,new SerializableShape((Shape)value));
			}
			else{
				TempFileResourceManager srm = new TempFileResourceManager();
				v.put(key,new XMLShell(XMLUtils.encode(value,srm),srm));
			}
		}
		out.writeObject(v);
		if (addTransient) out.writeObject(t);
	}
	/**
	 * Replaces each XMLShell value with its decoded object. Worked trace for "<int>5</int>": type
	 * becomes "int", the text between the first '>' and "</int>" is "5", and decode receives
	 * ("int", "5", the shell's resource table).
	 */
	void resolveReferences(){
		Object key,value;
		Set set=null;
		synchronized(table){
			set = table.keySet();
			Iterator e = set.iterator();
			boolean z;
			while (e.hasNext()){
				key = e.next();
				value = null;
				value = table.get(key);
				if (key.equals("parent")){
					z = value instanceof Long;
				}
				if (value instanceof XMLShell){
					XMLShell xml = (XMLShell)value;
					String text = xml.getText().trim();
					text=text.substring(text.indexOf("<")+1);
					String type = text.substring(0,text.indexOf(">"));
					text=text.substring(text.indexOf(">"));
					text=text.substring(text.indexOf(">")+1);
					text=text.substring(0,text.indexOf("</"+type+">"));
					table.put(key,XMLUtils.decode(type,text,xml.getTable()));
				}
			}
		}
	}
	/**
	 * Passes the document's root so that nodes in the same tree are written by ID. The table stays
	 * locked for the whole write.
	 */
	void outputXML(PrintStream out, String offset, ResourceManager rm,Document doc){
		if (table==null){
			return;
		}
		synchronized(table){
			Set set = table.keySet();
			Iterator iter = set.iterator();
			DocumentAttributes.this.outputTable(out,offset,rm, iter, doc.getRoot());
		}
	}
	/**
	 * Walks the child tags as alternating key and value pairs. A key with nothing after it is
	 * skipped. When two keys appear in a row, index-- makes the second key start the next pair. A
	 * "child" tag after a key consumes that key. Name values lose a trailing ".snippet" and then
	 * ".button", so "a.button.snippet" becomes "a". Decode failures are logged and loading
	 * continues.
	 */
	static void loadKeys(XMLTag tag, Map resources, Map destination){
		XMLTag child;
		Object obj;
		for (int index=0;index<tag.getTagCount();index++){
			child = tag.getTag(index);
			if (child.getName().equalsIgnoreCase("key")){
				String keyName = child.getValue();
				index++;
				if (index>=tag.getTagCount()){
					System.err.println("There was a dangling key \""+keyName+"\" with no value following it.");
					continue;
				}
				child =tag.getTag(index);
				if (child.getName().equalsIgnoreCase("key")){
					System.err.println("There were two keys in a row in the XML data structure.  The first key "+"\""+keyName+"\" will be ignored.");
					index--;
					continue;
				}
				if (child.getName().equalsIgnoreCase("child")){
					continue;
				}
				try{
					obj = XMLUtils.decode(child,resources);
					if (obj != null){
						if (keyName.equals(NAME_KEY)){
							String s = obj.toString();
							if (s.endsWith(".snippet")){
									s = s.substring(0,s.length()-".snippet".length());
							}
							if (s.endsWith(".button")){
									s = s.substring(0,s.length()-".button".length());
							}
							obj = s;
						}
						destination.put(keyName,obj);
					}else{
						// Preview keys that fail to decode are dropped without a message.
						if (!keyName.equalsIgnoreCase("large_preview")&&!keyName.equalsIgnoreCase("preview")){
							System.err.println("Was unable to decode <"+keyName+"> "+child.getValue()+" </"+keyName+">.  This property was not loaded.");
						}
					}
				}catch (Exception e){
					System.err.println("An error occurred while parsing the following:");
					XMLUtils.println(System.err,child,"\t");
					ErrorManager.println(e);
				}
			}
		}
	}
	/**
	 * Creates the table if needed. Keys are stored exactly as they appear in the XML; they are not
	 * lowercased.
	 */
	void loadKeys(XMLTag tag, Hashtable resources){
		if (table==null){
			table=CollectionFactory.getHashMap();
		}
		loadKeys(tag, resources, table);
	}
	private String name = null;
	/**
	 * The default name is cached as well, so a NAME_KEY value set later through setValue is not
	 * seen until clearCachedValues runs.
	 */
	String getName(){
		if (name==null){
			name  = (String)getValue(NAME_KEY);
			if (name==null){
				name = getDefaultName();
			}
		}
		return name;
	}
	/**
	 * The cache is updated before setValue, so listeners notified by setValue already get the new
	 * name from getName.
	 */
	void setName(String s){
		name = s;	
		setValue(NAME_KEY,s);
	}	
	public static String getDefaultName(){
		return Strings.Get("SelectableObject.DefaultObjectName");
	}
	Object getTransientValue(String key){
		return getValue(key);
	}
	/**
	 * Returns a new map of the transient keys whose current value is not null; it is empty when no
	 * keys are marked.
	 */
	Map getTransientValues(){
		Map newTable = CollectionFactory.getHashMap();
		if (transientProperties==null){
			return newTable;
		}
		Object v;
		String key;
		for (int index=0;index<transientProperties.size();index++){
			key = transientProperties.get(index).toString();
			if (key!=null){
				v = getValue(key);
				if (v != null){
					newTable.put(key,v);
				}
			}
		}
		return newTable;
	}
	Object getValue(String key){
		if (table==null){
			return null;
		}
		key = key.toLowerCase();
		return table.get(key);
	}
	boolean isTransientKey(String key){
		if (transientProperties==null){
			return false;
		}
		key = key.toLowerCase();
		return transientProperties.contains(key);
	}
	/**
	 * Returns true only when the transient list actually changed. The stored value itself is not
	 * touched.
	 */
	boolean setTransient(String key,boolean newState){
		key = key.toLowerCase();
		if (newState){
			if (transientProperties==null)transientProperties = new Vector();
			if (transientProperties.contains(key)){
				return false;
			}
		 	transientProperties.add(key);
		 	return true;
		}
		//remove
		if (transientProperties==null){
			return false;	
		}
		if (transientProperties.contains(key)){
			transientProperties.remove(key);
			return true;
		}
		return false;
	}
	/**
	 * Marks the key transient, then stores the value through setValue and returns whether that
	 * value changed.
	 */
	boolean setTransientValue(String key, Object value){
		if (transientProperties==null){
			transientProperties = new Vector();
		}
		key = key.toLowerCase();
		if (transientProperties.contains(key)==false){
			transientProperties.add(key);
		}
		return setValue(key,value);
	}
	void setTransientValues(Map map){
		Iterator i = map.keySet().iterator();
		String obj;
		while (i.hasNext()){
			obj = i.next().toString();
			if (obj==null){
				continue;
			}
			setTransientValue(obj,map.get(obj));
		}
	}
	/**
	 * A null value removes the key and counts as a change only if the key existed. Two nodes are
	 * compared by identity; other values are compared with objectsEqual, which compares shapes
	 * geometrically. For example, setting "Name" to "a" while "name" already holds "a" returns
	 * false and fires no event. The event is fired after the lock is released, using the
	 * lowercased key.
	 */
	boolean setValue(String key, Object obj){
		if (table==null){
			table = CollectionFactory.getHashMap();
		}
		key = key.toLowerCase();
		boolean changed = false;
		Object oldValue = null;
		synchronized(table){
			if (obj==null){
				if (table.containsKey(key)){
					oldValue = table.get(key);
					changed=true;
				}
				table.remove(key);
			}else{
				oldValue = table.get(key);
				if (oldValue == null){
					changed = true;
				}
				else if (oldValue instanceof DocumentNode && obj instanceof DocumentNode){
					changed = oldValue!=obj;
				}
				else{
					changed = !objectsEqual(oldValue,obj);
				}
				table.put(key,obj);
			}
		}
		if (changed){
			firePropertyChanged(key,oldValue,obj);
		}
		return changed;
	}
	/**
	 * setValue calls this only with a non-null oldValue, so the final equals call has a receiver.
	 */
	private boolean objectsEqual(Object obj1, Object obj2){
		if (obj1==obj2){
			return true;
		}
		if (obj1 instanceof Shape && obj2 instanceof Shape){
			return ShapeUtils.shapesEqual((Shape)obj1,(Shape)obj2);
		}
		return obj1.equals(obj2);
	}
	/**
	 * Each listener is added only once. The field is transient, so listeners are not written by
	 * Java serialization.
	 */
	void addPropertyChangeListener(PropertyChangeListener listener){
		if (listeners==null){
			listeners = new Vector();
		}
		if (listeners.contains(listener)==false){
			listeners.add(listener);
		}
	}
	void removePropertyChangeListener(PropertyChangeListener listener){
		if (listeners==null){
			return;
		}
		listeners.remove(listener);
	}
	transient Vector listeners=null;
	/**
	 * Each listener receives a new event with this object as its source. An exception from one
	 * listener is printed and does not stop the remaining listeners.
	 */
	void firePropertyChanged(String key, Object oldValue, Object newValue){
		if (listeners == null) return;
		for (int index=0;index<listeners.size();index++){
			PropertyChangeListener listener = (PropertyChangeListener)listeners.get(index);
			try{
			listener.propertyChange(new PropertyChangeEvent(this,key,oldValue,newValue));
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Lowercases ASCII letters only: adding 0x20 turns 'A' (65) into 'a' (97). Other characters
	 * are left unchanged, and a string with no uppercase ASCII letters is returned as it is.
	 */
	private static String toLowerCase(String str) {
		if (DocumentAttributes.isLowerCase(str)) {
			return str;
		}
		int len = str.length();
		char[] r = new char[len];
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if((c >= 'A') && (c <= 'Z')) {
				c += 0x00000020;
			}
			r[i] = c;
		}
		return String.valueOf(r);
	}
	private static boolean isLowerCase(String str) {
		int len = str.length();
		for (int i = 0; i < len; i++) {
			char c = str.charAt(i);
			if((c >= 'A') && (c <= 'Z')) {
				return false;
			}
		}
		return true;
	}
}
