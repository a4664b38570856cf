package webr.framework.runtime.response;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 * An answer to a page event (an XMLHttpRequest): JavaScript statements that the page's event
 * poster runs in the browser. Several of them are put together by JsCompositeCommandResponse.
 */
public abstract class CommandResponseAction implements ResponseAction {
  public static final String CONTENT_TYPE = "text/javascript";

  protected CommandResponseAction() {
  }

  /**
   * The statements to run, or null for none.
   */
  public abstract String getCommand();

  public void doAction(HttpServletResponse response) throws IOException {
    response.setContentType(CONTENT_TYPE);
    response.setCharacterEncoding("UTF-8");
    response.setHeader("Cache-Control", "no-cache, no-store");
    response.setHeader("Pragma", "no-cache");
    String command = getCommand();
    Writer writer = response.getWriter();
    if (command != null) {
      writer.write(command);
    }
    writer.flush();
  }
}
