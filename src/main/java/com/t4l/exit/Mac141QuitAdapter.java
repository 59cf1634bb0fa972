/*
 * Receives Mac quit events for Mac141QuitHandler and calls the ExitHandler first. The window count
 * is read only after exit() returns, so windows that exit() closes before returning count as
 * closed.
 */
package com.t4l.exit;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.t4l.window.WindowManager;

class Mac141QuitAdapter extends ApplicationAdapter {
  final Mac141QuitHandler owner;
  private final ExitHandler exitHandler;

  Mac141QuitAdapter(Mac141QuitHandler owner, ExitHandler exitHandler) {
    this.owner = owner;
    this.exitHandler = exitHandler;
  }

  public void handleQuit(ApplicationEvent event) {
    exitHandler.exit();
    // Only let the quit go through once every window has closed
    if (WindowManager.getOpenWindowCount() == 0) {
        event.setHandled(true);
    }else{
      event.setHandled(false);
    }
  }
}
