/*
 * Stand-in for com.bric.animation2d.generic.SequentialAnimation2D (an outside graphics library that
 * no registry serves), written on Java2D: several animations played one after another. Stage i runs
 * from stageStarts[i] to the next start (the last one to 1), and plays its animation from 0 to 1 in
 * that span. When the stages share their images each one gets all the input images; otherwise they
 * take theirs in order from the input array.
 */
package com.bric.animation2d.generic;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.Instruction2D;

import java.awt.Dimension;

public class SequentialAnimation2D extends Animation2D {
	final Animation2D[] animations;
	final boolean shareImages;
	final float[] stageStarts;

	/**
	 * @param stageStarts where each stage starts (ascending, 0 to 1); null spreads the stages evenly.
	 */
	public SequentialAnimation2D(Animation2D[] animations, boolean shareImages, float[] stageStarts) {
		this.animations = animations.clone();
		this.shareImages = shareImages;
		if (stageStarts == null) {
			stageStarts = new float[animations.length];
			for (int i = 0; i < stageStarts.length; i++)
				stageStarts[i] = ((float) i) / animations.length;
		}
		if (stageStarts.length != animations.length)
			throw new IllegalArgumentException("There are " + animations.length + " animations but " + stageStarts.length + " stage starts.");
		this.stageStarts = (float[]) stageStarts.clone();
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

	/** The stage playing at this progress. */
	public int getStage(float progress) {
		int stage = 0;
		for (int i = 0; i < stageStarts.length; i++) {
			if (progress >= stageStarts[i])
				stage = i;
		}
		return stage;
	}

	public Instruction2D[] getInstructions(float progress, Dimension size) {
		if (animations.length == 0)
			return new Instruction2D[0];
		int stage = getStage(progress);
		float start = stageStarts[stage];
		float end = stage + 1 < stageStarts.length ? stageStarts[stage + 1] : 1;
		float local = end > start ? (progress - start) / (end - start) : 1;
		int offset = 0;
		if (!shareImages) {
			for (int i = 0; i < stage; i++)
				offset += animations[i].getInputImageCount();
		}
		return derive(animations[stage].getInstructions(clamp(local), size), null, 1, offset);
	}
}
