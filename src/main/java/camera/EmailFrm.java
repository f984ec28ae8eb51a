/*
 * Edits one SMTP host, sender and recipient entry from Camera's shared arrays, chosen by index,
 * plus a subject and text. On OK the edited entry is written back to those arrays. A new
 * SmtpClient thread is then started with the form's values and the send-all flag.
 */
package camera;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class EmailFrm extends Form implements CommandListener {

	TextField tfSubject;
	TextField tfText;
	TextField tfFrom;
	TextField tfTo;
	TextField tfSmtpServer;

	/**
	 * Lies between 0 and Camera.emailTo.length; the length itself means a new entry.
	 */
	int emailIndex;
	private boolean sendAll;

	public EmailFrm(int i, boolean sendAll) {
		super("Email picture");
		if (sendAll)
			setTitle("Email all pictures");
		emailIndex = i;
		this.sendAll = sendAll;

		// The arrays grow by one and the new slot holds empty strings, so its fields start empty.
		if (i == Camera.emailTo.length) {
			String[] h = new String[i + 1];
			String[] to = new String[i + 1];
			String[] from = new String[i + 1];
			for (int j = 0; j < i; j++) {
				h[j] = Camera.smtpHosts[j];
				to[j] = Camera.emailTo[j];
				from[j] = Camera.emailFrom[j];
			}
			h[i] = to[i] = from[i] = "";
			Camera.smtpHosts = h;
			Camera.emailTo = to;
			Camera.emailFrom = from;
		}

		tfSubject = new TextField("Subject", "pictures",
				64, TextField.ANY);
		tfText = new TextField("Text", "",
				256, TextField.ANY);
		tfFrom = new TextField("From", Camera.emailFrom[i], 32,
				TextField.EMAILADDR);
		tfTo = new TextField("To", Camera.emailTo[i], 32,
				TextField.EMAILADDR);
		tfSmtpServer = new TextField("SMTP server ip", Camera.smtpHosts[i], 32,
				TextField.ANY);

		setCommandListener(this);
		addCommand(new Command("Exit", Command.EXIT, 1));
		addCommand(new Command("OK", Command.OK, 1));
		append(tfSubject);
		append(tfText);
		append(tfFrom);
		append(tfTo);
		append(tfSmtpServer);
	}

	public void commandAction(Command c, Displayable d) {
		// The screen is shown before the command type is checked, so both Exit and OK leave the
		// form; Exit leaves the arrays unchanged.
		Camera.setDisplay(Camera.screen);
		if (c.getCommandType() == Command.EXIT)
			return;
		// Storing into the shared arrays lets saveSettings persist the entry.
		Camera.smtpHosts[emailIndex] = tfSmtpServer.getString();
		Camera.emailFrom[emailIndex] = tfFrom.getString();
		Camera.emailTo[emailIndex] = tfTo.getString();

		// spawn sender thread
		SmtpClient sender = new SmtpClient();
		sender.smtpHost = tfSmtpServer.getString();
		sender.subject = tfSubject.getString();
		sender.text = tfText.getString();
		sender.from = tfFrom.getString();
		sender.to = tfTo.getString();
		sender.sendAll = sendAll;
		sender.start();
	}
}
