/*
 * Plain record of one user as stored remotely. The public fields and no-argument constructor let
 * DataSnapshot.getValue fill it, and toMap gives all five fields under keys named like the fields.
 */
package tv.privotia.android.core.data.user;

import java.util.HashMap;
import java.util.Map;

public class UserData {

  public long CreationDate;

  public String Pid;
  public String Name;

  public String Email;

  public String PhotoUrl;

  public UserData() {}

  public Map<String, Object> toMap() {
    HashMap<String, Object> result = new HashMap<>();
    result.put("Pid", Pid);
    result.put("CreationDate", CreationDate);
    result.put("Email", Email);
    result.put("Name", Name);
    result.put("PhotoUrl", PhotoUrl);

    return result;
  }

}
