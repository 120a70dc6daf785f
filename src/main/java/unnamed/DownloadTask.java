/*
 * Downloads one URL into a local file in ranged blocks, resuming from the file's current length.
 * startDownload reads how much is already on disk, then queues a tracker ping and a Range request
 * for the next block. The transaction answers through handleStatus and handleData. These open the
 * output stream, append bytes and track speed. When a block ends they either request the next one
 * or close the file and report completion. The state field drives this: -1 new, 1 running, 0 or 3
 * ready to resume, 2 done, 4 aborted, 5 failed.
 */
package unnamed;

import downloader.DownloadMgr;

import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DownloadTask
  implements DownloadListener
{
  public String url;
  public String filePath;
  /**
   * -1 means unknown; the constructor keeps -1 for any non-positive size. It is later set from
   * Content-Range or Content-Length.
   */
  public int totalSize = -1;
  /**
   * Bytes in the local file; startDownload resets it to the file's size.
   */
  public int downloaded = 0;
  private int lastRepaintBytes = 0;
  /**
   * Only startDownload queues requests, and only from -1, 0 or 3.
   */
  public int state = -1;
  /**
   * 0 on success, 1 on file errors, 4 on abort, 5 on an unreadable Content-Range.
   */
  public int result = 0;
  /**
   * Per-task values, not HTTP headers: the open file stream under "local.os" and a failure text
   * under "error.msg".
   */
  public Hashtable headers = new Hashtable();
  private final DownloadMgr manager;
  private boolean recordDropped = false;
  /**
   * Counts failed blocks against DownloadMgr.retryCount; this class only ever increments it.
   */
  private int retries = 0;
  public long startTime = 0L;
  public long endTime = 0L;
  public int runningTenths = 0;
  /**
   * File length at the first start, -1 until then.
   */
  public int initialSize = -1;
  private int sampleTotal = -1;
  private int sampledBytes = -1;
  /**
   * Sampling time in whole seconds.
   */
  private int sampleTime = 0;
  /**
   * Bytes per second over the last sampling window.
   */
  public int speed = 0;
  /** The block request in flight; replies to older requests are ignored. */
  private HttpTransaction current;
  
  public final void setRecordDropped(boolean value)
  {
    this.recordDropped = value;
  }
  
  public final boolean isRecordDropped()
  {
    return this.recordDropped;
  }
  
  public DownloadTask(DownloadMgr manager, String url, String filePath, int totalSize)
  {
    this.manager = manager;
    this.url = url;
    this.filePath = filePath;
    if (totalSize > 0) {
      this.totalSize = totalSize;
    }
  }
  
  public final synchronized void startDownload()
  {
    // Set once, so a resumed download keeps its first start time.
    if (this.startTime == 0L) {
      this.startTime = System.currentTimeMillis();
    }
    FileConnection connection = null;
    try
    {
      // Mode 1 is Connector.READ. If opening throws, the catch leaves downloaded unchanged.
      if ((connection = (FileConnection)Connector.open(this.filePath, 1)).exists()) {
        this.downloaded = ((int)connection.fileSize());
      }
      // Only on the first call: seeds the speed sample with bytes already on disk, so they never
      // count toward speed.
      if (this.initialSize == -1)
      {
        this.initialSize = this.downloaded;
        this.sampledBytes = (this.sampleTotal = this.downloaded);
        this.sampleTime = ((int)(System.currentTimeMillis() / 1000L));
      }
      // The file is already complete, so no request is sent; the finally block still closes the
      // connection.
      if ((this.downloaded == this.totalSize) && (this.totalSize > 0))
      {
        this.state = 2;
        this.result = 0;
        return;
      }
    }
    catch (Exception e) {}finally
    {
      try
      {
        // If Connector.open threw, connection is null; the resulting exception is swallowed.
        connection.close();
      }
      catch (Exception e) {}
    }
    switch (this.state)
    {
    // No break here: a new task falls through into the request code. States 1, 2, 4 and 5 queue
    // nothing.
    case -1: 
      this.state = 1;
    case 0: 
    case 3: 
      HttpTransaction ping;
      (ping = new HttpTransaction(this)).url = midlet.Main.trackerUrl;
      ping.queueOrder = -2;
      this.manager.scheduler.enqueue(ping);
      HttpTransaction request;
      (request = new HttpTransaction(this)).url = this.url;
      this.current = request;
      request.attributes.put("downloader.task", request);
      // Names and values are parallel arrays; the value " " pairs with Accept-Encoding.
      request.attributes.put("http.header.names", new String[] { "Range", "Accept-Encoding" });
      // Request the next block, starting after the bytes already on disk
      int from;
      if ((from = this.downloaded) < 0) {
        from = 0;
      }
      int to;
      // The Range end is inclusive. With blockSize 100, from 0 asks for bytes=0-99999; if
      // totalSize is 60000, to clamps to 59999. An unknown size never clamps.
      if (((to = from + (DownloadMgr.blockSize * 1000 - 1)) > this.totalSize - 1) && (this.totalSize > 0)) {
        to = this.totalSize - 1;
      }
      request.attributes.put("http.header.values", new String[] { new StringBuffer(20).append("bytes=").append(from).append('-').append(to).toString(), " " });
      this.manager.scheduler.enqueue(request);
      this.state = 1;
      break;
    default: 
      break;
    }
  }
  
  public final synchronized void abort()
  {
    this.state = 4;
    this.result = 4;
    // With no stream open, close throws and is caught, so abort still sets its state. The key is
    // removed only when close succeeds.
    OutputStream output = (OutputStream)this.headers.get("local.os");
    try
    {
      output.close();
      this.headers.remove("local.os");
    }
    catch (Throwable e) {}
  }
  
  public final synchronized void pause()
  {
    // State 3 lets startDownload resume later; result is left as is.
    this.state = 3;
    OutputStream output = (OutputStream)this.headers.get("local.os");
    try
    {
      output.close();
      this.headers.remove("local.os");
    }
    catch (Throwable e) {}
  }
  
  public final boolean isFinished()
  {
    if ((this.state == 4) || (this.state == 5) || (this.state == 3)) {
      return true;
    }
    return false;
  }
  
  public final synchronized void handleData(HttpTransaction transaction, byte[] bytes)
  {
    // A null transaction skips this filter.
    if ((transaction != null) && (transaction != this.current)) {
      return;
    }
    int now;
    // Recompute the speed at most every five seconds
    if ((now = (int)(System.currentTimeMillis() / 1000L)) - this.sampleTime >= 5)
    {
      this.sampledBytes = (this.downloaded + bytes.length);
      // Without new bytes the window is not reset and keeps growing.
      if (this.sampleTotal < this.sampledBytes)
      {
        this.speed = ((this.sampledBytes - this.sampleTotal) / (now - this.sampleTime));
        this.sampleTime = now;
        this.sampleTotal = this.sampledBytes;
      }
    }
    OutputStream output;
    // Chunks that arrive before status 16 opens the stream are dropped and not counted.
    if ((output = (OutputStream)this.headers.get("local.os")) != null) {
      try
      {
        output.write(bytes, 0, bytes.length);
        output.flush();
        // Counted only after both write and flush succeed.
        this.downloaded += bytes.length;
      }
      catch (Throwable e)
      {
        try
        {
          output.close();
        }
        catch (Exception e1) {}
        this.headers.put("error.msg", "Не уд. запис. в файл");
        // The failed stream is closed but stays stored under "local.os".
        this.state = 5;
        this.result = 1;
        return;
      }
    }
  }
  
  public final void handleStatus(HttpTransaction transaction, int status)
  {
    if ((transaction != null) && (transaction != this.current)) {
      return;
    }
    OutputStream output = null;
    Integer contentLength;
    switch (status)
    {
    // A relative location is resolved against the current url; later block requests use the new
    // url.
    case 12: 
      String location;
      if ((location = (String)transaction.responseData.get("http.location")) != null) {
        this.url = UrlUtils.resolveUrl(location, this.url);
      }
      break;
    case 16: 
      String range;
      // The size is the text after the last '/': "bytes 0-99/5000" gives 5000.
      if ((range = (String)transaction.responseData.get("http.content.range")) != null)
      {
        int slash;
        if ((slash = range.lastIndexOf('/')) < 0)
        {
          this.headers.put("error.msg", "HTTPat1－Range无效");
          this.state = 5;
          this.result = 5;
          // Break skips opening the file, so a failed task never gets a stream.
          break;
        }
        try
        {
          this.totalSize = Integer.parseInt(range.substring(slash + 1));
          this.manager.updateTaskSize(this.url, this.totalSize);
        }
        catch (Throwable e)
        {
          this.headers.put("error.msg", "HTTPat1－Range无效");
          this.state = 5;
          this.result = 5;
          break;
        }
      }
      else if ((contentLength = (Integer)transaction.responseData.get("http.content.length")) != null)
      {
        this.totalSize = contentLength.intValue();
      }
      // The file is opened once; later blocks reuse the stored stream.
      if ((output = (OutputStream)this.headers.get("local.os")) == null)
      {
        OutputStream fileOutput;
        if ((fileOutput = UrlStreams.openOutput(this.filePath)) == null)
        {
          this.headers.put("error.msg", "Не уд. откр. файл");
          this.state = 5;
          this.result = 1;
          break;
        }
        this.headers.put("local.os", fileOutput);
      }
      break;
    case 17: 
      int step;
      // Repaints are throttled to every 1/50 of the total. A 5000-byte file repaints every 100
      // bytes; an unknown or under-50-byte size uses 5.
      if ((step = this.totalSize / 50) <= 0) {
        step = 5;
      }
      if (this.downloaded - this.lastRepaintBytes >= step)
      {
        this.manager.repaint();
        this.lastRepaintBytes = this.downloaded;
      }
      // Return skips the repaint at the end of the method.
      return;
    default: 
      break;
    // The transaction has ended; its resultCode picks success, retry or failure.
    case 19: 
      OutputStream stream;
      switch (transaction.resultCode)
      {
      case 0: 
        switch (this.state)
        {
        // Only a running task acts on success; paused or aborted tasks ignore it.
        case 1: 
          // With an unknown size, the first successful request completes the download.
          if (this.totalSize == -1)
          {
            this.state = 2;
            this.endTime = System.currentTimeMillis();
            stream = (OutputStream)this.headers.get("local.os");
            try
            {
              stream.close();
              this.headers.remove("local.os");
            }
            catch (Throwable e) {}
            this.result = 0;
            this.manager.dropCompletedRecords();
            notifyComplete();
          }
          else
          {
            boolean more = false;
            // Example: total 5000 with 3000 downloaded sets more, so the next block is requested.
            // A total of 0, or downloaded reaching the total, completes the download.
            if (((this.totalSize <= 0) || (this.downloaded >= this.totalSize)) && (this.totalSize >= 0))
            {
              this.state = 2;
              this.endTime = System.currentTimeMillis();
            }
            else
            {
              more = true;
            }
            if (more)
            {
              // State 0 is needed because startDownload queues nothing while state is 1.
              this.state = 0;
              startDownload();
            }
            else
            {
              stream = (OutputStream)this.headers.get("local.os");
              try
              {
                stream.close();
                this.headers.remove("local.os");
              }
              catch (Throwable e) {}
              this.result = 0;
              this.manager.dropCompletedRecords();
              notifyComplete();
            }
          }
          break;
        }
        break;
      case -3: 
        // Post-increment: with retryCount 3, the first three failures restart and the fourth
        // fails. A known size that is already reached does nothing here.
        if (this.retries++ < DownloadMgr.retryCount)
        {
          if (((this.totalSize > 0) && (this.downloaded < this.totalSize)) || (this.totalSize < 0))
          {
            this.state = 0;
            startDownload();
          }
        }
        else
        {
          // result is not changed on this path.
          this.state = 5;
          this.headers.put("error.msg", "Ошибка считыв.");
          output = (OutputStream)this.headers.get("local.os");
          try
          {
            output.close();
            this.headers.remove("local.os");
          }
          catch (Throwable e) {}
        }
        break;
      case -1: 
        this.state = 5;
        this.headers.put("error.msg", "Сист. память");
        output = (OutputStream)this.headers.get("local.os");
        try
        {
          output.close();
          this.headers.remove("local.os");
        }
        catch (Throwable e) {}
        break;
      // Any other result only closes the file; state stays as it was.
      default: 
        output = (OutputStream)this.headers.get("local.os");
        try
        {
          output.close();
          this.headers.remove("local.os");
        }
        catch (Throwable e) {}
      }
      break;
    }
    // Every status except 17 ends with a repaint.
    this.manager.repaint();
  }
  
  public final String getFileName()
  {
    // The text after the last '/'; with no slash, lastIndexOf gives -1 and the whole path is
    // returned.
    return this.filePath.substring(this.filePath.lastIndexOf('/') + 1);
  }
  
  public final void notifyStart()
  {
    String encoded = UrlUtils.urlEncode(getFileName(), true);
    // The tokens between double underscores are appended as literal text. The request goes through
    // manager.document.beginLoad, not the scheduler.
    String url = midlet.Main.trackerReportUrl + "?&actin=add&fn=";
    url = new StringBuffer().append(url).append(encoded).toString();
    url = new StringBuffer().append(url).append("&v=__VER__&t=__UPTIME__&i=__VID__&p=__PL__").toString();
    HttpTransaction request;
    (request = new HttpTransaction(this)).url = url;
    request.queueOrder = -2;
    this.manager.document.beginLoad(request, null);
  }
  
  private void notifyComplete()
  {
    String encoded = UrlUtils.urlEncode(getFileName(), true);
    String url = midlet.Main.trackerReportUrl + "?&actin=complete&fn=";
    url = new StringBuffer().append(url).append(encoded).toString();
    url = new StringBuffer().append(url).append("&fs=").toString();
    // totalSize can still be -1 here, when the size was never learned.
    url = new StringBuffer().append(url).append(this.totalSize).toString();
    url = new StringBuffer().append(url).append("&v=__VER__").toString();
    url = new StringBuffer().append(url).append("&t=__UPTIME__").toString();
    url = new StringBuffer().append(url).append("&i=__VID__").toString();
    url = new StringBuffer().append(url).append("&p=__PL__").toString();
    HttpTransaction request;
    (request = new HttpTransaction(this)).url = url;
    request.queueOrder = -2;
    this.manager.document.beginLoad(request, null);
  }
}
