package unnamed;

public interface MessageHandler extends BaseHost {
  public void onStart();
  public boolean isHandled(String handlerChannel);
  public void onMessage(String sessionId, String channelId, String messageId, String body, String payload, boolean isFinal);
  public boolean onEvent(SettingsStore event);
  public void upload(ByteArrayListener result, boolean ok);
  public void attach(ContactListener error);
}
