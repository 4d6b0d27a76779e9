/*
 * Embeds a Presentation as a child, loaded from the src path resolved against the enclosing
 * presentation. setValue(String) records src and loads it, and setValue(Presentation) swaps the
 * child. start loads only while nothing is loaded, and init calls it only when preload is set.
 */
package marimba.gui;

import marimba.persist.PropertyList;

/**
 * A widget that embeds the presentation loaded from its src.
 */
public class PresentationWidget extends ResourceWidget {
    protected Presentation presentation;

    public void getChildProperties(PropertyList p) {
	
    }
    
    public Object getValue() {
	return src;
    }

    public void setValue(Object src) {
	if(src instanceof String) {
	    setValue((String)src);
	}
	else if(src instanceof Presentation) {
	    setValue((Presentation)src);
	}
	else if(src==null) {
	    setValue((Presentation)null);
	}
    }
    
    public
    void setValue(String src) {
	this.src = src;
	Presentation parent = this.getPresentation();
	if (parent != null && src != null) {
	    // A failed load returns null and removes the current child.
	    setValue(Presentation.getPresentation(parent.getURL(src)));
	}
    }

    public
    void setValue(Presentation presentation) {
	// Passing the same instance does nothing.
	if (presentation != this.presentation) {
	    if (this.presentation != null) {
		this.presentation.hide();
		remove(this.presentation);
	    }
	    this.presentation = presentation;
	    if (presentation != null) {
		add(presentation);
		presentation.show();
		layout();
	    }
	}
    }
    
    public String getStringValue() {
	return src;
    }
    
    public Presentation getPresentationValue() {
	return presentation;
    }

    public
    PresentationWidget() {
        src = "embed.gui";
    }

    public
    void start() {
	if (src != null && presentation == null) {
	    setValue(src);
	}
    }
    
    public
    void setProperties(PropertyList p) {
	super.setProperties(p);
	// Drops the loaded presentation so a later start reloads from the new src.
	setValue((Presentation)null);
    }
    
    public
    void init() {
	if (preload) {
	    start();
	}
    }
}
