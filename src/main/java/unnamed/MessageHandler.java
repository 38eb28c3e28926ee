package unnamed;

/**
 * Takes the commands of the menu and shop scripts.
 */
public interface MessageHandler {
    /**
     * The ScriptMessage comes with each command.
     */
    void handleMessage(ScriptMessage msg, String command);
}
