package com.t4l.awt;

/**
 * Marks a node whose children carry strokes of their own, so no single
 * stroke describes it. Stroke changes on it are undone by restoring a clone of
 * the whole node.
 */
public interface HasMultipleStrokes {
}
