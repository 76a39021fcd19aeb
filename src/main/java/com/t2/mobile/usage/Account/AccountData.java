/*
 * Holds account-level details parsed together with AccountResponse; it has no setters, so its
 * fields are filled by Gson's reflection during parsing.
 */
package com.t2.mobile.usage.Account;

public class AccountData {
   private String account_name;
   private String bussines_customer;
   private String sap_id;
   private String password;

   public String getAccount_name() {
      return account_name;
   }

   public String getBussines_customer() {
      return bussines_customer;
   }

   public String getSap_id() {
      return sap_id;
   }

   public String toString() {
      return "AccountData{account_name='" + this.account_name + '\'' + ", bussines_customer='" + this.bussines_customer + '\'' + ", sap_id='" + this.sap_id + '\'' + ", password='" + this.password + '\'' + '}';
   }
}
