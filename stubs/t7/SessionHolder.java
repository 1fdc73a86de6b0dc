package t7;

/**
 * Stand-in for the session holder, a class of an outside library that the application creates at
 * start and hands out; nothing here calls a member of it.
 */
public class SessionHolder {
}
