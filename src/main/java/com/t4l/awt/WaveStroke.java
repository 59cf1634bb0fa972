package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * A stroke that draws a line waving from side to side along the path, like a
 * sine curve laid over it.
 */
public class WaveStroke extends StyledStroke {
	static final long serialVersionUID = 1L;

	public static final float DEFAULT_WAVE_LENGTH = 16;

	public static final float DEFAULT_WAVE_AMPLITUDE = 2.5f;

	float waveLength;

	float amplitude;

	int cap;

	int join;

	public WaveStroke(float width, int cap, int join) {
		this(width, DEFAULT_WAVE_LENGTH, DEFAULT_WAVE_AMPLITUDE, cap, join);
	}

	/**
	 * @param waveLength
	 *            the distance along the path from one crest to the next.
	 * @param amplitude
	 *            how far the line moves to each side of the path.
	 * @param cap
	 *            a BasicStroke cap style.
	 * @param join
	 *            a BasicStroke join style.
	 */
	public WaveStroke(float width, float waveLength, float amplitude,
			int cap, int join) {
		super(width);
		if (waveLength <= 0)
			waveLength = DEFAULT_WAVE_LENGTH;
		this.waveLength = waveLength;
		this.amplitude = amplitude;
		this.cap = cap;
		this.join = join;
	}

	public float getWaveLength() {
		return waveLength;
	}

	public float getWaveAmplitude() {
		return amplitude;
	}

	public int getEndCap() {
		return cap;
	}

	public int getLineJoin() {
		return join;
	}

	/**
	 * The path the line follows: each subpath of the shape, moved sideways by
	 * amplitude times the sine of the distance travelled.
	 */
	public GeneralPath getWavePath(Shape s) {
		GeneralPath wave = new GeneralPath();
		float[][] lines = getPolylines(s, 0.5);
		float step = waveLength / 16f;
		for (int a = 0; a < lines.length; a++) {
			float[] p = lines[a];
			float travelled = 0;
			boolean first = true;
			for (int b = 0; b + 3 < p.length; b += 2) {
				float x1 = p[b], y1 = p[b + 1], x2 = p[b + 2], y2 = p[b + 3];
				float dx = x2 - x1, dy = y2 - y1;
				float length = (float) Math.sqrt(dx * dx + dy * dy);
				if (length == 0)
					continue;
				// the unit normal of this segment
				float nx = -dy / length, ny = dx / length;
				int steps = Math.max(1, (int) Math.ceil(length / step));
				for (int c = (first ? 0 : 1); c <= steps; c++) {
					float f = ((float) c) / steps;
					float d = travelled + f * length;
					float offset = (float) (amplitude * Math.sin(2 * Math.PI
							* d / waveLength));
					float x = x1 + f * dx + offset * nx;
					float y = y1 + f * dy + offset * ny;
					if (first) {
						wave.moveTo(x, y);
						first = false;
					} else {
						wave.lineTo(x, y);
					}
				}
				travelled += length;
			}
		}
		return wave;
	}

	public Shape createStrokedShape(Shape s) {
		BasicStroke line = new BasicStroke(width, cap, join);
		return line.createStrokedShape(getWavePath(s));
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof WaveStroke))
			return false;
		WaveStroke w = (WaveStroke) obj;
		return w.width == width && w.waveLength == waveLength
				&& w.amplitude == amplitude && w.cap == cap && w.join == join;
	}

	public int hashCode() {
		return Float.floatToIntBits(width) + 31
				* Float.floatToIntBits(waveLength) + 17
				* Float.floatToIntBits(amplitude) + cap * 7 + join;
	}

	public String toString() {
		return "WaveStroke[ width=" + width + " waveLength=" + waveLength
				+ " amplitude=" + amplitude + " cap=" + cap + " join=" + join
				+ "]";
	}
}
