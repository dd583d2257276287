/*
 * Constant names for console action-selection and variable-set notifications, plus the keys for
 * their payload entries.
 */
package velroro.com.lunarconsole.console;

/**
 * Console notification names
 */
public class ConsoleNotifications
{
    public static final String ACTION_SELECT = "ACTION_SELECT";
    public static final String VARIABLE_SET = "VARIABLE_SET";

    public static final String VARIABLE_SET_KEY_VARIABLE = "variable";
    public static final String ACTION_SELECT_KEY_ACTION = "action";
}
