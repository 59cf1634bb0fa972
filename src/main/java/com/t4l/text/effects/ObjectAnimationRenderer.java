/*
 * Defines how a source of named animations works: it lists effect names and their options, says
 * which members it accepts, paints a frame at a given progress, and supplies an Animation2D with
 * the images it draws.
 */
package com.t4l.text.effects;

import com.bric.animation2d.Animation2D;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface ObjectAnimationRenderer {

    /**
     * Each returned name is later passed back to the other methods as the type or flashName.
     */
    public String[] getNames();
    public String[] getOptions(String type);
    public boolean canRender(VisualMember target);
    public void paintAnimation(Graphics2D g, VisualMember animatedMember, String type, String options, float progress);

    public boolean canFlashRender(VisualMember target, String flashName, String optionName);
    public Animation2D getFlashAnimation(VisualMember animatedMember, String flashName, String optionName);
    public BufferedImage[] getFlashAnimationImages(VisualMember animatedMember, String flashName, String optionName);

}
