/*
 * Reads packets from a Communicator on its own thread and routes them. run loops while running is
 * true: it sends keep-alives every keepAliveInterval, reads and dispatches one packet, then sleeps
 * 400 ms; an IOException pauses the connection and ends the thread. dispatch sends packets flagged
 * by isNull to handleSpecialPacket (kick and server settings) and all others to dispatchPacket.
 * dispatchPacket routes type 18 to system-info handlers and every other type to the
 * PacketProcessor registered for it.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PacketDispatcher implements Runnable {

  private Communicator connection;
  private Hashtable processors; // registered by registerProcessor
  private Hashtable sysHandlers; // registered by registerSysHandler

  /**
   * Volatile so that a stop call from another thread ends the loop at its next check.
   */
  public volatile boolean running;

  public PacketDispatcher(Communicator connection) {
    this.connection = connection;

    this.processors = new Hashtable();
    this.sysHandlers = new Hashtable();

    this.running = false;
  }

  public void registerSysHandler(String seqNum, SysInfoHandler handler) {
    Hashtable table = sysHandlers;
    table.put(seqNum, handler);
  }

  public void registerProcessor(int type, PacketProcessor processor) {
    this.processors.put(new Integer(type), processor);
  }

  /**
   * Removes the mapping only if it still belongs to the given processor, so a stale unregister
   * cannot drop a newer registration.
   */
  public void unregisterProcessor(int type, PacketProcessor processor) {
    Integer key = new Integer(type);
    if (processors.get(key) == processor) {
      processors.remove(key);
    }
  }

  public void stop() {
    running = false;
  }

  /**
   * running becomes true only when the new thread enters run.
   */
  public void startReading() {
    running = false;
    new Thread(this).start();
  }

  public void run() {
    running = true;
    // Holds the time of the last keep-alive and starts at thread start, so the first keep-alive
    // goes out after one full interval; cycleCount numbers the P and Q log lines around each
    // keep-alive.
    long pingGap = System.currentTimeMillis();
    int cycleCount = 0;

    while (running) {
      try {
        if (System.currentTimeMillis() - pingGap > MORANGE.instance.keepAliveInterval) {
          cycleCount++;

          MORANGE.instance.console.logLine("P" + cycleCount);
          connection.sendKeepAlive();
          MORANGE.instance.console.logLine("Q" + cycleCount);

          pingGap = System.currentTimeMillis();
        }

        TlvValue packet = connection.readPacket();
        dispatch(packet);

      } catch (IOException e) {
        MORANGE.instance.console.logLine("RCV: " + e);
        // Any IOException from a keep-alive, read or dispatch ends this thread once the connection
        // is paused; reading resumes only through another startReading call.
        connection.pauseLoop();
        return;
      }

      // Idle wait between reads
      try {
        Thread.sleep(400);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Type 1 and unknown types are ignored, and type 5 is a kick. Type 29 carries UTF-8 text of
   * three ';'-separated fields, saved under SINTERNET, SWAP and SAPICENTER; empty fields are
   * skipped, so the stored value is kept.
   */
  private void handleSpecialPacket(TlvValue packet) throws IOException {
    int type = packet.getIntValue();

    switch (type) {
    case 1:
      break;
    case 5:
      handleKick(packet);
      break;
    case 29:
      try {
        InputStream in = packet.input;
        String message = StringUtils.decodeUtf8(ArrayUtil.readAll(in));
        MORANGE.logMessage("SGS: " + message);
        
        Tokenizer tokenizer = 
          new Tokenizer(message, ";");
        
        String json = tokenizer.nextToken();
        String wap = tokenizer.nextToken();
        String icenter = tokenizer.nextToken();
        
        // keepOpen before the saves and closeStore after them bracket the three writes.
        ConfigStore.keepOpen();

        if (!StringUtils.isEmpty(json)) {
          ConfigStore.saveConfig("SINTERNET", json);
        }
        if (!StringUtils.isEmpty(wap)) {
          ConfigStore.saveConfig("SWAP", wap);
        }

        if (!StringUtils.isEmpty(icenter)) {
          ConfigStore.saveConfig("SAPICENTER", icenter);
        }
        
        ConfigStore.closeStore();
      } catch (Exception e) {
        MORANGE.logMessage("SGS: " + e);
      }
      break;
    }
  }

  public void dispatch(TlvValue packet) throws IOException {
    if (packet == null) {
      return;
    }

    int type = packet.getIntValue();

    if (type != 1) {
      // Logs getInt(0) in hex; for example, 29 prints T=1d.
      String hex = Integer.toString(packet.getInt((byte) 0), 16);
      MORANGE.instance.console.logLine("T=" + hex);
    }

    if (packet.isNull()) {
      handleSpecialPacket(packet);
    } else {
      dispatchPacket(packet);
    }

    // Whatever bytes remain on the connection after handling are skipped, whether or not the
    // handler read them all.
    connection.skipAvailable();
  }

  /**
   * Type 18 is parsed as a PacketSerializer and passed to dispatchSysInfo, and any failure is only
   * logged. Other types go to their registered processor, and when none exists the type is logged
   * in hex.
   */
  private void dispatchPacket(TlvValue packet) throws IOException {
    int type = packet.getInt((byte) 0);
    Integer key = new Integer(type);

    InputStream in = packet.input;
    String info = packet.getString((byte) 0);

    if (key.intValue() == 18) {
      try {
        PacketSerializer serializer = (PacketSerializer) new PacketSerializer().readFrom(in);

        dispatchSysInfo(info, serializer);

      } catch (Exception e) {
        MORANGE.instance.console.logLine
                ("dispatchSysInfo: " + e);
      }
    } else {
      PacketProcessor processor = 
        (PacketProcessor) processors.get(key);

      if (processor == null) {
        MORANGE.instance.console.logLine
          ("Dispatch: no processor for type "
             + Integer.toString(key.intValue(), 16) + ".");

      } else {
        boolean premFlag = packet.getBoolean((byte) 0);
        processPacket(type, info, premFlag, in, processor);
      }
    }
  }

  /**
   * A parser IOException gives SHARED_NULL and an Error gives SHARED_EMPTY; both cases log the
   * error and skip the remaining input, and putValue still runs. Only a parser that returns null
   * stops here. After putValue, a set premFlag prompts the current screen for premium, but only
   * while online and the display is ready.
   */
  private void processPacket(int type, String info, boolean premFlag,
                             InputStream in, PacketProcessor processor)
          throws IOException {
    Message msg = null;

    try {
      msg = processor.readValue(type, in);

    } catch (IOException e) {
      msg = Message.SHARED_NULL;

      MORANGE.instance.console.logLine
              ("Parse: " + e);
      connection.skipAvailable();

    } catch (Error e) {
      msg = Message.SHARED_EMPTY;

      MORANGE.instance.console.logLine
              ("Parse: " + e);
      connection.skipAvailable();
    }

    if (msg == null) {
      MORANGE.instance.console.logLine
              ("Dispatch: packet not parsed.");
      return;
    }

    processor.putValue(info, msg);

    if (premFlag && MORANGE.instance.isOnline()) {
      if (Screen.display.isReady()) {

        Screen page = Screen.display.currentScreen;
        if (page != null) {
          page.requirePremium
                  (Strings.get("use this feature."));
        }
      }
    }
  }

  /**
   * A null packet counts as code 1. Code 1, another login, returns to the root screen, stops the
   * loop and shows a notice. Code 2, maintenance, runs a countdown and then logs in again. Any
   * other code pauses the loop.
   */
  private void handleKick(TlvValue packet) throws IOException {
    int code = packet == null ? 1 : ArrayUtil.readInt(packet.input);

    if (code == 1) {
      MORANGE.instance.console.logLine
              ("Kicked off by another login.");

      Screen.display.getRootScreen().show();
      this.connection.stopLoop();

      Screen.display.currentScreen.showWithFlags
              (Strings.get
                      ("Your account is logged in from another place."),
                      1);

    } else if (code == 2) {
      MORANGE.instance.console.logLine
              ("Kicked off by server maintenance.");

      // Runs on its own thread because the countdown sleeps for up to five minutes and would
      // otherwise stall the reader thread that called handleKick.
      Thread reconnector = new Thread() {
        private final PacketDispatcher outer;

        {
          this.outer = PacketDispatcher.this;
        }

        public final void run() {
          Screen.display.getRootScreen().show();
          PacketDispatcher.getConnection(outer).stopLoop();

          String msg = Strings.get("System is under maintenance. Will automatically login again soon.");
          Dialog panel = Screen.display.getRootScreen()
                                       .showWithFlags(msg, 2);

          long startTime = System.currentTimeMillis();
          int timeLeft = 0;

            // The countdown lasts up to 300000 ms and refreshes every second; it ends early if the
            // root panel closes, and in that case no re-login follows.
            while (System.currentTimeMillis() - startTime < 300000L) {
                if (Screen.display.getRootScreen().panel == null) {
                    break;
                }

                timeLeft = (int) (System.currentTimeMillis() - startTime);
                long remaining = 300000 - timeLeft;
                // For example, after 61000 ms remaining is 239000, so the message ends with "
                // (239)".
                int secondsLeft = (int) (remaining / 1000L);

                String suffix = " (" + secondsLeft + ")";
                panel.setMessage(Strings.get
                        ("System is under maintenance. Will automatically login again soon.")
                        + suffix);

                try {
                    Thread.sleep(1000L);
                } catch (Exception ignore) {
                  // No Operation Performed
                }
            }

          if (Screen.display.getRootScreen().panel != null) {
            Screen.display.getRootScreen().closePanel();
            MORANGE.instance.loginDefault(true);
          }
        }
      };

      reconnector.start();

    } else {
      this.connection.pauseLoop();
    }
  }

  /**
   * headers[0] is the title and headers[1] the text; the screen is built and shown off the reader
   * thread with one accent-colored TextLabel.
   */
  private void spawnSysInfoThread(final PacketSerializer sysInfo) {
    Thread dispatcher = new Thread() {
      private final PacketSerializer info;

      {
        this.info = sysInfo;
      }

      public final void run() {
        Vector args = info.headers;

        ItemListScreen page = new ItemListScreen
                ((String) args.elementAt(0), null, false);

        int color = Colors.accentColor;

        TextLabel textPanel = new TextLabel
                (page, (String) args.elementAt(1), 0, color, -1);

        page.addItem(textPanel);
        page.show();
      }
    };

    dispatcher.start();
  }

  /**
   * Only type 5 is handled. true means handled; an exception is logged and gives false.
   */
  private boolean processSysInfo(PacketSerializer info) {
    try {
      switch (info.type) {
      case 5:
        spawnSysInfoThread(info);
        return true;
      }
    } catch (Exception e) {
      MORANGE.instance.console.logLine
              ("ProcessSysInfo: " + e);
    }

    return false;
  }

  /**
   * Action 0 is a server ping and is only logged. A handler registered under a non-empty commandId
   * is removed before use, so it fires once; otherwise a handler under the Byte action key is used
   * and stays registered. Without either, processSysInfo is the fallback.
   */
  private void dispatchSysInfo(String commandId, 
    PacketSerializer info) 
  {
    int action = info.type;

    if (action == 0) {
      MORANGE.instance.console.logLine
              ("ServerPing");
      return;
    }

    SysInfoHandler resultHandler = null;
    if (!StringUtils.isEmpty(commandId)) {
      resultHandler = 
        (SysInfoHandler) sysHandlers.remove(commandId);
    }
    
    if (resultHandler == null) {
      Byte key = new Byte((byte) action);
      resultHandler = (SysInfoHandler) sysHandlers.get(key);
    }   

    if (resultHandler == null) {
      boolean processed = processSysInfo(info);

      if (!processed) {
        MORANGE.instance.console.logLine
                ("DispatchSysInfo: no processor for action "
                        + info.type + ".");
      }

      return;
    }

    resultHandler.accept(info);
  }

  /**
   * Static accessor that the reconnect thread uses to reach the private connection.
   */
  public static Communicator getConnection
          (PacketDispatcher dispatcher) 
  {
    return dispatcher.connection;
  }
}
