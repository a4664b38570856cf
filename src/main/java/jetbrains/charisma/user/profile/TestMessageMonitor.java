package jetbrains.charisma.user.profile;

/**
 * Remembers the test e-mail and Jabber messages sent from the setup page: the address each went
 * to and whether the sending is still under way.
 */
public class TestMessageMonitor {
  private volatile String testMail;
  private volatile String testJabberAccount;
  private volatile boolean mailTestInProgress;
  private volatile boolean jabberTestInProgress;

  public TestMessageMonitor() {
  }

  public String getTestMail() {
    return testMail;
  }

  public void setTestMail(String testMail) {
    this.testMail = testMail;
  }

  public String getTestJabberAccount() {
    return testJabberAccount;
  }

  public void setTestJabberAccount(String testJabberAccount) {
    this.testJabberAccount = testJabberAccount;
  }

  public boolean isMailTestInProgress() {
    return mailTestInProgress;
  }

  public void mailTestOn() {
    mailTestInProgress = true;
  }

  public void mailTestOff() {
    mailTestInProgress = false;
  }

  public boolean isJabberTestInProgress() {
    return jabberTestInProgress;
  }

  public void jabberTestOn() {
    jabberTestInProgress = true;
  }

  public void jabberTestOff() {
    jabberTestInProgress = false;
  }
}
