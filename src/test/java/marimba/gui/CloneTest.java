/*
 * Checks that cloning a command button added to a presentation with a base URL gives a distinct
 * object that keeps its label.
 */
package marimba.gui;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class CloneTest {
    @Test
    public void clonedButtonIsANewInstanceWithItsLabel() throws Exception {
        Presentation p = new Presentation();
        p.setBase(new File(".").toURI().toURL());
        CommandButtonWidget b = new CommandButtonWidget();
        b.setLabel("OK");
        p.add(b);
        CommandButtonWidget c = (CommandButtonWidget)b.clone();
        assertNotSame(b, c);
        assertEquals("OK", c.getLabel());
    }
}
