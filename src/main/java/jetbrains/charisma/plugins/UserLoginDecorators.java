package jetbrains.charisma.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * The "userLoginDecorators" bean: the extra user list columns, in order.
 */
public class UserLoginDecorators {
  private List<UserLoginDecorator> myDecorators = new ArrayList<UserLoginDecorator>();

  public List<UserLoginDecorator> getDecorators() {
    return myDecorators;
  }

  public void setDecorators(List<UserLoginDecorator> value) {
    myDecorators = value;
  }
}
