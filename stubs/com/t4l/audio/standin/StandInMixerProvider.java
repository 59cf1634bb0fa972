/*
 * Stand-in for a computer's sound card (the javax.sound.sampled devices of its sound system),
 * which these machines lack. It offers one mixer, "Stand-in sound device", whose lines consume
 * (playback) and produce (recording: a quiet tone) samples at their real pace, and it steps
 * aside wherever the computer has a real device for the line asked for.
 *
 * It is registered in src/main/resources/META-INF/services/javax.sound.sampled.spi.MixerProvider
 * (stubs/ is a source root, so the services file lives with the resources instead).
 *
 * The system property "com.t4l.audio.standin" changes its part: "off" hides it, "force" lets it
 * answer even where a real device exists (for tests); anything else (the default) is "auto".
 */
package com.t4l.audio.standin;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {
	public static final String PROPERTY = "com.t4l.audio.standin";

	public Mixer.Info[] getMixerInfo() {
		if (isOff())
			return new Mixer.Info[0];
		return new Mixer.Info[] { StandInMixer.INFO };
	}

	/**
	 * The stand-in mixer for its own info. For null (the "default mixer") it answers only where
	 * no real device plays or records.
	 */
	public Mixer getMixer(Mixer.Info info) {
		if (isOff())
			throw new IllegalArgumentException("The stand-in sound device is off.");
		if (info == null) {
			if (isForced() || (!realDeviceSupports(new Line.Info(SourceDataLine.class)) && !realDeviceSupports(new Line.Info(TargetDataLine.class))))
				return StandInMixer.getInstance();
			throw new IllegalArgumentException("This computer has a real sound device.");
		}
		if (StandInMixer.INFO.equals(info))
			return StandInMixer.getInstance();
		throw new IllegalArgumentException("Not a mixer of the stand-in sound device: " + info);
	}

	static boolean isOff() {
		return "off".equalsIgnoreCase(System.getProperty(PROPERTY));
	}

	static boolean isForced() {
		return "force".equalsIgnoreCase(System.getProperty(PROPERTY));
	}

	/**
	 * True if a mixer other than the stand-in offers the line. AudioSystem asks the providers of
	 * the class path first, so the stand-in says "not supported" for such lines and the choice
	 * falls through to the real device.
	 */
	static boolean realDeviceSupports(Line.Info info) {
		Mixer.Info[] infos;
		try {
			infos = AudioSystem.getMixerInfo();
		} catch (Throwable t) {
			return false;
		}
		for (int a = 0; a < infos.length; a++) {
			if (infos[a] instanceof StandInMixer.StandInInfo)
				continue;
			try {
				Mixer m = AudioSystem.getMixer(infos[a]);
				if (m instanceof StandInMixer)
					continue;
				if (m.isLineSupported(info))
					return true;
			} catch (Throwable t) {
				// a device that cannot answer does not count
			}
		}
		return false;
	}
}
