package com.t4l.qt;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.QTImage;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.movies.Movie;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

/**
 * Writes an animation's frames into a QuickTime movie as a video track.
 */
public class QTVideoData {

	/**
	 * Adds a video track holding every frame of the animation, each for its own length, compressed
	 * with the animation codec.
	 *
	 * @param disposables if not null, the QuickTime objects made here are added to it for the caller
	 * to dispose; otherwise they are disposed before this returns.
	 */
	public static void addVideoTrack(Movie movie, Animation animation, FeedbackMonitor monitor, Vector disposables) throws QTException {
		int timeScale = animation.getPreferredTimeScale();
		int frameCount = animation.getFrameCount();
		Track track = movie.addTrack(animation.getWidth(), animation.getHeight(), 0);
		VideoMedia media = new VideoMedia(track, timeScale);
		media.beginEdits();
		QDRect rect = new QDRect(animation.getWidth(), animation.getHeight());
		QDGraphics gw = new QDGraphics(rect);
		int depth = gw.getPixMap().getPixelSize();
		int size = QTImage.getMaxCompressionSize(gw, rect, depth, StdQTConstants.codecHighQuality, StdQTConstants.kAnimationCodecType, CodecComponent.anyCodec);
		QTHandle imageHandle = new QTHandle(size, true);
		RawEncodedImage compressed = RawEncodedImage.fromQTHandle(imageHandle);
		CSequence seq = new CSequence(gw, rect, depth, StdQTConstants.kAnimationCodecType, CodecComponent.bestFidelityCodec,
			StdQTConstants.codecHighQuality, StdQTConstants.codecHighQuality, frameCount, null, 0);
		ImageDescription desc = seq.getDescription();
		if (monitor != null) {
			monitor.setIndeterminate(false);
			monitor.setMaximum(frameCount);
		}
		for (int a = 0; a < frameCount; a++) {
			if (monitor != null) {
				if (monitor.isCancelled()) {
					release(disposables, new QTObject[] { gw, imageHandle, compressed, seq, desc });
					throw new UserCancelledException();
				}
				monitor.setProgress(a);
				monitor.setNote(Strings.Get("QTVideoData.StepMessage") + ' ' + (a + 1));
			}
			gw = paintAnimationInGWorld(animation, gw, a);
			CompressedFrameInfo info = seq.compressFrame(gw, rect, StdQTConstants.codecFlagUpdatePrevious, compressed);
			boolean isKeyFrame = info.getSimilarity() == 0;
			int duration = animation.getFrameLength(a, timeScale);
			// the last frame is shown for at least 1/24 s
			if (duration <= 0 && a == frameCount - 1)
				duration = Math.max(1, timeScale / 24);
			if (duration <= 0)
				throw new RuntimeException("Frame " + a + " has a duration of " + duration + ".");
			media.addSample(imageHandle, 0, info.getDataSize(), duration, desc, 1, isKeyFrame ? 0 : StdQTConstants.mediaSampleNotSync);
		}
		media.endEdits();
		track.insertMedia(0, 0, media.getDuration(), 1);
		release(disposables, new QTObject[] { gw, imageHandle, compressed, seq, desc });
	}

	/** Disposes the objects, or adds them to disposables for the caller when it is not null. */
	private static void release(Vector disposables, QTObject[] objects) throws QTException {
		for (int i = 0; i < objects.length; i++) {
			if (disposables == null) {
				objects[i].disposeQTObject();
			} else {
				disposables.add(objects[i]);
			}
		}
	}

	/**
	 * Paints one frame of the animation (on white) and copies its pixels into the graphics world,
	 * which is returned.
	 */
	public static QDGraphics paintAnimationInGWorld(Animation animation, QDGraphics gw, int frame) throws QTException {
		int width = animation.getWidth();
		int height = animation.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		animation.paint(g, frame);
		g.dispose();
		int[] row = new int[width];
		int rowInts = gw.getPixMap().getRowBytes() / 4;
		RawEncodedImage pixels = gw.getPixMap().getPixelData();
		for (int y = 0; y < height; y++) {
			image.getRGB(0, y, width, 1, row, 0, width);
			pixels.copyFromArray(y * rowInts * 4, row, 0, width);
		}
		return gw;
	}
}
