/*
 * Builds a tree of iPhoto entries from IPhotoUtilities: a root with no parent, album nodes whose
 * parent is the root, and photo entries carrying a photoID whose info map supplies the caption and
 * file paths. listChildren yields albums at the root and photos inside an album, either returned
 * as an array or pushed into a list model through the library. searchChildren matches album names
 * at the root and photo metadata fields everywhere, limited to the album's own photos when called
 * on an album. Labels pick their icon from the iPhoto application or archive folder, an album
 * icon, or a photo thumbnail.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.BetterFile;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class IPhotoLibraryObject implements ResourceObject {

	/**
	 * For photos this is the caption and may be null; getName then substitutes "iPhoto".
	 */
	String name;
	/**
	 * Non-null only for photo entries; isResourceContainer simply tests it for null.
	 */
	String photoID;
	Map photoInfo;
	IPhotoLibraryObject parent;
	LibraryPanel library;
	Comparator defaultComparator;
	
	/**
	 * Root constructor: no parent and no photoID.
	 */
	public IPhotoLibraryObject(LibraryPanel library, String name) {
		this.library = library;
		this.name = name;
	}
	
	/**
	 * Album constructor: the name is the album name that listFiles is queried with.
	 */
	public IPhotoLibraryObject(LibraryPanel library, String name, IPhotoLibraryObject parent) {
		this.library = library;
		this.name = name;
		this.parent = parent;
	}
	
	/**
	 * Throws NullPointerException naming the ID when iPhoto has no record of it. The name argument
	 * is replaced by the caption.
	 */
	public IPhotoLibraryObject(LibraryPanel library, String name, String photoID, IPhotoLibraryObject parent) {
		this.library = library;
		this.parent = parent;
		this.photoID = photoID;
		photoInfo = IPhotoUtilities.getPhoto(photoID);
		if (photoInfo==null) {
			throw new NullPointerException("\""+photoID+"\" was missing");
		}
		this.name = (String) photoInfo.get("Caption");
	}
	

	/*
	 * @see com.t4l.swing.library.ResourceObject#getName()
	 */
	public String getName() {
		if (name==null) name = "iPhoto";
		return name;
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#isResourceContainer()
	 */
	public boolean isResourceContainer() {
		if (photoID==null) return true;
		else return false;
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#listChildren(com.t4l.swing.SortedListModel, com.t4l.Cancellable)
	 */
	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable) {
		// Photo entries have no children.
		if (!isResourceContainer()) return null;
		// At the root, albums are always returned as an array; the list model and cancellable are
		// not used.
		if (parent==null) {
			String[] names = IPhotoUtilities.listAlbums();
			IPhotoLibraryObject[] result = new IPhotoLibraryObject[names.length];
			for (int i=0;i<names.length;i++) {
				result[i] = new IPhotoLibraryObject(library,names[i],this);
			}
			return result;
		} else {
			String[] names = getChildList();
			// With a list model, each photo is pushed through addToList and null is returned; a
			// cancel stops early, leaving the photos already added in the model.
			if (listModel!=null) {
				for (int i=0;i<names.length;i++) {
					if (cancellable!=null && cancellable.isCancelled())
						return null;
					IPhotoLibraryObject child = new IPhotoLibraryObject(library,names[i],names[i],this);
					library.addToList(listModel,child,null,cancellable);
				}
				return null;
			} else {
				// A cancel here returns null and drops the partly filled array.
				IPhotoLibraryObject[] result = new IPhotoLibraryObject[names.length];
				for (int i=0;i<names.length;i++) {
					if (cancellable!=null && cancellable.isCancelled())
						return null;
					IPhotoLibraryObject child = new IPhotoLibraryObject(library,names[i],names[i],this);
					result[i] = child;
				}
				return result;
			}
		}
	}

	/**
	 * Returns null at the root, so callers use it only below the root.
	 */
	private String[] getChildList() {
		if (parent==null) return null;
		return IPhotoUtilities.listFiles(getName());
	}


	/*
	 * @see com.t4l.swing.library.ResourceObject#getChildCount()
	 */
	public int getChildCount() {
		// Photo entries give -1, and so does any exception thrown while listing.
		if (!isResourceContainer()) return -1;
		try {
			if (parent==null) {
				// all the albums
				String[] names = IPhotoUtilities.listAlbums();
				return names.length;
			} else {
				String[] names = IPhotoUtilities.listFiles(getName());
				return names.length;
			}
		} catch (Exception e) {
		}
		return -1;
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#getObject()
	 */
	public Object getObject() {
		// A container returns an IPhotoAlbumFile wrapping this node; a photo returns a File for
		// its ImagePath.
		if (isResourceContainer()) return new IPhotoAlbumFile(this);
		else {
			String path = (String) photoInfo.get("ImagePath");
			return new File(path);
		}
	}
	
	/*
	 * @see com.t4l.swing.library.ResourceObject#getParentObject()
	 */
	public ResourceObject getParentObject() {
		return parent;
	}
	
	/*
	 * @see com.t4l.swing.library.ResourceObject#getResourceLabel()
	 */
	public ResourceLabel getResourceLabel() {
		// A new label is built on every call.
		return new IPhotoLibraryFileLabel(this,this);
	}

	static class IPhotoLibraryFileLabel extends LibraryFileLabel {
		
		private BufferedImage preview;
		
		public IPhotoLibraryFileLabel(final IPhotoLibraryObject owner, final IPhotoLibraryObject lo) {
			super(lo,owner.library);
			this.owner = owner;
			if (lo.isResourceContainer()) {
				initialize(null,null);
				text = lo.getName();
				tip = text;
				
				// Root icon: the application bundle if it exists, else the archive path; when
				// neither is a directory, the generic directory image is used.
				if (lo.parent==null) {
					String archivePath = IPhotoUtilities.getArchivePath();
					File iPhotoFile = new File("/Applications/iPhoto.app");
					if (!iPhotoFile.exists()) iPhotoFile = new File(archivePath);
					if (iPhotoFile.isDirectory()) 
						preview = getPreviewImage(getDirectoryImage(iPhotoFile));
					else preview = getPreviewImage(getDirectoryImage(null));
				} else {
					// The album icon is looked up by album name; null falls back to the generic
					// directory image.
					BufferedImage albumIcon = IPhotoUtilities.getAlbumIcon(text);
					if (albumIcon!=null) 
						preview = getPreviewImage(albumIcon);
					else preview = getPreviewImage(getDirectoryImage(null));
				}
				setText(text);
				setToolTipText(tip);
				setUpdated(true);
			} else {
				// The text and tip fields hold getName(), which falls back to "iPhoto" for a null
				// caption, while the visible text and tooltip use the raw caption.
				showText = true;
				String caption = (String) lo.getPhotoInfo().get("Caption");
				String path = (String) lo.getPhotoInfo().get("ImagePath");
				initialize(new File(path),null);
				text = lo.getName();
				tip = text;
				setText(caption);
				setToolTipText(caption);
			}
		}
		
		final IPhotoLibraryObject owner; // my parent

		/**
		 * @see com.t4l.swing.library.LibraryFileLabel#getThumbnailFile()
		 */
		public BetterFile getThumbnailFile() {
			// Uses iPhoto's own thumbnail when ThumbPath exists and is readable; otherwise the
			// base class supplies one.
			if (!lo.isResourceContainer()) {
				String path = (String) owner.photoInfo.get("ThumbPath");
				BetterFile thumb = new BetterFile(path);
				if (thumb.exists() && thumb.canRead()) {
					return thumb;
				}
			}
			return super.getThumbnailFile();
		}
		
		/**
		 * The name argument is ignored and the path is returned unchanged.
		 */
		protected String formatText (String path, String name) {
			return path;
		}
		
		/*
		 * @see com.t4l.swing.library.LibraryResourceLabel#isDraggable()
		 */
		public boolean isDraggable() {
			// Only the root refuses dragging; albums and photos can be dragged.
			if (lo.isResourceContainer() && lo.getParentObject()==null) {
				return false;
			} else return true;
		}
		
		/*
		 * @see com.t4l.swing.library.LibraryFileLabel#isContainer()
		 */
		public boolean isContainer() {
			return lo.isResourceContainer();
		}

		
		
	}
	/*
	 * @see com.t4l.swing.library.ResourceObject#searchChildren(java.lang.String, com.t4l.swing.SortedListModel, boolean, boolean, com.t4l.Cancellable)
	 */
	public ResourceObject[] searchChildren(String searchString,
			SortedListModel listModel, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		Vector children = new Vector();
		// Albums are searched only from the root. The photo search below runs at every level over
		// listAllFiles; within an album it is limited to this album's photos.
		if (parent==null) {
			String[] names = IPhotoUtilities.listAlbums();
			for (int i=0; i<names.length;i++) {
				int weight = StringSearch.weightedSearch(searchString, names[i], true);
				// Exact mode accepts only weight 0; otherwise any non-negative weight matches, so
				// negative weights are always rejected.
				if (( exactMatchesOnly && weight == 0) || 
						(!exactMatchesOnly && weight>= 0)) {
					ResourceObject child = new IPhotoLibraryObject(library,names[i],this);
					if (listModel!=null && library!=null) 
						library.addToList(listModel,child,null,cancellable);
					else
						children.add(child);
				}
			}	
			// A cancel after the album pass returns the albums collected so far.
			if (cancellable!=null && cancellable.isCancelled()) {
				return (ResourceObject[]) children.toArray(new ResourceObject[children.size()]);
			}
		}
			Vector addedImages = new Vector();
			// At the root, and also on a photo entry, albumPhotos is null, so the scan covers
			// every photo in the library.
			List albumPhotos = (parent!=null && isResourceContainer()) ? Arrays.asList(getChildList()) : null;
			Map images = IPhotoUtilities.listAllFiles();
			Set imageKeys = images.keySet();
			Iterator i = imageKeys.iterator();
			while(i.hasNext()) {
				String imageKey = (String) i.next();
				if (albumPhotos!=null && !albumPhotos.contains(imageKey)) continue;
				Map image = (Map) images.get(imageKey);
				if (image==null) continue;
				Set keys = image.keySet();
				Iterator iter = keys.iterator();
					while (iter.hasNext()) {
					String key = (String) iter.next();
					String searchable = null;
					// ImagePath is matched by its file name without suffix, ThumbPath is never
					// searched, and every other field is matched on its value.
					if (key.equalsIgnoreCase("ImagePath")) {
						searchable = MiscIO.getFileNameWithoutSuffix((String) image.get(key));
					} else if (!key.equalsIgnoreCase("ThumbPath")) {
						searchable = (String) image.get(key);
					}
					if (searchable!=null) {
						int weight = StringSearch.weightedSearch(searchString, searchable, true);
						if ((exactMatchesOnly && weight==0) || (!exactMatchesOnly && weight>= 0)) {
							String name = (String) image.get("Caption");
							// A child is built for each matching field, but addedImages lets each
							// imageKey be added only once. Photos found from the root get the root
							// as their parent.
							ResourceObject child = new IPhotoLibraryObject(library,name,imageKey,this);
							if (!addedImages.contains(imageKey) ) {
								addedImages.add(imageKey);
								if (listModel!=null && library!=null) 
									library.addToList(listModel,child,null,cancellable);
								else
									children.add(child);
							}
						}
					}
				}
				// Cancellation is checked after each image; when results went to a list model, the
				// returned array holds nothing.
				if (cancellable!=null && cancellable.isCancelled()) {
					return (ResourceObject[]) children.toArray(new ResourceObject[children.size()]);
				}
			}

			return (ResourceObject[]) children.toArray(new ResourceObject[children.size()]);

	}
	
	/**
	 * Null for the root and album nodes.
	 */
	public Map getPhotoInfo() {
		return photoInfo;
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#getSortOrderForChildren()
	 */
	public Comparator getSortOrderForChildren() {
		return null;
	}

	/*
	 * @see com.t4l.swing.library.ResourceObject#isMissing()
	 */
	public boolean isMissing() {
		return false;
	}

	/**
	 * Starts at -1 until setWeight is called.
	 */
	int weight = -1;
	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

}
