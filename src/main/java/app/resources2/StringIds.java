/*
 * Fixed integer constants named for dialog button labels, shared as static fields.
 */
package app.resources2;

public abstract class StringIds {
  public static final int labelOk =       2131886644;
  public static final int labelCancel =   2131886645;
  public static final int labelRetry =    2131886647;
  public static final int labelClose =    2131886646;
}
