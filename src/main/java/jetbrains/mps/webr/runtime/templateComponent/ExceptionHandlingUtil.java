/*
 * Turns exceptions raised during AJAX requests into client-side commands. handleException rethrows
 * anything from a non-AJAX request, wrapping checked exceptions. For AJAX requests it tries each
 * known exception type in turn and adds a matching JavaScript response to the application's
 * composite command: error messages for validation, input, logic and removed-entity errors,
 * forbidden for security, and a server error for read-only databases. It returns true only when no
 * type matched, so the caller knows to rethrow it.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jetbrains.exodus.database.exceptions.CantRemoveEntityException;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.DatabaseStateIsReadonlyException;
import jetbrains.exodus.database.exceptions.EntityRemovedInDatabaseException;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.FieldBindingManager;
import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ErrorMessageManager;
import webr.framework.controller.exception.LabeledInputException;
import webr.framework.runtime.response.CommandResponseAction;

public class ExceptionHandlingUtil {
  public static boolean handleException(Throwable e) {

    // Stays true only when none of the branches below handle the exception.
    boolean traceEx = true;

    if (!ResponseFactory.isXMLHttpRequest()) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    }

    // Branches are tried in order and the first instanceof match wins, so a type matching two
    // branches goes to the earlier one.
    if (e instanceof ConstraintsValidationException) {
      handleConstraintsValidationException((ConstraintsValidationException) e);
      traceEx = false;
    } else if (e instanceof LabeledInputException) {
      handleLabeledInputException((LabeledInputException) e);
      traceEx = false;
    } else if (e instanceof SecurityException) {
      handleSecurityException((SecurityException) e);
      traceEx = false;
    } else if (e instanceof DatabaseStateIsReadonlyException) {
      handleDatabaseStateIsReadonlyException((DatabaseStateIsReadonlyException) e);
      traceEx = false;
    } else if (e instanceof LogicException) {
      handleLogicException((LogicException) e);
      traceEx = false;
    } else if (e instanceof EntityRemovedInDatabaseException) {
      handleEntityRemovedInDatabaseException((EntityRemovedInDatabaseException) e);
      traceEx = false;
    }
    return traceEx;
  }

  protected static void handleSecurityException(SecurityException e) {
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    CommandResponseAction commandResponseAction = factory.getForbiddenResponse(e.getMessage());
    BaseApplication.getCompositeCommand().addCommand(commandResponseAction);
  }

  protected static void handleLabeledInputException(LabeledInputException e) {
    // The message text comes from the underlying conversion exception, with no input name
    // attached.
    Iterable<ErrorMessageManager.Message> messages = ListSequence.fromListAndArray(new ArrayList<ErrorMessageManager.Message>(), new ErrorMessageManager.Message(e.getConvertException().getDisplayMessage(), ErrorMessageManager.Severity.ERROR, null));
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    CommandResponseAction commandResponseAction = factory.getShowErrorMessagesResponse(messages);
    BaseApplication.getCompositeCommand().addCommand(commandResponseAction);
  }

  protected static void handleLogicException(LogicException e) {
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    List<ErrorMessageManager.Message> messages = ListSequence.fromListAndArray(new ArrayList<ErrorMessageManager.Message>(), new ErrorMessageManager.Message(e.getMessage(), ErrorMessageManager.Severity.ERROR, null));
    BaseApplication.getCompositeCommand().addCommand(factory.getShowErrorMessagesResponse(messages));
  }

  protected static void handleEntityRemovedInDatabaseException(EntityRemovedInDatabaseException e) {
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    // The message gets a link that reloads the page, shown with INFO severity rather than ERROR.
    String message = (e.getMessage() + " <a href=\"javascript:window.location.reload()\">Reload</a>");
    List<ErrorMessageManager.Message> messages = ListSequence.fromListAndArray(new ArrayList<ErrorMessageManager.Message>(), new ErrorMessageManager.Message(message, ErrorMessageManager.Severity.INFO, null));
    BaseApplication.getCompositeCommand().addCommand(factory.getShowErrorMessagesResponse(messages));
  }

  protected static void handleDatabaseStateIsReadonlyException(DatabaseStateIsReadonlyException e) {
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    // The cast assumes the JS factory returns a CommandResponseAction for this response.
    CommandResponseAction commandResponseAction = (CommandResponseAction) factory.getInternalServerErrorResponse(e.getMessage());
    BaseApplication.getCompositeCommand().addCommand(commandResponseAction);
  }

  /**
   * Each cause becomes one error message; removal failures get HTML formatting, each is tied to
   * the input bound to its entity field, and simple property failures also carry the property
   * name.
   */
  protected static void handleConstraintsValidationException(ConstraintsValidationException e) {
    Iterable<DataIntegrityViolationException> causes = e.getCauses();
    Iterable<ErrorMessageManager.Message> messages = Sequence.fromIterable(causes).select(new ISelector<DataIntegrityViolationException, ErrorMessageManager.Message>() {
      public ErrorMessageManager.Message select(DataIntegrityViolationException it) {
        return new ErrorMessageManager.Message(it instanceof CantRemoveEntityException ? ExceptionHandlingUtil.getHtmlFormattedMessage((CantRemoveEntityException) it) : it.getDisplayMessage(), ErrorMessageManager.Severity.ERROR, (((FieldBindingManager) ServiceLocator.getBean("fieldBindingManager"))).getInputName(it.getEntityFieldHandler()), (it instanceof SimplePropertyValidationException ? ((SimplePropertyValidationException) it).getPropertyName() : null));
      }
    });
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    CommandResponseAction commandResponseAction = factory.getShowErrorMessagesResponse(messages);
    BaseApplication.getCompositeCommand().addCommand(commandResponseAction);
  }

  /**
   * One cause is rendered as a single div of lines; any other count, including zero, becomes an
   * ordered list, e.g. two one-line causes "a" and "b" give
   * "<ol><li>a</br></li><li>b</br></li></ol></div>" after the header.
   */
  private static String getHtmlFormattedMessage(CantRemoveEntityException exception) {
    String CLASS_COMMON = "entity-exception";
    String CLASS_TITLE = "title";
    String CLASS_ITEM = "single-cause";
    StringBuilder sb = new StringBuilder();
    sb.append("<div class=\"").append(CLASS_COMMON).append("\">");
    sb.append("<h4 class=\"").append(CLASS_TITLE).append("\">").append(exception.getMessageHeader()).append("</h4>");
    boolean hasSingleCause = exception.getCauses().size() == 1;
    if (hasSingleCause) {
      sb.append("<div class=\"").append(CLASS_ITEM).append("\">");
      // Each line of the single cause is followed by a break tag, including the last.
      for (String line : exception.getCauses().iterator().next()) {
        sb.append(line).append("</br>");
      }
      sb.append("</div></div>");
    } else {
      sb.append("<ol>");
      for (Collection<String> cause : exception.getCauses()) {
        sb.append("<li>");
        for (String line : cause) {
          sb.append(line).append("</br>");
        }
        sb.append("</li>");
      }
      sb.append("</ol></div>");
    }
    return sb.toString();
  }
}
