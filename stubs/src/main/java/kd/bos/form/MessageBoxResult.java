// Stand-in for the host platform's message box values.
package kd.bos.form;

public enum MessageBoxResult {
    // the host's values of the answers (Yes is 6, as ActiveCodeImportPlugin reads it)
    Yes(6), No(7), Cancel(2), OK(1), None(0);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
