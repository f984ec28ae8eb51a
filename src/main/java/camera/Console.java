/*
 * Gathers printed text into lines and shows each finished line as a list entry, keeping text after
 * the last newline for the next print. Any command clears the entries and returns to the main
 * screen.
 */
package camera;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class Console extends List implements CommandListener {

	String line = "";

	public Console() {
		super("Debug console", List.IMPLICIT);
		setCommandListener(this);
		addCommand(new Command("Exit", Command.EXIT, 1));
	}

	public void commandAction(Command c, Displayable d) {
		while (size() > 0) {
			delete(0);
		}
		Camera.setDisplay(Camera.screen);
	}

	public void print(String str) {
		line += str;
		int idx;
		while ((idx = line.indexOf("\n")) != -1) {
			append(line.substring(0, idx), null);
			line = new String(line.substring(idx + 1));
		}
	}

	public void println(String str) {
		print(str + '\n');
	}
	
	public void println() {
		print("\n");
	}
}
