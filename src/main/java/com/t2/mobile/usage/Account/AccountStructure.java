/*
 * Wraps a single AccountResponse and prints it through toString.
 */
package com.t2.mobile.usage.Account;

public class AccountStructure {
   private AccountResponse accountResponse;

   public AccountResponse getAccountResponse() {
      return accountResponse;
   }

   public String toString() {
      return "AccountStructure{accountResponse=" + this.accountResponse + '}';
   }
}
