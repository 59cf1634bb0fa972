/*
 * Stand-in for com.sun.glf.goodies.GaussianKernel from the GLF sample library
 * (no artifact is published). A normalized Gaussian blur kernel for the JDK's
 * java.awt.image.ConvolveOp.
 */
package com.sun.glf.goodies;

import java.awt.image.Kernel;

public class GaussianKernel extends Kernel {
	float[] line;

	/**
	 * A square kernel of size by size values.
	 */
	public GaussianKernel(int size) {
		this(line(size));
	}

	private GaussianKernel(float[] line) {
		super(line.length, line.length, square(line));
		this.line = line;
	}

	/**
	 * One row of weights: a Gaussian whose radius (three sigmas) reaches the
	 * edge of the kernel, scaled so the weights add up to 1.
	 */
	static float[] line(int size) {
		if (size < 1)
			size = 1;
		float[] f = new float[size];
		double radius = (size - 1) / 2.0;
		double sigma = Math.max(radius / 3.0, 0.5);
		double sum = 0;
		for (int a = 0; a < size; a++) {
			double d = a - radius;
			f[a] = (float) Math.exp(-d * d / (2 * sigma * sigma));
			sum += f[a];
		}
		for (int a = 0; a < size; a++) {
			f[a] = (float) (f[a] / sum);
		}
		return f;
	}

	static float[] square(float[] line) {
		int n = line.length;
		float[] data = new float[n * n];
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				data[y * n + x] = line[x] * line[y];
			}
		}
		return data;
	}

	/**
	 * The same blur as two passes: a horizontal row kernel and a vertical
	 * column kernel.
	 */
	public Kernel[] separateKernel() {
		return new Kernel[] { new Kernel(line.length, 1, line),
				new Kernel(1, line.length, line) };
	}
}
