/*
 * Wraps a camera capture panel as a single library entry whose object is the panel's current
 * capture file. The constructor builds the panel with a doSnapshot override that hands that file
 * to the library's fileSelected under the entry's localized name. The entry reports itself as a
 * container but lists and searches no children, and its label shows a fixed camera icon scaled
 * from a class resource. Preview start and stop calls are queued onto the event dispatch thread.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.animation.DVCapturePanel;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.ReadOnlyFile;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;

import javax.swing.JPanel;

/**
 * A library object backed by a digital video capture panel that lets you
 * capture frames into the library.  
 *
 */
public class DVCameraLibraryObject implements ResourceObject {

	/**
	 * Receives snapshots through fileSelected and supplies the application frame for the panel.
	 */
	LibraryPanel library;
	DVCapturePanel capturePanel;
	DVCameraLibraryFileLabel libraryFileLabel;
	
	/**
	 * Shows both the snapshot and the freeze controls.
	 */
	public DVCameraLibraryObject(LibraryPanel library, Dimension size) {
		this(library,size,true,true);
	}
	
	public DVCameraLibraryObject(LibraryPanel library, Dimension size, boolean showSnapshot, boolean showFreeze) {
		this.library = library;
		// The outer-this qualification on getName matters: inside this panel subclass a bare
		// getName would resolve to the panel's own Component name.
		capturePanel = new DVCapturePanel(
				library.getApplicationFrame(), 
				size,
				showSnapshot, 
				showFreeze) 
		{
			/*
			 * @see com.t4l.animation.DVCapturePanel#doSnapshot()
			 */
			public void doSnapshot() {
				Object capture = DVCameraLibraryObject.this.getObject();
				// When there is no capture file, a snapshot does nothing.
				if (capture!=null) DVCameraLibraryObject.this.library.fileSelected(DVCameraLibraryObject.this.getName(), capture, null);
			}
			
		};
	}
	
	public JPanel getPanel() {
		return capturePanel;
	}
	
