/*
 * Checked exception that keeps only the given message text.
 */
package unnamed;

public final class ScriptException
  extends Exception
{
  public ScriptException(ScriptVm vm, String message)
  {
    super(message);
  }
  
  public final void printStackTrace()
  {
    super.printStackTrace();
  }
}
