// Stand-in for the finance extension class: the answer of a check before an account table switch; the project only creates it.
package kd.bos.ext.fi.accountref;

public class CheckResult {
}
