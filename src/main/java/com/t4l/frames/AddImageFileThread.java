/*
 * Loads one file on its own thread and adds the result at index 0 of the owner's window, keeping a
 * feedback monitor open for the whole run. A file the image loader accepts becomes one resized
 * VisualImage. Any other file goes through VisualMember.createVisualMember, and several results
 * are wrapped into one group. The monitor is finished on success, on an empty result and on any
 * exception.
 */
package com.t4l.frames;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.image.BufferedImage;
import java.io.File;

class AddImageFileThread extends Thread
{
	final FRCommandDispatcher owner;
	private final File file;


	AddImageFileThread(FRCommandDispatcher owner, File file)
	{
		this.owner = owner;
		this.file = file;
	}


	public void run()
	{
		FeedbackMonitor monitor = owner.window.showFeedbackMonitor(0f, Strings.Get("LoadingFile"), Strings.Get("LoadingFileDialogTitle"));
		
		try {
			monitor.setIndeterminate(true);
		
			if (ImageUtilities.accepts(file)) {
				BufferedImage bi = ImageUtilities.createBufferedImage(file);
				monitor.setNote(Strings.Get("Resizing"));
				bi = owner.window.resizeImage(bi, true);
				monitor.setNote(Strings.Get("Adding"));
		
				String type = MiscIO.getFileType(file, true);
				// Only the type strings "jpeg" and "jpg" set the JPEG flag that is passed to
				// VisualImage.
				boolean isJPEG = type.equals("jpeg") || type.equals("jpg");
		
				VisualImage vi = new VisualImage(bi, isJPEG);
				vi.setOriginalFile(file);
				vi.setName(MiscIO.getHumanReadableFileName(file));
				owner.window.add(vi, 0, true, true);
				}
				else {
					VisualMember[] members = VisualMember.createVisualMember(file, monitor);
					monitor.setNote(Strings.Get("Adding"));
		
					// With no members nothing is added, and the monitor is closed before returning
					// early.
					if (members.length == 0) { monitor.finish(); return; }
		
					VisualMember member;
					if (members.length == 1) {
						member = members[0];
					}
					else {
						member = VisualGroup.group(members);
					}
					
					owner.window.add(member, 0, true, true);
				}
				
				monitor.finish();
			}
			catch (Exception e) {
				monitor.finish();
				e.printStackTrace();
			}
	}
}
