package unnamed;

import java.util.Hashtable;

public final class MailEntry {
  public String subject;
  public String body;
  public Hashtable headers;
  public Object payload;
  public Hashtable attachments;
  public PageView owner;
  public String address;
  public WebPageCanvas page;

  public MailEntry(PageView owner, String address, WebPageCanvas page, String subject, String body, Hashtable headers, Object payload, Hashtable attachments) {
    this.subject = subject;
    this.body = body;
    this.headers = headers;
    this.payload = payload;
    this.attachments = attachments;
    this.owner = owner;
    this.address = address;
    this.page = page;
  }

}
