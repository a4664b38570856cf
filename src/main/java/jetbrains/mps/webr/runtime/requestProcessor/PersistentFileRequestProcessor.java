/*
 * Serves the content of a stored file entity under the persistent-files URL prefix. processRequest
 * opens a transient session and resolves the file parameter to a PersistentFile entity. It takes
 * the entity's name and MIME type unless the URL supplies them, then copies the content to a
 * temporary file before the session ends. The returned ResponseAction sends that copy later,
 * inline or as an attachment depending on the type, and then deletes it.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.IOUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.record.RecordManager;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

/**
 * Stored files (PersistentFile entities): /_persistent/<file name>?file=<entity id>[&mimeType=...],
 * the URLs UrlUtil.getPersistentFileUrl builds. Who may read them the security processor decides
 * before. The content is copied out of the store inside a transient session and then sent;
 * images and text are shown, other files saved.
 */
public class PersistentFileRequestProcessor extends BaseRequestProcessor {
  public PersistentFileRequestProcessor() {
  }

  public boolean isApplicable(RequestUri requestUri) {
    // The first path element selects this processor, compared without regard to case.
    return UrlUtil.PERSISTENT.equalsIgnoreCase(requestUri.getElement(0));
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    HttpServletRequest request = BaseApplication.getRequest();
    String fileId = request.getParameter(UrlUtil.FILE_PARAMETER);
    // Without an entity id there is nothing to look up, so the answer is 404 before any session is
    // opened.
    if (fileId == null || fileId.length() == 0) {
      return ResponseFactory.getInstance().getNotFoundResponse("No file in [" + requestUri.getShortUri() + "]");
    }
    String mimeType = request.getParameter(UrlUtil.MIME_TYPE_PARAMETER);
    // The path after the prefix; an empty tail falls back to the stored name below.
    String name = requestUri.getTail(1);
    File copy;
    // Only a session that this method opens is ended here; a session that is already open belongs
    // to its caller.
    boolean handleTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("persistentFile", true);
    try {
      Object record = ((RecordManager) ServiceLocator.getBean("recordManager")).toRecord(fileId);
      // Ids of other records, or of entities that aren't PersistentFile, get the same 404 as
      // unknown ids.
      if (!(record instanceof Entity) || !DnqUtils._instanceOf(record, "PersistentFile")) {
        return ResponseFactory.getInstance().getNotFoundResponse("File [" + fileId + "] was not found");
      }
      Entity file = (Entity) record;
      PersistentFileImpl persistentFile = (PersistentFileImpl) DnqUtils.getPersistentClassInstance(file, "PersistentFile");
      if (mimeType == null || mimeType.length() == 0) {
        mimeType = persistentFile.getMimeType(file);
      }
      if (name.length() == 0) {
        name = persistentFile.getName(file);
      }
      // Copying while the session is open lets the response be written after the session has
      // ended.
      copy = copyContent(persistentFile.getContent(file));
    } catch (Throwable t) {
      if (handleTransaction) {
        TransientStoreUtil.abort(t, session);
      }
      throw (RuntimeException) (t instanceof RuntimeException ? t : new RuntimeException(t));
    } finally {
      if (handleTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
    final File content = copy;
    final String fileName = name;
    final String type = mimeType;
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        try {
          // access depends on the user, so only the browser keeps it
          response.setHeader("Cache-Control", "private");
          // Images and text/plain are shown inline, and anything else, or no type at all, is
          // saved. For example, application/pdf gives attachment true.
          boolean show = type != null && (type.startsWith("image/") || type.startsWith("text/plain"));
          ResponseFactory.getInstance().getFileResponse(content, fileName, type, !show).doAction(response);
        } finally {
          // The temporary copy is removed even when sending fails.
          content.delete();
        }
      }
    };
  }

  private static File copyContent(InputStream in) throws IOException {
    File copy = File.createTempFile("persistent", ".tmp");
    OutputStream out = new FileOutputStream(copy);
    try {
      // A file with no content stream yields an empty temporary file.
      if (in != null) {
        IOUtils.copy(in, out);
      }
    } finally {
      // The output is closed, and the input when present, whether or not the copy succeeds.
      out.close();
      if (in != null) {
        in.close();
      }
    }
    return copy;
  }
}
