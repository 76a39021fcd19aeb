/*
 * Holds the parsed "userdata" JSON stored on each device account: the account details, its list of
 * numbers and a status. Screens parse it, edit the accessData list in place and serialize it back.
 */
package com.t2.mobile.usage.Account;

import java.util.List;

public class AccountResponse {
   private List<AccessData> accessData;
   private AccountData accountData;
   private String status;

   public List<AccessData> getAccessData() {
      return accessData;
   }

   public void setAccessData(List<AccessData> accessData) {
      this.accessData = accessData;
   }

   public AccountData getAccountData() {
      return accountData;
   }

   public String getStatus() {
      return status;
   }

   public String toString() {
      return "AccountResponse{accessData=" + this.accessData + ", accountData=" + this.accountData + ", status='" + this.status + '\'' + '}';
   }
}
