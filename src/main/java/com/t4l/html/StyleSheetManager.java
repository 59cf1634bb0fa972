package com.t4l.html;

/**
 * The style sheet of a web page being exported. Its parts receive it while they write
 * themselves (see HTMLExporter); the parts of this program write their styles inline, so it
 * carries no rules of its own.
 */
public class StyleSheetManager {
}
