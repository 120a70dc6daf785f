/*
 * Callbacks that receive a transaction's status codes and data chunks, plus a finished query.
 */
package unnamed;

public abstract interface DownloadListener
{
  public abstract void handleStatus(HttpTransaction transaction, int status);
  
  public abstract void handleData(HttpTransaction transaction, byte[] bytes);
  
  public abstract boolean isFinished();
}
