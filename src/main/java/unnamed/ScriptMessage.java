package unnamed;

import java.util.Vector;

/**
 * One running message of a script file: the parsed lines (shared by every message of the file),
 * a position and a stack of arguments and results. Handlers pop the arguments last-first.
 */
public class ScriptMessage {
    private Object[][] lines;
    private int position;
    private Vector stack = new Vector();
    private boolean active = true;

    ScriptMessage(Object[][] lines) {
        this.lines = lines;
    }

    /**
     * One statement a line: its name, then integers, true/false (1/0) or "quoted text". Empty lines
     * and lines starting with # are skipped.
     */
    static Object[][] parse(String text) {
        String[] rows = TextPainter.splitText(text, '\n');
        Vector parsed = new Vector();
        for (int i = 0; i < rows.length; i++) {
            String row = rows[i].trim();
            if (row.length() == 0 || row.charAt(0) == '#') {
                continue;
            }
            Vector tokens = new Vector();
            int index = 0;
            while (index < row.length()) {
                if (row.charAt(index) == ' ') {
                    ++index;
                } else if (row.charAt(index) == '"') {
                    // An opening quote needs its closing one on the same line. The text between
                    // keeps its spaces and is never turned into a number.
                    int close = row.indexOf('"', index + 1);
                    tokens.addElement(row.substring(index + 1, close));
                    index = close + 1;
                } else {
                    int end = row.indexOf(' ', index);
                    if (end < 0) {
                        end = row.length();
                    }
                    // The first token is the statement's name and stays a string even when it
                    // looks like a number.
                    tokens.addElement(toValue(row.substring(index, end), tokens.isEmpty()));
                    index = end;
                }
            }
            Object[] line = new Object[tokens.size()];
            tokens.copyInto(line);
            parsed.addElement(line);
        }
        Object[][] result = new Object[parsed.size()][];
        parsed.copyInto(result);
        return result;
    }

    private static Object toValue(String word, boolean isName) {
        if (!isName) {
            if (word.equals("true")) {
                return new Integer(1);
            }
            if (word.equals("false")) {
                return new Integer(0);
            }
            try {
                return new Integer(Integer.parseInt(word));
            } catch (NumberFormatException e) {
            }
        }
        return word;
    }

    /**
     * Runs statements until the message ends, is suspended or is taken off the running list.
     */
    void execute() {
        // The running-list check stops a message that a handler took off the list during the
        // previous command.
        while (active && position < lines.length && Painter.running.contains(this)) {
            Object[] line = lines[position++];
            String name = (String) line[0];
            // Reaching the next entry label ends the message, so entries never run into one
            // another.
            if (name.charAt(0) == ':' || name.equals("end")) {
                position = lines.length;
            } else if (name.equals("goto")) {
                jump((String) line[1]);
            } else if (name.equals("if")) {
                // if pops the value the previous command left and jumps only when it equals the
                // given integer.
                if (readInt() == ((Integer) line[1]).intValue()) {
                    jump((String) line[2]);
                }
            } else {
                // Arguments are pushed in order, so handlers pop the last one first. Both handlers
                // see every command.
                for (int i = 1; i < line.length; i++) {
                    stack.addElement(line[i]);
                }
                GameCanvas.gameData.handleScriptMessage(this, name);
                GameCanvas.menu.handleMessage(this, name);
            }
        }
        // A suspended message stays on the running list, and only one that ran to the end is
        // removed.
        if (position >= lines.length) {
            Painter.removeScript(this);
        }
    }

    private void jump(String entry) {
        // An unknown entry leaves the position at the end, so the message finishes.
        position = lines.length;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i][0].equals(":" + entry)) {
                // Execution continues on the line after the label.
                position = i + 1;
                return;
            }
        }
        GameCanvas.log("no entry :" + entry);
    }

    private Object pop() {
        Object value = stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        return value;
    }

    public int readInt() {
        return ((Integer) pop()).intValue();
    }

    public String readString() {
        return pop().toString();
    }

    public boolean readBoolean() {
        return readInt() != 0;
    }

    public void returnInt(int value) {
        stack.addElement(new Integer(value));
    }

    public void returnBoolean(boolean value) {
        returnInt(value ? 1 : 0);
    }

    /**
     * false suspends the message after the current command; true resumes it and puts it back on
     * the running list if it was taken off.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            Painter.startScript(this);
        }
    }

    /** This message continues at the entry and is started. */
    public void run(String entry) {
        jump(entry);
        setActive(true);
    }

    /** A new message over the same file starts at the entry. */
    public void send(String entry) {
        new ScriptMessage(lines).run(entry);
    }
}
