/*
 * Part of the stand-in for QuickTime for Java (a native host these machines lack); no class of that name exists in it.
 * The stand-in's own plain movie file: a zip holding "movie.txt" (the time scale, then one line per frame: its start,
 * its length and its picture, and one line per sound track), one PNG per frame and one WAV per sound track (from the
 * movie's start to the track's end). Reading gives the movie back; a WAV or AIFF file (read by the JDK) opens as a
 * movie with one sound track; any other file is refused, as QuickTime refuses what it can't read.
 */
package quicktime.std.movies;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;
import quicktime.std.StdQTConstants;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.util.QTHandle;

public class PlainMovieFile {
	/** QuickTime's error for a file that holds no movie it can read. */
	static final int NO_MOVIE = -2048;

	/** Writes the movie's time from start to start + duration (movie time scale) to the file. */
	static void write(Movie movie, File file, int start, int duration) throws QTException {
		write(movie, file, start, duration, false);
	}

	/**
	 * Writes the movie's time from start to start + duration (movie time scale) to the file: in the plain form, or
	 * (soundOnly) the first sound track as a WAV file.
	 */
	public static void write(Movie movie, File file, int start, int duration, boolean soundOnly) throws QTException {
		try {
			if (soundOnly) {
				for (Track t : movie.tracks) {
					if (t.media instanceof SoundMedia) {
						AudioFormat f = ((SoundMedia) t.media).getFormat();
						byte[] pcm = movie.renderSound(t, start, Math.min(start + duration, t.getDuration()));
						AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, pcm.length / f.getFrameSize()), AudioFileFormat.Type.WAVE, file);
						return;
					}
				}
				throw new QTException("The movie has no sound.");
			}
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
			try {
				StringBuffer list = new StringBuffer("timescale " + movie.getTimeScale() + "\n");
				int frames = 0, sounds = 0;
				for (Track t : movie.tracks) {
					if (t.media instanceof VideoMedia) {
						for (double[] p : t.videoPieces()) {
							long a = Math.round(Math.max(start, p[0]));
							long b = Math.round(Math.min(start + duration, p[0] + p[1]));
							if (b <= a)
								continue;
							Object[] s = ((VideoMedia) t.media).getSampleAt((int) p[2]);
							String name = "frame" + (++frames) + ".png";
							list.append("frame " + (a - start) + " " + (b - a) + " " + name + "\n");
							zip.putNextEntry(new ZipEntry(name));
							ImageIO.write(image((int[]) s[0], (byte[]) s[1]), "png", zip);
							zip.closeEntry();
							progress(movie, ((double) b - start) / Math.max(1, duration));
						}
					} else if (t.media instanceof SoundMedia) {
						AudioFormat f = ((SoundMedia) t.media).getFormat();
						byte[] pcm = movie.renderSound(t, start, Math.min(start + duration, t.getDuration()));
						String name = "sound" + (++sounds) + ".wav";
						list.append("sound " + name + "\n");
						zip.putNextEntry(new ZipEntry(name));
						AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, pcm.length / f.getFrameSize()), AudioFileFormat.Type.WAVE, zip);
						zip.closeEntry();
					}
				}
				zip.putNextEntry(new ZipEntry("movie.txt"));
				zip.write(list.toString().getBytes("UTF-8"));
				zip.closeEntry();
			} finally {
				zip.close();
			}
		} catch (QTException e) {
			throw e;
		} catch (Exception e) {
			throw new QTException("Could not write " + file + ": " + e);
		}
	}

	/** Tells the movie's progress procedure how far the writing is; it cancels by answering non-zero. */
	private static void progress(Movie movie, double done) throws QTException {
		if (movie.progress != null && movie.progress.execute(movie, StdQTConstants.movieProgressUpdatePercent, 0, (float) done) != 0)
			throw new QTException(-128);
	}

	private static BufferedImage image(int[] size, byte[] b) {
		BufferedImage bi = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < size[1]; y++) {
			for (int x = 0; x < size[0]; x++) {
				int p = 4 * (y * size[0] + x);
				bi.setRGB(x, y, ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff));
			}
		}
		return bi;
	}

	/** Opens a file in the plain form, or a WAV or AIFF file, as a movie. */
	static Movie read(File file) throws QTException {
		Movie movie = new Movie();
		ZipFile zip = null;
		try {
			try {
				zip = new ZipFile(file);
			} catch (java.util.zip.ZipException notZip) {
				InputStream in = new BufferedInputStream(new java.io.FileInputStream(file));
				try {
					addSound(movie, in);
				} finally {
					in.close();
				}
				return movie;
			}
			ZipEntry listEntry = zip.getEntry("movie.txt");
			if (listEntry == null)
				throw new QTException(NO_MOVIE);
			BufferedReader r = new BufferedReader(new InputStreamReader(zip.getInputStream(listEntry), "UTF-8"));
			VideoMedia video = null;
			Track videoTrack = null;
			String line;
			while ((line = r.readLine()) != null) {
				String[] w = line.split(" ");
				if (w[0].equals("frame")) {
					BufferedImage bi = ImageIO.read(zip.getInputStream(zip.getEntry(w[3])));
					int width = bi.getWidth(), height = bi.getHeight();
					if (video == null) {
						videoTrack = movie.addTrack(width, height, 0);
						video = new VideoMedia(videoTrack, movie.getTimeScale());
					}
					int[] argb = bi.getRGB(0, 0, width, height, null, 0, width);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream(argb.length * 4);
					for (int a = 0; a < argb.length; a++) {
						bytes.write(argb[a] >>> 24);
						bytes.write(argb[a] >>> 16);
						bytes.write(argb[a] >>> 8);
						bytes.write(argb[a]);
					}
					ImageDescription d = new ImageDescription(0x72617720); // 'raw '
					d.setWidth(width);
					d.setHeight(height);
					int mediaTime = video.getDuration();
					int length = Integer.parseInt(w[2]);
					video.addSample(new QTHandle(bytes.toByteArray()), 0, bytes.size(), length, d, 1, 0);
					videoTrack.insertMedia(Integer.parseInt(w[1]), mediaTime, length, 1);
				} else if (w[0].equals("sound")) {
					addSound(movie, new BufferedInputStream(zip.getInputStream(zip.getEntry(w[1]))));
				}
			}
			return movie;
		} catch (QTException e) {
			throw e;
		} catch (Exception e) {
			throw new QTException(NO_MOVIE);
		} finally {
			try {
				if (zip != null)
					zip.close();
			} catch (Exception e) {
			}
		}
	}

	/** Adds a sound track with the samples of a WAV or AIFF stream, as 16-bit signed samples. */
	private static void addSound(Movie movie, InputStream in) throws Exception {
		AudioInputStream source = AudioSystem.getAudioInputStream(in);
		AudioFormat f = source.getFormat();
		AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
		AudioInputStream s = AudioSystem.getAudioInputStream(pcm, source);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = s.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		s.close();
		Track t = movie.addTrack(0, 0, 1);
		SoundMedia m = new SoundMedia(t, Math.round(f.getSampleRate()));
		m.setSamples(pcm, bytes.toByteArray());
		t.insertMedia(0, 0, m.getDuration(), 1);
	}
}
