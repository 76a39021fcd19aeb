/*
 * Holds one phone number (access) of an account together with its sap_id, connection type and an
 * optional user-chosen name. Instances are filled from stored JSON and rewritten when a number is
 * renamed; getIcon and isCustomNameSet let screens choose between the custom name and the bare
 * number and pick an icon.
 */
package com.t2.mobile.usage.Account;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.t2.mobile.usage.R;

import java.io.Serializable;

public class AccessData implements Serializable {
   private long access;
   private String sap_id;
   private String type;
   private String customName;

   public long getAccess() {
      return access;
   }

   public void setAccess(long access) {
      this.access = access;
   }

   public String getSap_id() {
      return sap_id;
   }

   public void setSap_id(String sap_id) {
      this.sap_id = sap_id;
   }

   public String getType() {
      return type;
   }

   /**
    * Only the exact type "UMTS" gets the mobile icon; every other value, including null, gets
    * ic_phone, since "UMTS".equals(null) is false.
    */
   public Drawable getIcon(Context context) {
      return "UMTS".equals(this.getType()) ? ContextCompat.getDrawable(context, R.drawable.ic_mobile_phone) : ContextCompat.getDrawable(context, R.drawable.ic_phone);
   }

   public void setType(String type) {
      this.type = type;
   }

   /**
    * Both null and "" count as unset, so storing "" clears a custom name.
    */
   public boolean isCustomNameSet() {
      return this.getCustomName() != null && !this.getCustomName().isEmpty();
   }

   public String getCustomName() {
      return customName;
   }

   public void setCustomName(String customName) {
      this.customName = customName;
   }

   public String toString() {
      return "AccessData{customName='" + this.customName + '\'' + ", access=" + this.access + ", sap_id='" + this.sap_id + '\'' + ", type='" + this.type + '\'' + '}';
   }
}
