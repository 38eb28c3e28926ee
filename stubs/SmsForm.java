package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Stand-in for the form of the outside SMS billing service, which cannot be had here. It shows
 * the item and, on any command, answers unpaid and shows the game again. Only a test's own call
 * of GameScreen.setSmsResult(true) answers paid.
 */
public class SmsForm extends Form implements CommandListener {
    private Displayable previous;
    private GameScreen handler;

    public SmsForm(BeginMidlet midlet, String userId, String gameId, String channel, String version, String serviceId, int price,
            String title, String text, String phone) {
        super(title);
        previous = Display.getDisplay(midlet).getCurrent();
        append(text);
        addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        setCommandListener(this);
    }

    public void setHandler(GameScreen handler) {
        this.handler = handler;
    }

    public void commandAction(Command command, Displayable displayable) {
        handler.setSmsResult(false);
        Display.getDisplay(BeginMidlet.getInstance()).setCurrent(previous);
    }
}
