package com.t4l.awt;

import javax.swing.Icon;

/**
 * An object that supplies its own icon, or null to use the default one.
 */
public interface HasIcon {
	public Icon getIcon();
}
