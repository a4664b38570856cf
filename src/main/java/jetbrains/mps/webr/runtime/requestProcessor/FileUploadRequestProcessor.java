/*
 * Parses a multipart request body once per request and caches the uploaded files as a list in a
 * request attribute. prepareRequest is the path every other method takes. Its first call reads the
 * body with commons-fileupload and keeps the non-empty file parts. It then swaps the current
 * request for a MultipartRequest whose parameters add the plain form fields to the request's own
 * parameters. Later calls find the cached list on either request object and don't read the body
 * again, and a non-multipart request caches an empty list.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import webr.framework.controller.BaseApplication;

/**
 * Reads multipart (file upload) requests. The first use in a request parses the body: the files
 * are kept as DiskFileItems, and the request is replaced (BaseApplication.setRequest) by one whose
 * parameters also hold the form's other fields, so inputs posted with files read as usual.
 */
public final class FileUploadRequestProcessor {
  /**
   * Request attribute that holds the parsed file list; its presence marks the request as already
   * parsed.
   */
  private static final String FILES_ATTRIBUTE = FileUploadRequestProcessor.class.getName() + ".files";
  /**
   * Parts of up to 64 KiB (65536 bytes) stay in memory, and the factory writes larger ones to
   * java.io.tmpdir.
   */
  private static final int MEMORY_THRESHOLD = 64 * 1024;

  private FileUploadRequestProcessor() {
  }

  /**
   * The files of the current request, in the order posted; empty when it posts none.
   */
  public static Iterable<DiskFileItem> getFileItems() {
    return prepareRequest();
  }

  /**
   * The file posted under that input name, or null.
   */
  public static DiskFileItem getFileItem(String name) {
    // Linear scan: when several files share an input name the first one wins, and a null name
    // matches none.
    for (DiskFileItem item : prepareRequest()) {
      if (item.getFieldName() != null && item.getFieldName().equals(name)) {
        return item;
      }
    }
    return null;
  }

  /**
   * Parses the current request when it is multipart and not parsed yet, and returns its files.
   */
  @SuppressWarnings("unchecked")
  public static List<DiskFileItem> prepareRequest() {
    HttpServletRequest request = BaseApplication.getRequest();
    // Outside a request there is nothing to parse and nothing to cache.
    if (request == null) {
      return Collections.emptyList();
    }
    Object parsed = request.getAttribute(FILES_ATTRIBUTE);
    if (parsed != null) {
      return (List<DiskFileItem>) parsed;
    }
    List<DiskFileItem> files = new ArrayList<DiskFileItem>();
    // The empty list is cached too, so later calls skip the multipart check.
    if (!ServletFileUpload.isMultipartContent(request)) {
      request.setAttribute(FILES_ATTRIBUTE, files);
      return files;
    }
    DiskFileItemFactory factory = new DiskFileItemFactory(MEMORY_THRESHOLD, new File(System.getProperty("java.io.tmpdir")));
    ServletFileUpload upload = new ServletFileUpload(factory);
    upload.setHeaderEncoding("UTF-8");
    Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
    try {
      // parseRequest consumes the body, so it must run only once per request; the cached attribute
      // ensures that.
      for (FileItem item : upload.parseRequest(request)) {
        if (item.isFormField()) {
          // A field name that repeats keeps every value, in the order posted.
          List<String> values = fields.get(item.getFieldName());
          if (values == null) {
            values = new ArrayList<String>();
            fields.put(item.getFieldName(), values);
          }
          values.add(item.getString("UTF-8"));
        } else if (item.getName() != null && item.getName().length() > 0) {
          // A file input left empty posts a part with an empty file name, and such parts are
          // dropped. The cast holds because the parts come from a DiskFileItemFactory.
          files.add((DiskFileItem) item);
        }
      }
    } catch (FileUploadException e) {
      // A malformed or truncated body surfaces as IllegalArgumentException carrying the parser's
      // message.
      throw new IllegalArgumentException("Can't read the uploaded files: " + e.getMessage(), e);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    MultipartRequest multipartRequest = new MultipartRequest(request, fields);
    // HttpServletRequestWrapper passes setAttribute on to the wrapped request, so both objects see
    // the cached list.
    multipartRequest.setAttribute(FILES_ATTRIBUTE, files);
    // From here on BaseApplication.getRequest() returns the wrapper, so form fields read like
    // query parameters.
    BaseApplication.setRequest(multipartRequest);
    return files;
  }

  /**
   * The request with the form fields of its multipart body as parameters.
   */
  private static class MultipartRequest extends HttpServletRequestWrapper {
    /**
     * Keys keep the order in which they were first added: the request's own parameters, then
     * fields found only in the body.
     */
    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

    MultipartRequest(HttpServletRequest request, Map<String, List<String>> fields) {
      super(request);
      Map<String, List<String>> all = new HashMap<String, List<String>>();
      for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements(); ) {
        String name = (String) names.nextElement();
        List<String> values = new ArrayList<String>();
        Collections.addAll(values, request.getParameterValues(name));
        all.put(name, values);
        // The null put only fixes the key's position; the last loop fills in the value.
        parameters.put(name, null);
      }
      for (Map.Entry<String, List<String>> field : fields.entrySet()) {
        List<String> values = all.get(field.getKey());
        if (values == null) {
          values = new ArrayList<String>();
          all.put(field.getKey(), values);
        }
        // A name that is both a request parameter and a form field gets the request's values
        // first. For example, ?a=1 plus form field a=2 gives [1, 2].
        values.addAll(field.getValue());
        parameters.put(field.getKey(), null);
      }
      for (Map.Entry<String, List<String>> entry : all.entrySet()) {
        parameters.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
      }
    }

    @Override
    public String getParameter(String name) {
      String[] values = parameters.get(name);
      return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
      String[] values = parameters.get(name);
      // Returns a copy, so callers can't change the stored values.
      return values == null ? null : values.clone();
    }

    @Override
    public Map<String, String[]> getParameterMap() {
      return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
      return Collections.enumeration(parameters.keySet());
    }
  }
}
