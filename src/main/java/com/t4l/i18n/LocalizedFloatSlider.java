/*
 * Provides a float slider whose tooltip text is looked up by key in the default Strings table.
 * Each constructor stores the key and then refreshes the tooltip.
 */
package com.t4l.i18n;

import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.util.Locale;

public class LocalizedFloatSlider extends FloatSlider implements Localizable
{
    String tooltipKey;
    public LocalizedFloatSlider(String tooltipKey)
    {
        this.tooltipKey = tooltipKey;
        updateLocale(Strings.GetLocale());
    }
    public LocalizedFloatSlider(float min, float max, String tooltipKey)
    {
        super(min, max);
        this.tooltipKey = tooltipKey;
        updateLocale(Strings.GetLocale());
    }
    public LocalizedFloatSlider(int orientation, float min, float max, float value, int range, String tooltipKey)
    {
        super(orientation, min, max, value, range);
        this.tooltipKey = tooltipKey;
        updateLocale(Strings.GetLocale());
    }

    public LocalizedFloatSlider(int orientation, float min, float max, float value, String tooltipKey)
    {
        super(orientation, min, max, value);
        this.tooltipKey = tooltipKey;
        updateLocale(Strings.GetLocale());
    }
    
 
    public void updateLocale(Locale l)
    {
        // The locale argument is not consulted; the text comes from whatever locale the default
        // Strings currently holds.
        setToolTipText(Strings.Get(tooltipKey));
    }
}