	/*
	 * @see com.t4l.swing.library.ResourceObject#getChildCount()
	 */
	public int getChildCount() {
		return 0;
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#getResourceLabel()
	 */
	public ResourceLabel getResourceLabel() {
		// Built on the first call and reused, so every later call returns the same label.
		if (libraryFileLabel==null) 
			libraryFileLabel = new DVCameraLibraryFileLabel(this,this);
		return libraryFileLabel;
	}
	
	/**
	 * A library file label for my camera library icon
	 */
	static class DVCameraLibraryFileLabel extends ResourceLabel implements LibraryResourceLabel {
		
		/**
		 * getResourceLabel passes this object as both owner and lo.
		 */
		public DVCameraLibraryFileLabel(final DVCameraLibraryObject owner, final DVCameraLibraryObject lo) {
			super();
			this.owner = owner;
			this.libraryObject = lo;
			setText(lo.getName());
			// The class is resolved once and kept in the static libraryClass for later labels; a
			// failed lookup is rethrown as NoClassDefFoundError.
			Class c = libraryClass;
			if (c==null) {
				try {
					c = 
						Class.forName("com.t4l.swing.library.DVCameraLibraryObject");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				libraryClass = c;
			}
			// A relative name passed to Class.getResource resolves against the class's package, so
			// the icon is read from the resources folder beside this class.
			BufferedImage image = ImageUtilities.createBufferedImage(c.getResource("resources/cameraLibraryIcon.png")); 
			preview = ImageUtilities.createScaledImage(image, 128, 128, true, true);
		}
		
		final DVCameraLibraryObject owner; // my parent

		/**
		 * the library object the file is attached to
		 */
		DVCameraLibraryObject libraryObject; 
		
		BufferedImage preview; 
		
		
		/*
		 * @see com.t4l.swing.library.LibraryResourceLabel#getObject()
 		 */
		public Object getObject() {
			return libraryObject.getObject();
		}

		/*
		 * @see com.t4l.swing.library.LibraryResourceLabel#getPreview()
		 */
		public BufferedImage getPreview() {
			return preview;
		}

		/*
		 * @see com.t4l.swing.ResourceLabel#_isContainer()
		 */
		protected boolean _isContainer() {
			// Follows the owner, which always reports true.
			return libraryObject.isResourceContainer();
		}

		/*
		 * @see com.t4l.swing.library.LibraryResourceLabel#isUpdated()
 		 */
		public boolean isUpdated() {
			// The preview is fixed in the constructor, so the label always reports itself current.
			return true;
		}

		/*
		 * @see com.t4l.swing.library.LibraryResourceLabel#updateIcon()
		 */
		public boolean updateIcon() {
			return false;
		}

		/*
		 * @see com.t4l.swing.library.LibraryResourceLabel#getLibraryObject()
		 */
		public ResourceObject getLibraryObject() {
			return libraryObject;
		}
		/**
		 * Mouse events passed to this method are ignored.
		 */
		public void dispatchEvent(MouseEvent event) {
		}
		
		/*
		 * @see com.t4l.swing.library.LibraryResourceLabel#getContextualMenuItems()
 		 */
		public LocalizedMenuItem[] getContextualMenuItems() {
			// Null means the label offers no contextual menu items.
			return null;
		}
		
		/*
		 * @see com.t4l.swing.library.LibraryResourceLabel#isDraggable()
		 */
		public boolean isDraggable() {
			return false;
		}
		

	}
	
	/*
	 * @see com.t4l.swing.library.ResourceObject#getName()
	 */
	public String getName() {
		// Looked up from the localized string table, and also used as the label text.
		return Strings.Get("DVCameraLibraryObject.Title");
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#getObject()
	 */
	public Object getObject() {
		// May be null; doSnapshot skips the library call in that case.
		return capturePanel.getCaptureFile();
	}
	
	/**
	 * Short-circuit order runs the File casts only after the instanceof test passes, so null or
	 * any other type gives false. The path test matches "capture" anywhere in the path, including
	 * in a folder name.
	 */
	public static boolean isCameraCapture(Object object) {
		if (
				object instanceof ReadOnlyFile && 
			    FileManager.isTempFile(((File) object)) &&
			    ((File) object).getPath().indexOf("capture") !=-1) 
		{
			return true;
		} else return false;
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#getParentObject()
	 */
	public ResourceObject getParentObject() {
		// A top-level entry with no parent.
		return null;
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#getSortOrderForChildren()
	 */
	public Comparator getSortOrderForChildren() {
		return null;
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#getWeight()
	 */
	public int getWeight() {
		return weight;
	}
	/*
	 * @see com.t4l.swing.library.ResourceObject#isResourceContainer()
	 */
	public boolean isResourceContainer() {
		// The label's _isContainer follows this value, even though listChildren and searchChildren
		// return null.
		return true;
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#listChildren(com.t4l.swing.SortedListModel, com.t4l.Cancellable)
	 */
	public ResourceObject[] listChildren(SortedListModel listModel,
			Cancellable cancellable) {
		return null;
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#searchChildren(java.lang.String, com.t4l.swing.SortedListModel, boolean, boolean, com.t4l.Cancellable)
	 */
	public ResourceObject[] searchChildren(String searchString,
			SortedListModel listModel, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		return null;
	}

	/**
	 * Starts at 0 until setWeight is called.
	 */
	int weight = 0;
	
	/*
	 * @see com.t4l.swing.library.ResourceObject#setWeight(int)
	 */
	public void setWeight(int weight) {
		this.weight = weight;

	}
	
	static Class libraryClass;
	
	/*
	 * @see com.t4l.swing.library.ResourceObject#isMissing()
	 */
	public boolean isMissing() {
		return capturePanel.isMissing();
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#isTested()
	 */
	public boolean isTested() {
		return capturePanel.isTested();
	}
	
	/**
	 * Starts previewing in the capture panel.
	 */
	public void startPreviewing() {
		// The library's update thread calls this; the capture panel changes its cards, which the
		// look and feel allows on the event dispatch thread only.
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				capturePanel.startPreviewing();
			}
		});
	}
	
	/**
	 * Stops previewing in the capture panel.
	 */
	public void stopPreviewing() {
		// Queued the same way as startPreviewing.
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				capturePanel.stopPreviewing();
			}
		});
	}

}
