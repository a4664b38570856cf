package jetbrains.charisma.user;

import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.RunningProgram;
import org.junit.Assert;
import org.junit.Test;

/** Area 3: log-in, registration, password and profile pages. */
public class AccountPagesTest {
  @Test
  public void login() throws Exception {
    Pages.assertPage("/Login", 200, "Remember me");
    RunningProgram.Client c = RunningProgram.get().client();
    String login = "__param__loginOrEmail=root&__param__asGuest=false&__param__password=";
    String answer = Pages.postEvent(c, "/Login", "LoggedOut.L:methodCall_login", login + "wrong");
    Assert.assertTrue(answer, answer.contains("The username, email or password you entered is incorrect"));
    answer = Pages.postEvent(c, "/Login", "LoggedOut.L:methodCall_login", login + RunningProgram.PASSWORD);
    Assert.assertTrue(answer, answer.contains("loginComplete = true"));
    c.get("/Dashboard");
    Assert.assertEquals(200, c.status);
  }

  @Test
  public void registerForm() throws Exception {
    Pages.assertPage("/RegisterUserForm", 200, "Confirm password");
  }

  @Test
  public void registrationStopsAtUserLimit() throws Exception {
    String answer = Pages.postEvent("/RegisterUserForm", "LoggedOut.R.register:click", "LoggedOut.R.login=newbie&LoggedOut.R.password=pw&LoggedOut.R.confirmPassword=pw");
    Assert.assertTrue(answer, answer.contains("Can\\'t create user due to license restrictions: users limit exceeded."));
  }

  @Test
  public void registrationWithoutPasswordIsRefused() throws Exception {
    String answer = Pages.postEvent("/RegisterUserForm", "LoggedOut.R.register:click", "LoggedOut.R.login=newbie&LoggedOut.R.password=");
    Assert.assertTrue(answer, answer.contains("Password is required!"));
  }

  @Test
  public void changePasswordWithoutKeyIsRefused() throws Exception {
    Pages.assertPage("/ChangePassword", 200, "Password restore key is invalid");
  }

  @Test
  public void profile() throws Exception {
    Pages.assertPage("/User/root", 200, "<title>root profile</title>");
  }
}
