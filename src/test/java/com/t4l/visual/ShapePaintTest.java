package com.t4l.visual;

import static org.junit.Assert.assertFalse;

import com.t4l.awt.ArrowStroke;
import com.t4l.awt.BrushStroke;
import com.t4l.awt.action.SetFillAction;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.awt.paintedstroke.PaintedStroke;
import com.t4l.io.FileManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A shape painted with each outline type (E18, the arrow lines of the shapes, the brush,
 * the border) and each fill type (E17) paints other pixels than the plain one.
 */
public class ShapePaintTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An open path (so an arrow has ends) whose fill closes it: 80 by 40. */
	static VisualShape shape() {
		GeneralPath p = new GeneralPath();
		p.moveTo(10, 10);
		p.lineTo(10, 50);
		p.lineTo(90, 50);
		p.lineTo(90, 10);
		VisualShape s = new VisualShape();
		s.setShape(p, false);
		s.setFill(new Color(200, 40, 40));
		s.setStroke(new BasicStroke(6));
		return s;
	}

	static int[] pixels(VisualShape s) {
		BufferedImage bi = new BufferedImage(100, 60, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		s.paint(0f, g, false);
		g.dispose();
		return bi.getRGB(0, 0, 100, 60, null, 0, 100);
	}

	/** Every picture differs from the first (the plain one) and from each other. */
	static void assertAllDiffer(List<int[]> p) {
		for (int a = 0; a < p.size(); a++)
			for (int b = a + 1; b < p.size(); b++)
				assertFalse("pictures " + a + " and " + b + " are the same", Arrays.equals(p.get(a), p.get(b)));
	}

	@Test
	public void eachStrokeTypePaintsOtherPixels() throws Exception {
		List<int[]> p = new ArrayList<int[]>();
		p.add(pixels(shape()));
		int[] types = { SetStrokeAction.STROKE_TYPE_DASHED, SetStrokeAction.STROKE_TYPE_CALLIGRAPHY,
			SetStrokeAction.STROKE_TYPE_WAVE };
		for (int a = 0; a < types.length; a++) {
			VisualShape s = shape();
			SetStrokeAction.setStrokeType(types[a], s);
			p.add(pixels(s));
		}
		Stroke[] others = { new ArrowStroke(new BasicStroke(6), ArrowStroke.ARROW_BOTH), new BrushStroke(6, 1, BasicStroke.CAP_ROUND) };
		for (int a = 0; a < others.length; a++) {
			VisualShape s = shape();
			s.setStroke(others[a]);
			p.add(pixels(s));
		}
		VisualShape s = shape();
		s.setBorder(new PaintedStroke(5, Color.blue, Color.black, 0));
		s.setBorderActive(true);
		p.add(pixels(s));
		assertAllDiffer(p);
	}

	@Test
	public void eachFillTypePaintsOtherPixels() throws Exception {
		List<int[]> p = new ArrayList<int[]>();
		p.add(pixels(shape()));
		// the gradients span the left half, so a repeating one repeats over the right half
		Rectangle2D half = new Rectangle2D.Double(10, 10, 40, 40);
		int[] types = { SetFillAction.TYPE_LINEAR, SetFillAction.TYPE_CIRCULAR, SetFillAction.TYPE_RADIAL,
			SetFillAction.TYPE_ANGULAR };
		for (int a = 0; a < types.length; a++) {
			VisualShape s = shape();
			s.setFill(SetFillAction.setPaintType(s.getFill(), types[a], s, half));
			p.add(pixels(s));
		}
		VisualShape s = shape();
		s.setFill(SetFillAction.setCyclic(true, SetFillAction.setPaintToLinearGradient(s.getFill(), s, half)));
		p.add(pixels(s));
		File f = tmp.newFile("texture.png");
		BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0, 0, 0xffff00);
		ImageIO.write(bi, "png", f);
		FileManager.initialize("ShapePaintTest"); // as the program does at its start: textures are cached
		s = shape();
		s.setFill(SetFillAction.getTexturePaint(f, s.getFill(), half, null, true, -1, -1));
		p.add(pixels(s));
		assertAllDiffer(p);
	}
}
