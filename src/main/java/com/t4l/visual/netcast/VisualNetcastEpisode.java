package com.t4l.visual.netcast;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.xml.XMLTag;

import java.util.Hashtable;

/**
 * One episode of a netcast channel: a group of members that shows it. The address of the
 * episode's media file is the value "enclosure".
 */
public class VisualNetcastEpisode extends VisualGroup {

	static final long serialVersionUID = 5606124359713093151L;

	public static final String ENCLOSURE_KEY = "enclosure";

	public VisualNetcastEpisode(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super(VisualNetcast.readChildren(tag, resources, pm), tag, resources);
	}

	protected VisualNetcastEpisode() {
		super();
	}

	public String getXMLObjectType() {
		return "netcast_episode";
	}

	public DocumentNode cloneNode() {
		VisualNetcastEpisode e = new VisualNetcastEpisode();
		long id = getID();
		e.assignMember(this, true);
		e.clearCachedInfo(true, false);
		e.requestID(id);
		return e;
	}
}
