package marimba.gui;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextComponent;
import java.util.StringTokenizer;

import marimba.persist.PropertyList;

public class ComponentWidget extends AWTWidget {

    public static final Font msgFont =
        new Font("Dialog", Font.PLAIN, 10);        // Message font

    public String           label = "AWT";     // Label text handed to the AWT component

    public String component = "java.awt.Canvas"; // Class name to delay instantiate into the AWT component


    public Component newComponent() {
        try {
            // Creates the component from the class name given in component; any failure gives
            // null.
            return ((Component)getPresentation().newInstance(component));
        } catch (ClassNotFoundException e) {
            return (null);
        } catch (Exception e) {
        }
        return (null);

    }

    public void paint(Graphics g) {
        // The outline and class name are drawn only while editing; at run time the AWT component
        // is what shows.
        if (getPlayerPanel().editing()) {
            FontMetrics fm = getFontMetrics(msgFont);

            g.drawRect(0, 0, width - 1, height - 1);

            String msg;
            if (comp == null) {
               // comp is null when the class could not be created.
               msg = "Instantiation Error";
            } else {
               msg = comp.getClass().getName();
            }

            g.setFont(msgFont);
            g.drawString(msg, 5, 5 + fm.getAscent());
        }
    }

    /**
     * Gets the name of the ComponentWidget java AWT component. The initial default
     * is <code>"java.awt.Canvas"</code>.
     * @return name of the ComponentWidget java AWT component.
     */
    public String getComponentSource() {
        return (component);
    }
    /**
     * Sets the name of the ComponentWidget java AWT component.
     * @param classname name of the ComponentWidget java AWT component.
     */
    public void setComponentSource(String classname) {
        // Rebuilds the component only when the class name actually changes; null is ignored.
        if ((classname != null) && !classname.equals(component)) {
            component = classname;
            stop();
            destroy();
            init();
            start();
            repaint();
        }
    }

    /**
     * Stores the properties of this component into the given list.
     * The names, type and default values of the properties of this widget are listed below.
     * <table width="100%" border="2">
     * <th colspan="3"> Properties </th>
     * <tr><th align="left" width="35%"> Name </th><th align="center"> Type </th><th align="center" width="35%"> Default </th></tr>
     * <tr><td> component </td><td> String </td><td> "java.awt.Canvas" </td></tr>
     * <tr><td> label </td><td> String </td><td> "AWT" </td></tr>
     * </table>
     * <br>
     * In addition to the <a href=AWTWidget.html#start>Common properties</a>
     * @see AWTWidget
     **/
    public void getProperties(PropertyList p) {
        super.getProperties(p);
        p.setString("component", component, "java.awt.Canvas");
        p.setString("label", label, "AWT");
    }

    /**
     * Sets the properties of this component from the given list.
     *
     * @param p PropertyList that has the properties of this component.
     */
    public void setProperties(PropertyList p) {
        super.setProperties(p);
        component = p.getString("component", "java.awt.Canvas");
        label = p.getString("label", "AWT");
    }

    public void init() {
        super.init();
        if (comp instanceof Button) {
            ((Button)comp).setLabel(label);
        } else if (comp instanceof Checkbox) {
            ((Checkbox)comp).setLabel(label);
        } else if (comp instanceof Label) {
            ((Label)comp).setText(label);
        } else if (comp instanceof Choice) {
            // For a Choice the label is a comma separated list of items, "a,b,c" giving three
            // items.
            StringTokenizer st = new StringTokenizer(label, ",");

            while (st.hasMoreTokens()) {
                ((Choice)comp).addItem(st.nextToken());
            }
        } else if (comp instanceof TextComponent) {
            ((TextComponent)comp).setText(label);
        }
    }

    /**
     * Returns the label given to the ComponentWidget java AWT component.
     * @return label given to the ComponentWidget java AWT component.
     */
    public String getLabel() {
        return (label);
    }
    /**
     * Assigns a label to the ComponentWidget java AWT component. The label is visible
     * in the ComponentWidget java AWT component.
     * @param label label to be given to the ComponentWidget java AWT component.
     */
    public void setLabel(String label) {
        // Changing the label runs init again so the new text reaches the component; null or
        // unchanged labels are ignored.
        if (label != null && !label.equals(this.label)) {
            this.label = label;
            stop();
            init();
            start();
        }
    }
}
