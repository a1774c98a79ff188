package kd.fi.ai;

/**
 * An organisation (bos_org), as cached by the build context. No member of it is read yet.
 */
public class Org {
}
