package com.t4l.visual.netcast;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.xml.XMLTag;

import java.util.Hashtable;

/**
 * One channel of a netcast: a group of members that shows the channel (its title, its
 * picture...) and holds its episodes (VisualNetcastEpisode). The channel's feed address
 * is the value "url".
 */
public class VisualNetcastChannel extends VisualGroup {

	static final long serialVersionUID = -3305781468013416290L;

	public static final String URL_KEY = "url";

	public VisualNetcastChannel(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super(VisualNetcast.readChildren(tag, resources, pm), tag, resources);
	}

	protected VisualNetcastChannel() {
		super();
	}

	public String getXMLObjectType() {
		return "netcast_channel";
	}

	public DocumentNode cloneNode() {
		VisualNetcastChannel c = new VisualNetcastChannel();
		long id = getID();
		c.assignMember(this, true);
		c.clearCachedInfo(true, false);
		c.requestID(id);
		return c;
	}
}
