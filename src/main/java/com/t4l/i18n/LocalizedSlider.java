/*
 * Slider that can hold its tooltip as a LocalizedString. updateLocale switches that string to the
 * new locale and pushes its text to the superclass, so the shown tip follows language changes.
 */
package com.t4l.i18n;

import com.t4l.swing.BetterSlider;

import java.util.Locale;

import javax.swing.BoundedRangeModel;

/**
 * Provides 'automatically' localized tooltips to JSliders
 */
public class LocalizedSlider extends BetterSlider implements Localizable
{
    public LocalizedSlider() {super();}
    public LocalizedSlider( BoundedRangeModel brm ) {super(brm);}
    public LocalizedSlider( int orientation ) {super(orientation);}
    public LocalizedSlider( int min, int max ) {super( min, max );}
    public LocalizedSlider( int min, int max, int value ) {super(min,max,value);}
    public LocalizedSlider( int orientation, int min, int max, int value ) {
        super(orientation,min,max,value);
    }
    
    public void setToolTipText(LocalizedString tooltip) {
        this.localizedTooltip = tooltip;
        if(tooltip != null) {
            super.setToolTipText(tooltip.getLocalizedText());
        }
    }
    public LocalizedString getToolTipLocalizedText() {
        return localizedTooltip;
    }
    LocalizedString localizedTooltip;
    /**
     * The argument is a key in Strings.DEFAULT; null throws, because Basic rejects a null key.
     */
    public void setToolTipText(String key) {
        this.setToolTipText(new LocalizedString.Basic(key));
    }
    public void updateLocale( Locale l ) {
        if(localizedTooltip != null) {
            localizedTooltip.updateLocale(l);
            super.setToolTipText(localizedTooltip.getLocalizedText());
        }        
    }
}
