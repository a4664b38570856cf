package jetbrains.charisma.admin;

import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

/**
 * One import of a JIRA project. Creating the job queues it on the "jiraSoapAsyncProcessor" bean;
 * it then logs in to JIRA, finds the project by key and imports it with JiraImportUtil, reporting
 * each step as the processor's progress. The bean container of the creating thread is used while
 * the job runs.
 */
public class JiraSoapImportJob implements Runnable {
  private static Log log = LogFactory.getLog(JiraSoapImportJob.class);

  private final JiraImportSettings settings;
  private final BeanContainer beanContainer = WebLocalScope.getContainer();
  private final JiraSoapAsyncProcessor processor;

  public JiraSoapImportJob(JiraImportSettings settings) {
    this.settings = settings;
    this.processor = (JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor");
    processor.queue(this);
  }

  public void run() {
    WebLocalScope.setLocalBeanContainer(beanContainer);
    try {
      processor.setProgress("Connecting to " + settings.getJiraUri());
      JiraSoapClient client = new JiraSoapClient(settings.getJiraUri(), settings.getUserName(), settings.getPassword());
      try {
        RemoteProject project = client.getProjectByKey(settings.getProjectKey());
        if (project == null) {
          throw new IllegalStateException("JIRA project [" + settings.getProjectKey() + "] not found");
        }
        if (log.isInfoEnabled()) {
          log.info("Import JIRA project [" + project.getKey() + "] from " + settings.getJiraUri());
        }
        JiraImportUtil.findOrCreateProject(project, new _FunctionTypes._void_P1_E0<String>() {
          public void invoke(String message) {
            processor.setProgress(message);
          }
        }, settings, client);
      } finally {
        client.logout();
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      WebLocalScope.removeLocalBeanContainer();
    }
  }
}
