package kd.fi.ai;

/**
 * An accounting book, as cached by the build context per org or business book. No member of it is read yet.
 */
public class AcctBook {
}
