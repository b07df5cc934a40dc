// Stand-in for the host platform's logger: writes errors to stderr, info only when the system
// property stub.log is set.
package kd.bos.logging;

public class Log {

    private static final boolean VERBOSE = System.getProperty("stub.log") != null;
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public boolean isInfoEnabled() {
        return VERBOSE;
    }

    public void info(String message, Object... args) {
        if (VERBOSE) {
            write("INFO", message, args);
        }
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    private void write(String level, String message, Object... args) {
        StringBuilder text = new StringBuilder(level + " " + name + ": ");
        Throwable thrown = null;
        int from = 0;
        // Unlike a logger that prints stack traces, this stub drops any argument left over after
        // the {} slots are filled unless it is a Throwable; the last such Throwable is appended as
        // its toString only.
        for (Object arg : args) {
            int at = message == null ? -1 : message.indexOf("{}", from);
            if (at < 0) {
                if (arg instanceof Throwable) {
                    thrown = (Throwable) arg;
                }
                continue;
            }
            text.append(message, from, at).append(arg);
            from = at + 2;
        }
        text.append(message == null ? "" : message.substring(from));
        if (thrown != null) {
            text.append(" - ").append(thrown);
        }
        System.err.println(text);
    }
}
