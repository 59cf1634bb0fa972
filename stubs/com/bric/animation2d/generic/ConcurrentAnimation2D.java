/*
 * Stand-in for com.bric.animation2d.generic.ConcurrentAnimation2D (an outside graphics library that
 * no registry serves), written on Java2D: several animations played at once, painted in array order
 * (the first one at the back). When they share their images each one gets all the input images;
 * otherwise they take theirs in order from the input array (the first animation's images first).
 */
package com.bric.animation2d.generic;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.Instruction2D;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;

public class ConcurrentAnimation2D extends Animation2D {
	final Animation2D[] animations;
	final boolean shareImages;

	public ConcurrentAnimation2D(Animation2D[] animations, boolean shareImages) {
		this.animations = animations.clone();
		this.shareImages = shareImages;
	}

	public int getInputImageCount() {
		int count = 0;
		for (int i = 0; i < animations.length; i++) {
			if (shareImages)
				count = Math.max(count, animations[i].getInputImageCount());
			else
				count += animations[i].getInputImageCount();
		}
		return count;
	}

	public Instruction2D[] getInstructions(float progress, Dimension size) {
		ArrayList list = new ArrayList();
		int offset = 0;
		for (int i = 0; i < animations.length; i++) {
			list.addAll(Arrays.asList(derive(animations[i].getInstructions(progress, size), null, 1, shareImages ? 0 : offset)));
			offset += animations[i].getInputImageCount();
		}
		return (Instruction2D[]) list.toArray(new Instruction2D[list.size()]);
	}
}
