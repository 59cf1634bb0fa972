package com.t4l.io;

/**
 * Collects the resources of a document being written, each under a unique name.
 */
public interface ResourceManager
{
	/**
	 * Adds a resource under the given name, or under a variant of it if the name is taken, and
	 * returns the name the resource is stored under. An identical resource added earlier may be
	 * reused, in which case its name is returned.
	 */
	public String addUniqueResource(String name, ResourceWriter writer);
}
