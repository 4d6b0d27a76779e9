/*
 * Shows a license text in a centred window with Yes and No buttons and reports the answer as the
 * exit status: 1 for Yes, 0 for No or closing. main reads the file named by its first argument
 * into memory, the constructor builds and shows the frame, and handleEvent ends the process.
 */
package marimba.desktop;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;

import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

public class LicenseDialog extends Frame {

	LicenseDialog(String license) {
		super();
		this.setTitle("License Agreement");

		TextComponent ta = new TextArea(30, 60);
		ta.setText(license);
		// An input method listens to the window, which would keep WINDOW_DESTROY from handleEvent
		ta.enableInputMethods(false);
		this.add("Center", ta);

		Container bottom = new Panel();
		bottom.setLayout(new BorderLayout());
		bottom.add("Center", new Label("Do you agree with the terms of this license agreement?", Label.CENTER));

		Container south = new Panel();
		FlowLayout fl = new FlowLayout();
		south.setLayout(fl);
		south.add(new Button("Yes"));
		south.add(new Label("     ") );
		south.add(new Button("No"));

		bottom.add("South", south);

		this.add("South", bottom);
		this.pack();

		Dimension d = this.getSize();
		Dimension screen = this.getToolkit().getScreenSize();

        	// Centres the packed frame: on a 1024-pixel-wide screen a 424-pixel frame gets x =
        	// 300.
        	this.setLocation((screen.width - d.width)/2,
                         	(screen.height - d.height)/2);
		this.show();
	}

	public static void main(String args[]) {

        	try {
			FastInputStream licFile = new FastInputStream(args[0]);
			FastOutputStream licContent = new FastOutputStream();
			byte buf[] = new byte[4096];

                	int offset = 0;

			// offset stays 0, so each read refills buf from the start and count bytes are
			// appended.
			for (int count = licFile.read(buf, offset, buf.length); count > 0; count = licFile.read(buf, offset, buf.length)) {
				licContent.write(buf, offset, count);
			}
			licFile.close();

			// main returns once the frame is shown; the process lives on until handleEvent calls
			// System.exit.
			new LicenseDialog(licContent.toString());
		} catch(Throwable ie) {
			// No licence was shown, so answer No: status 1 would read as Yes.
			ie.printStackTrace();
			System.exit(0);
		}
	}

	public boolean handleEvent(Event event) {
		switch(event.id) {
			case Event.ACTION_EVENT:
				// A Button's action event carries its label in arg, which tells the two buttons
				// apart.
				if("Yes".equals(event.arg)) {
					System.exit(1);
				}

				if("No".equals(event.arg)) {
					System.exit(0);
				}
				break;

			case Event.WINDOW_DESTROY:
				System.exit(0);
				break;

			default:
				break;
		}
	   return super.handleEvent(event);
	}
}
