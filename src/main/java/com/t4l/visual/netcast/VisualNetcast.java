package com.t4l.visual.netcast;

import com.t4l.UserCancelledException;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A netcast (a podcast feed) placed on a page: a group holding its channels
 * (VisualNetcastChannel), each of which holds its episodes. It is read from and written
 * to documents like any group, with the type "netcast".
 */
public class VisualNetcast extends VisualGroup {

	static final long serialVersionUID = 1948217403866227709L;

	public VisualNetcast(Object[] obj, XMLTag tag, Hashtable resources) {
		super(obj, tag, resources);
	}

	protected VisualNetcast() {
		super();
	}

	public String getXMLObjectType() {
		return "netcast";
	}

	/** Reads the members of the "child" tags of a tag. */
	static Object[] readChildren(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		Vector v = new Vector();
		if(tag == null) return new Object[0];
		for(int i = 0; i < tag.getTagCount(); i++) {
			if(pm != null && pm.isCancelled()) throw new UserCancelledException();
			XMLTag t = tag.getTag(i);
			if(t.getName().equalsIgnoreCase("child")) {
				v.add(VisualMember.createVisualMember(t, resources, pm));
			}
		}
		return v.toArray();
	}

	public DocumentNode cloneNode() {
		VisualNetcast n = new VisualNetcast();
		long id = getID();
		n.assignMember(this, true);
		n.clearCachedInfo(true, false);
		n.requestID(id);
		return n;
	}
}
