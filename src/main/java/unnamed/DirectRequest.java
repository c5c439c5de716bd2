package unnamed;

import java.util.Hashtable;

public final class DirectRequest {
  public String requestUrl;
  public String requestMethod;
  public Hashtable headers;
  public Object payload;
  public Hashtable attachments;
  public PageView owner;
  public String requestKey;
  public WebPageCanvas page;

  /**
   * The argument order differs from the field order: owner, requestKey and page come first. A null
   * owner selects the BSU packet path in DirectMode.
   */
  public DirectRequest(PageView owner, String requestKey, WebPageCanvas page, String requestUrl, String requestMethod, Hashtable headers, Object payload, Hashtable attachments) {
    this.requestUrl = requestUrl;
    this.requestMethod = requestMethod;
    this.headers = headers;
    this.payload = payload;
    this.attachments = attachments;
    this.owner = owner;
    this.requestKey = requestKey;
    this.page = page;
  }

}
