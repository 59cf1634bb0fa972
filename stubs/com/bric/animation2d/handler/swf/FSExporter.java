/*
 * Stand-in for com.bric.animation2d.handler.swf.FSExporter (an outside graphics library that no
 * registry serves). Writes a real SWF movie through com.flagstone:transform:3.0.2: each animation
 * added is rendered frame by frame with Java2D at the movie's frame rate; every frame that differs
 * from the one before becomes a bitmap (lossless, or JPEG at the chosen quality) shown in place of
 * the previous one, and sounds are defined once and started (and looped, and stopped) at their
 * frames.
 */
package com.bric.animation2d.handler.swf;

import com.bric.animation2d.Animation2D;
import com.flagstone.transform.Background;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.Place2;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.coder.SWFDecoder;
import com.flagstone.transform.datatype.Bounds;
import com.flagstone.transform.datatype.HorizontalAlign;
import com.flagstone.transform.datatype.VerticalAlign;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.flagstone.transform.image.ImageTag;
import com.flagstone.transform.sound.DefineSound;
import com.flagstone.transform.sound.Envelope;
import com.flagstone.transform.sound.SoundInfo;
import com.flagstone.transform.sound.StartSound;
import com.flagstone.transform.util.image.BufferedImageDecoder;
import com.flagstone.transform.util.image.ImageShape;
import com.flagstone.transform.util.sound.SoundFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class FSExporter {
	/** The most frames this exporter writes (the limit the callers check too). */
	public static final int MAX_FRAMES = 16000;
	/** The highest identifier a defined object can have in SWF. */
	public static final int MAX_IDENTIFIER = 65535;
	static final int LAYER = 1;
	static final int TWIPS = 20;

	final File dest;
	final int fps, width, height;
	boolean usingPNG = false;
	float jpegQuality = 0.8f;

	BufferedImage[] images;
	/** One list of tags for each frame; a ShowFrame follows each list. */
	final List frames = new ArrayList();
	final List sounds = new ArrayList();
	int nextIdentifier = 1;
	double time = 0;
	int[] lastPixels = null;
	boolean placed = false;

	static class Sound {
		File file;
		float volume, start, end, naturalDuration;
	}

	public FSExporter(File dest, int fps, int width, int height) {
		if (fps < 1)
			throw new IllegalArgumentException("frames per second: " + fps);
		this.dest = dest;
		this.fps = fps;
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
	}

	/** True writes lossless bitmaps, false writes JPEG bitmaps. */
	public void setUsingPNG(boolean b) {
		usingPNG = b;
	}

	/** The JPEG quality, 0 to 1. */
	public void setJPEGQuality(float f) {
		jpegQuality = Math.max(0, Math.min(1, f));
	}

	/** The input images of the next animation added. */
	public void setImages(BufferedImage[] images) {
		this.images = images;
	}

	/** The input images of the next animation added, read from files. */
	public void setImageFiles(File[] files) {
		if (files == null) {
			images = null;
			return;
		}
		BufferedImage[] array = new BufferedImage[files.length];
		for (int i = 0; i < files.length; i++) {
			try {
				array[i] = files[i] == null ? null : ImageIO.read(files[i]);
			} catch (Exception e) {
				throw new RuntimeException("The image \"" + files[i] + "\" could not be read.", e);
			}
		}
		images = array;
	}

	/**
	 * Adds the frames of an animation that lasts the given number of seconds, using the images set
	 * before this call.
	 */
	public void addAnimation(Animation2D animation, float duration) {
		int startFrame = frames.size();
		time += Math.max(0, duration);
		int endFrame = (int) Math.round(time * fps);
		int count = endFrame - startFrame;
		if (endFrame > MAX_FRAMES)
			throw new FSSizeLimitException("A SWF movie may have at most " + MAX_FRAMES + " frames; this one would need " + endFrame + ".");
		Dimension size = new Dimension(width, height);
		BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int k = 0; k < count; k++) {
			float progress = count == 1 ? 1 : ((float) k) / (count - 1);
			Graphics2D g = frame.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			animation.paint(g, images == null ? new BufferedImage[0] : images, size, progress);
			g.dispose();
			addFrame(frame);
		}
		images = null;
	}

	private void addFrame(BufferedImage frame) {
		ArrayList tags = new ArrayList();
		int[] pixels = frame.getRGB(0, 0, width, height, null, 0, width);
		if (lastPixels == null || !Arrays.equals(pixels, lastPixels)) {
			int imageId = newIdentifier();
			int shapeId = newIdentifier();
			ImageTag image = defineImage(imageId, frame);
			ImageShape shape = new ImageShape();
			// in Transform 3.0.2 this registration puts the image's top left corner at the origin
			shape.setRegistration(HorizontalAlign.CENTER, VerticalAlign.CENTER);
			tags.add(image);
			tags.add(shape.defineShape(shapeId, image));
			if (placed) {
				tags.add(Place2.replace(shapeId, LAYER));
			} else {
				tags.add(Place2.show(shapeId, LAYER, 0, 0));
				placed = true;
			}
			lastPixels = pixels;
		}
		frames.add(tags);
	}

	private int newIdentifier() {
		if (nextIdentifier > MAX_IDENTIFIER)
			throw new FSSizeLimitException("A SWF movie may define at most " + MAX_IDENTIFIER + " objects.");
		return nextIdentifier++;
	}

	private ImageTag defineImage(int id, BufferedImage frame) {
		try {
			if (usingPNG) {
				BufferedImageDecoder decoder = new BufferedImageDecoder();
				BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = rgb.createGraphics();
				g.drawImage(frame, 0, 0, null);
				g.dispose();
				decoder.read(rgb);
				return decoder.defineImage(id);
			}
			ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(jpegQuality);
			writer.write(null, new IIOImage(frame, null, null), param);
			ios.close();
			writer.dispose();
			return new DefineJPEGImage2(id, out.toByteArray());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("A frame could not be encoded.", e);
		}
	}

	/**
	 * Adds a sound that plays from <code>start</code> to <code>end</code> (seconds in the movie),
	 * looping when that is longer than the sound itself.
	 *
	 * @param volume 0 to 1.
	 * @param naturalDuration the length of the sound file in seconds.
	 */
	public void addAudio(File file, float volume, float start, float end, float naturalDuration) {
		Sound s = new Sound();
		s.file = file;
		s.volume = volume;
		s.start = start;
		s.end = end;
		s.naturalDuration = naturalDuration;
		sounds.add(s);
	}

	/** Writes the movie to its file. */
	public void finish() throws FSSizeLimitException {
		if (frames.size() == 0)
			frames.add(new ArrayList());
		ArrayList first = new ArrayList();
		Iterator i = sounds.iterator();
		while (i.hasNext()) {
			Sound s = (Sound) i.next();
			addSound(s, first);
		}
		Movie movie = new Movie();
		MovieHeader header = new MovieHeader();
		header.setVersion(6);
		header.setFrameSize(new Bounds(0, 0, width * TWIPS, height * TWIPS));
		header.setFrameRate(fps);
		header.setFrameCount(frames.size());
		movie.add(header);
		movie.add(new Background(new com.flagstone.transform.datatype.Color(255, 255, 255)));
		for (int a = 0; a < first.size(); a++)
			movie.add((MovieTag) first.get(a));
		for (int f = 0; f < frames.size(); f++) {
			List tags = (List) frames.get(f);
			for (int a = 0; a < tags.size(); a++)
				movie.add((MovieTag) tags.get(a));
			movie.add(ShowFrame.getInstance());
		}
		try {
			File parent = dest.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			movie.encodeToFile(dest);
		} catch (Exception e) {
			throw new RuntimeException("The movie \"" + dest + "\" could not be written.", e);
		}
	}

	/** Defines the sound (in <code>definitions</code>) and starts and stops it at its frames. */
	private void addSound(Sound s, List definitions) {
		DefineSound sound;
		int id;
		try {
			SoundFactory factory = new SoundFactory();
			factory.read(s.file);
			id = newIdentifier();
			sound = factory.defineSound(id);
		} catch (FSSizeLimitException e) {
			throw e;
		} catch (Exception e) {
			System.err.println("FSExporter: the sound \"" + s.file + "\" could not be read and is left out: " + e);
			return;
		}
		definitions.add(sound);
		int startFrame = Math.max(0, Math.min(frames.size() - 1, (int) Math.round(s.start * fps)));
		int endFrame = (int) Math.round(s.end * fps);
		int loops = 1;
		float length = s.end - s.start;
		if (s.naturalDuration > 0 && length > s.naturalDuration + 0.01f)
			loops = (int) Math.ceil(length / s.naturalDuration);
		SoundInfo info = new SoundInfo(id, SoundInfo.Mode.START, loops, volumeEnvelope(s.volume));
		((List) frames.get(startFrame)).add(new StartSound(info));
		if (endFrame > startFrame && endFrame < frames.size())
			((List) frames.get(endFrame)).add(new StartSound(new SoundInfo(id, SoundInfo.Mode.STOP, 0, null)));
	}

	/** An envelope that holds the volume for the whole sound, or null at full volume. */
	private static Envelope volumeEnvelope(float volume) {
		if (volume >= 1 || volume < 0)
			return null;
		try {
			// Transform 3.0.2 builds an envelope only by decoding one: start from an empty one.
			Envelope envelope = new Envelope(new SWFDecoder(new ByteArrayInputStream(new byte[] { 0 })));
			int level = Math.round(volume * 32768);
			envelope.add(new Envelope.Level(0, level, level));
			return envelope;
		} catch (Exception e) {
			return null;
		}
	}
}
