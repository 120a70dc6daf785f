package unnamed;

public final class TaskSlot
{
  public int index;
  /**
   * Fixed capacity of 30 segments per slot.
   */
  public PageDocument[] segments = new PageDocument[30];
  public int errorCode = -1;
  public HttpTransaction task;
}
