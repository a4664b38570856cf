/*
 * Holds application-wide settings that are set once and then read by request handling. These cover
 * the request processors, the type converter and the session variable initializers. They also
 * include the application name, version and build, the FreeMarker configuration, and the debug and
 * static-HTML flags. Most members are plain accessors. The FreeMarker configuration gets its
 * template loader lazily on first read, and the debug flag must be set before it is read.
 */
package webr.framework.controller;

import freemarker.template.Configuration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.freemarker.ClasspathTemplateLoader;
import jetbrains.mps.webr.runtime.session.SessionVariableInitializer;

import webr.framework.controller.requestProcessor.RequestProcessor;

public final class CentralManager {
  private Iterable<RequestProcessor> myRequestProcessors;
  private TypeConvertManager myTypeConvertManager;
  private Map<String, SessionVariableInitializer> mySessionVariableInitializers = new HashMap<String, SessionVariableInitializer>();

  private String myApplicationName;
  private String myAppicationVersion;
  private String myAppicationBuild;

  private Configuration myFreemarkerConfiguration;
  /**
   * Reset by every setFreemarkerConfiguration call, so a newly supplied configuration also gets
   * the classpath loader.
   */
  private boolean myFreemarkerConfigurationInited;

  /**
   * Stays null until setDebugMode is called.
   */
  private Boolean myBooleanDebugMode = null;

  private boolean myUsingStaticHtml;
  private boolean streamedBuilderContext = false;


  public boolean isStreamedBuilderContext() {
    return streamedBuilderContext;
  }

  public void setStreamedBuilderContext(boolean streamedBuilderContext) {
    this.streamedBuilderContext = streamedBuilderContext;
  }

  public Iterable<RequestProcessor> getRequestProcessors() {
    return myRequestProcessors;
  }

  public void setRequestProcessors(Iterable<RequestProcessor> requestProcessors) {
    myRequestProcessors = requestProcessors;
  }

  public TypeConvertManager getTypeConvertManager() {
    return myTypeConvertManager;
  }

  public void setTypeConvertManager(TypeConvertManager typeConvertManager) {
    myTypeConvertManager = typeConvertManager;
  }

  public Map<String, SessionVariableInitializer> getSessionVariableInitializers() {
    return mySessionVariableInitializers;
  }

  public void setSessionVariableInitializers(Map<String, SessionVariableInitializer> sessionVariableInitializers) {
    mySessionVariableInitializers = sessionVariableInitializers;
  }

  /**
   * Uses the current request's HTTP session id, so all requests in one session share it. The
   * no-argument getSession creates a session if none exists.
   */
  public Object getTransactionID() {
    return BaseApplication.getRequest().getSession().getId();
  }

  public String toIdString(Object object) {
    return myTypeConvertManager.toString(object);
  }

  /**
   * Package-private. Used by ControllerOperations to turn labeled input strings into typed values.
   */
  Object fromIdString(String valueAsString, String className) {
    return myTypeConvertManager.fromString(valueAsString, className);
  }

  public String getApplicationName() {
    return myApplicationName;
  }

  public void setApplicationName(String applicationName) {
    myApplicationName = applicationName;
  }

  public String getAppicationVersion() {
    return myAppicationVersion;
  }

  public void setAppicationVersion(String appicationVersion) {
    myAppicationVersion = appicationVersion;
  }

  public String getAppicationBuild() {
    return myAppicationBuild;
  }

  public void setAppicationBuild(String appicationBuild) {
    myAppicationBuild = appicationBuild;
  }

  public void setFreemarkerConfiguration(Configuration freemarkerConfiguration) {
    myFreemarkerConfiguration = freemarkerConfiguration;
    myFreemarkerConfigurationInited = false;
  }

  /**
   * On the first read after a set, installs a template loader that uses the servlet class's class
   * loader. This requires a configuration to have been set and a servlet to be available.
   */
  public Configuration getFreemarkerConfiguration() throws IOException {
    if (!myFreemarkerConfigurationInited) {
      myFreemarkerConfiguration.setTemplateLoader(new ClasspathTemplateLoader(BaseApplication.getServlet().getClass().getClassLoader()));
      myFreemarkerConfigurationInited = true;
    }
    return myFreemarkerConfiguration;
  }

  public void setDebugMode(String debugMode) {
    // A null value or anything but "false" in any case means debug. For example, null gives true,
    // "FALSE" gives false and "no" gives true.
    myBooleanDebugMode = (debugMode == null || !debugMode.equalsIgnoreCase("false"));
  }

  public boolean isAppDebugMode() {
    // Unboxes the stored flag, so calling this before setDebugMode throws NullPointerException.
    return myBooleanDebugMode;
  }

  public void setUsingStaticHtml(boolean usingStaticHtml) {
    myUsingStaticHtml = usingStaticHtml;
  }

  public boolean isUsingStaticHtml() {
    return myUsingStaticHtml;
  }
}
