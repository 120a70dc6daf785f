package unnamed;

public final class TaskSlot
{
  public int index;
  /**
   * Fixed capacity of 30 pages per slot.
   */
  public PageDocument[] pages = new PageDocument[30];
  public int errorCode = -1;
  public HttpTransaction task;
}
